package ar.sylenix.myway.guardia

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * State shared by the module (called from JS) and the service (its own thread).
 */
object GuardiaEstado {
    @Volatile var activo = false
    @Volatile var ultimoJs = 0L
    /** Plaza id → ts of the crossing that JS announced itself. */
    val avisosJs = ConcurrentHashMap<String, Long>()
    /** When set, it wins over the cfg token. */
    @Volatile var token: String? = null
    @Volatile var voz = true
    @Volatile var camaras = false
    /** Lock for guardia-cruces.jsonl. */
    val lockCruces = Any()
    /** The last native crossings as (plaza nombre, ts); lock on the list itself. */
    val recientes = ArrayList<Pair<String, Long>>()

    /** True when the service crossed plaza [id] within 180 s of [ts]. */
    fun hayCruceNativo(id: String, ts: Long): Boolean = synchronized(recientes) {
        recientes.any { it.first == id && abs(it.second - ts) <= Peajes.ENFRIAMIENTO_MS }
    }
}
