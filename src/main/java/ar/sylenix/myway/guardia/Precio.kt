/*
 * Price of a crossing in whole units; conocido false means no tariff was found.
 */
package ar.sylenix.myway.guardia

/**
 * precioDe returns importe 0 with conocido false when no tariff key or entry resolves.
 */
class Precio(val importe: Long, val conocido: Boolean)
