package ar.sylenix.myway.guardia

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Zonas de control de velocidad y de semáforo. Cuando vas cerca de una, de
 * frente y en su sentido, se arma el aviso con la distancia.
 */
object ZonasControl {

    private const val K = 111_320.0              // metros por grado de latitud

    /** Ángulo dentro del cual una zona cae “adelante”: el rumbo del GPS ±30°. */
    const val ANGULO_DELANTE = 30.0
    /** Tolerancia (grados) para tomar una zona como DEL MISMO sentido. */
    const val TOLERANCIA_SENTIDO = 45.0
    /** A más de esto al costado del corredor no viene al caso (calle paralela). */
    const val LATERAL_MAXIMO_M = 30.0

    /** Por debajo, el rumbo del GPS no es confiable (detenido / a paso): no avisamos. */
    const val VELOCIDAD_MINIMA = 2.5

    /**
     * Lee las cámaras (clave "camaras") con su tipo, límite opcional y rumbos.
     * Devuelve null si el texto no tiene el formato esperado.
     */
    fun leer(texto: String): List<CamaraZona>? = try {
        val arr = JSONObject(texto).getJSONArray("camaras")
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val rumbosJson = o.getJSONArray("rumbos")
                val rumbos = DoubleArray(rumbosJson.length()) { k -> rumbosJson.getDouble(k) }
                add(
                    CamaraZona(
                        id = o.getString("id"),
                        lat = o.getDouble("lat"),
                        lng = o.getDouble("lng"),
                        tipo = o.optString("tipo", "velocidad"),
                        limite = if (o.has("limite") && !o.isNull("limite")) o.getInt("limite") else null,
                        rumbos = rumbos,
                    ),
                )
            }
        }
    } catch (e: Exception) {
        // One bad entry, such as a missing key or a wrong type, discards the whole list rather
        // than returning a partial one.
        null
    }

    /** La zona que tenés adelante (la más cercana), o null si no hay ninguna. */
    fun adelante(
        camaras: List<CamaraZona>,
        lat: Double,
        lng: Double,
        bearing: Double,
        speed: Double,
    ): ZonaAdelante? {
        if (camaras.isEmpty() || speed < VELOCIDAD_MINIMA || bearing.isNaN()) return null
        val alcance = distanciaAvisoM(speed)
        val difLat = alcance / K
        // A degree of longitude shrinks with cos(latitude), so the box is wider in degrees than in
        // latitude. This cheap box check runs before the exact distance.
        val difLng = alcance / (cos(rad(lat)) * K)
        var mejor: ZonaAdelante? = null
        for (c in camaras) {
            if (abs(c.lat - lat) > difLat || abs(c.lng - lng) > difLng) continue
            val eMetros = (c.lng - lng) * K * cos(rad(lat))
            val nMetros = (c.lat - lat) * K
            val d = hypot(eMetros, nMetros)
            if (d > alcance || d < 8.0) continue
            // atan2(east, north) gives a compass bearing measured clockwise from north. Adding 360
            // and taking % 360 moves the −180..180 result into 0..360.
            val rumboA = (atan2(eMetros, nMetros) * 180.0 / PI + 360) % 360
            // Tiene que estar dentro del ángulo de adelante y, además, no
            // demasiado al costado del corredor.
            if (difRumbo(rumboA, bearing) > ANGULO_DELANTE) continue
            // Sideways distance from the heading line is sin(angle off) × distance. At 30° and 100
            // m it is 50 m, so the zone is skipped. At 20° and 60 m it is about 20.5 m, so the
            // zone is kept.
            if (sin(rad(difRumbo(rumboA, bearing))) * d > LATERAL_MAXIMO_M) continue
            // y debe mirar a mi mismo sentido (no la cara opuesta de la ruta)
            val mismoSentido = c.rumbos.any { difRumbo(it, bearing) <= TOLERANCIA_SENTIDO }
            // A camera with an empty "rumbos" list never matches, so it is never announced.
            if (!mismoSentido) continue
            if (mejor == null || d < mejor.metros) mejor = ZonaAdelante(c, d)
        }
        return mejor
    }

    /** Nombre del tipo de zona. */
    fun texto(c: CamaraZona): String =
        if (c.tipo == "semaforo") "Zona de control de semáforo" else "Zona de control de velocidad"

    /**
     * El aviso: “Zona de control de velocidad en 300 metros, límite 60”.
     */
    fun frase(z: ZonaAdelante): String {
        // Redondeado a múltiplos de 50 ("300 metros", no "287"), mínimo 100.
        val metros = maxOf(100, (z.metros / 50.0).roundToInt() * 50)
        val limite = if (z.camara.limite != null) ", límite ${z.camara.limite}" else ""
        return "${texto(z.camara)} en $metros metros$limite"
    }

    /** Distancia de aviso según la velocidad (en m/s): más rápido, más lejos. */
    fun distanciaAvisoM(speedMs: Double): Double {
        // 3.6 converts m/s to km/h. For example, 14 m/s is 50.4 km/h, which gives a 300 m range.
        val kmh = speedMs * 3.6
        return when {
            kmh >= 75 -> 450.0
            kmh >= 50 -> 300.0
            else -> 180.0
        }
    }

    // ── detalle ────────────────────────────

    /** Diferencia angular 0..180. */
    private fun difRumbo(a: Double, b: Double): Double =
        abs(((a - b + 540) % 360 + 360) % 360 - 180)

    private fun rad(g: Double) = g * PI / 180.0
}
