package ar.sylenix.myway.guardia

/**
 * Prices of one band; manual is null when only the Telepase price is known.
 */
class Franja(val telepase: Double, val manual: Double?)
