package ar.sylenix.myway.guardia

/**
 * A speed or traffic-light camera; rumbos are the headings it watches.
 */
class CamaraZona(
    val id: String,
    val lat: Double,
    val lng: Double,
    val tipo: String,
    val limite: Int?,
    val rumbos: DoubleArray,
)
