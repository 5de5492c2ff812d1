/*
 * Pairs a CamaraZona with a read-only metros distance value.
 */
package ar.sylenix.myway.guardia

class ZonaAdelante(val camara: CamaraZona, val metros: Double)
