package ar.sylenix.myway.guardia

// ---------- Modelo ----------

class Plaza(
    val nombre: String,
    val operador: String?,
    val lat: Double,
    val lng: Double,
    /** Puntos [lat, lng] de la barrera. Es lo que decide el cobro. */
    val pts: List<DoubleArray>,
    /** Rumbos aceptados por punto, en el orden de [pts]; null o vacío = cruza libre ese punto. */
    val rumbos: List<List<Double>?>?,
    val radio: Double,
    /** Plaza plana (misma tarifa en los dos sentidos). */
    val tarifa: String?,
    /** Plaza direccional: eje compartido por los dos sentidos. */
    val eje: Double?,
    /** Tarifa del sentido ascendente (rumbo ≈ eje). */
    val asc: String?,
    /** Tarifa del sentido descendente (rumbo ≈ eje + 180°). */
    val desc: String?,
)
