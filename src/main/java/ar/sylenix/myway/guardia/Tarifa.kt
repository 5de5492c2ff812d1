/*
 * Tariff entry: horario names a peak schedule that chooses between pico and nopico.
 */
package ar.sylenix.myway.guardia

class Tarifa(val horario: String, val pico: Franja, val nopico: Franja)
