package ar.sylenix.myway.guardia

/** Una muestra: instante, posición y precisión (null = desconocida). */
class Muestra(val ts: Long, val lat: Double, val lng: Double, val accuracy: Double?)
