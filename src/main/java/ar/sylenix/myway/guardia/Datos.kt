package ar.sylenix.myway.guardia

/**
 * What peajes.json holds: plazas, tarifas by key and horarios by key.
 */
class Datos(
    val version: String,
    val peajes: List<Plaza>,
    val tarifas: Map<String, Tarifa>,
    val horarios: Map<String, Horario>,
)
