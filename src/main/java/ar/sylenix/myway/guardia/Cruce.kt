package ar.sylenix.myway.guardia

/**
 * A crossing of a plaza at ts, with the car's heading in degrees.
 */
class Cruce(val plaza: Plaza, val ts: Long, val rumbo: Double)
