package ar.sylenix.myway.guardia

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Detección local de cruce de peaje a partir del GPS continuo.
 * Funciones sin estado global: todo el estado entre muestras vive en [Estado]
 * (uno por sesión de conducción).
 */
object Peajes {

    // ===== Constantes =====
    private const val K = 111320.0            // metros por grado de latitud
    /**
     * The trail keeps at most this many samples; the oldest is dropped once it grows past this.
     */
    private const val MUESTRAS_DE_RASTRO = 15
    /**
     * The car's heading needs at least this displacement along the trail. Below that, a single
     * segment of at least DISTANCIA_MINIMA_RUMBO_M is used.
     */
    private const val DISTANCIA_PARA_RUMBO_M = 25.0
    private const val DISTANCIA_MINIMA_RUMBO_M = 8.0
    private const val TOLERANCIA_RUMBO = 50.0 // grados
    private const val VELOCIDAD_MINIMA = 1.0 // m/s
    const val PRECISION_MAXIMA_M = 60.0      // las muestras más pobres se ignoran
    const val HUECO_MAXIMO_MS = 30_000L      // > esto = sin referencia, se re-arma
    const val ENFRIAMIENTO_MS = 180_000L     // antibounce por plaza

    /** Estado entre muestras de UNA sesión de conducción. */
    class Estado {
        /** Última muestra aceptada (ancla del tramo y referencia del hueco). */
        var ultima: Muestra? = null
        /** Rastro corto de muestras (para el rumbo con DESPLAZAMIENTO real, no un solo tramo). */
        var rastro = ArrayList<Muestra>()
        /** plaza → ts de su último cruce (enfriamiento). */
        val ultimoCruce = HashMap<String, Long>()
    }

    // ===== Geometría (planas, en metros; precisas a escala de plaza) =====

    /** Distancia de P al SEGMENTO A–B (proyección plana a la latitud de P). */
    fun distanciaASegmento(pLat: Double, pLng: Double, a: Muestra, b: Muestra): Double {
        // Local flat frame centred on P. (bx, by) is A relative to P, and (ex, ey) is the vector
        // from A to B.
        val cosLat = cos(rad(pLat))
        val bx = (a.lng - pLng) * K * cosLat
        val by = (a.lat - pLat) * K
        val ex = (b.lng - pLng) * K * cosLat - bx
        val ey = (b.lat - pLat) * K - by
        val l2 = ex * ex + ey * ey
        // f is clamped to 0..1 so the nearest point stays on the segment. A zero-length segment
        // falls back to the distance to A.
        val f = if (l2 == 0.0) 0.0 else max(0.0, min(1.0, -(bx * ex + by * ey) / l2))
        return hypot(bx + f * ex, by + f * ey)
    }

    /** Distancia aproximada entre dos puntos, en metros. */
    fun distanciaM(a: Muestra, b: Muestra): Double =
        hypot((a.lat - b.lat) * K, (a.lng - b.lng) * K * cos(rad(a.lat)))

    /** Rumbo en grados 0–360 de A hacia B. */
    fun rumbo(a: Muestra, b: Muestra): Double {
        val y = (b.lng - a.lng) * cos(rad(a.lat))
        val x = b.lat - a.lat
        // atan2 gives -180..180 with north as 0 and east as 90. Adding 360 and taking the
        // remainder maps it to 0..360.
        return (atan2(y, x) * 180.0 / PI + 360.0) % 360.0
    }

    private fun difAngulo(a: Double, b: Double): Double {
        // Signed difference folded into -180..180. For example, 350 and 10 give 880 % 360 = 160,
        // then 160 - 180 = -20, so the result is 20.
        val d = ((a - b + 540.0) % 360.0 + 360.0) % 360.0 - 180.0
        return abs(d) // 0..180
    }

    // ===== Horario (día de la semana + hora, llevada a Argentina fija -3) =====

    /** (dow 1..7 con 1=lunes, hora 0..23) en hora de Argentina, UTC-3 sin DST. */
    fun diaYHora(ts: Long): Pair<Int, Int> {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Shifting by -3 h and reading the calendar in UTC gives UTC-3 wall time whatever the
        // device zone is.
        cal.timeInMillis = ts - 3 * 3600_000L
        val js = cal.get(Calendar.DAY_OF_WEEK) // 1=Dom..7=Sáb
        // Calendar's Sunday=1 becomes 7, and Monday=2 becomes 1.
        val dow = if (js == 1) 7 else js - 1
        return dow to cal.get(Calendar.HOUR_OF_DAY)
    }

    private fun esHoraPico(d: Datos, clave: String, ts: Long): Boolean {
        val h  = d.horarios[clave] ?: return false
        val (dow, hora) = diaYHora(ts)
        // Bands are half-open: [7, 10] covers 7:00 to 9:59. A band whose start is not below its
        // end matches no hour.
        return dow in h.dias && h.franjas.any { hora >= it[0] && hora < it[1] }
    }

    // ===== Tarifa y precio =====

    /** La tarifa que corresponde a la plaza según el SENTIDO del cruce. */
    private fun tarifaDe(p: Plaza, rumboCruce: Double): String? {
        // A flat tariff wins even when eje is also set.
        if (p.tarifa != null) return p.tarifa // plana: la misma en los dos sentidos
        val eje = p.eje
        if (eje != null) {
            // diff del rumbo del cruce contra el eje, en -180..180
            val diff = ((rumboCruce - eje + 540.0) % 360.0 + 360.0) % 360.0 - 180.0
            // A difference of exactly 90 degrees counts as ascending.
            return if (abs(diff) <= 90.0) p.asc else p.desc // ≤90 = sentido ascendente
        }
        return null
    }

    /** Precio del cruce según Telepase o manual, redondeado a entero. */
    fun precioDe(d: Datos, p: Plaza, rumboCruce: Double, ts: Long, telepase: Boolean): Precio {
        // Amount 0 with conocido=false means the price could not be resolved, not that it is free.
        val clave  = tarifaDe(p, rumboCruce) ?: return Precio(0, conocido = false)
        val tarifa = d.tarifas[clave] ?: return Precio(0, conocido = false)
        val franja = if (esHoraPico(d, tarifa.horario, ts)) tarifa.pico else tarifa.nopico
        // With no manual price, the manual crossing uses the Telepase price.
        val pesos  = if (telepase) franja.telepase else (franja.manual ?: franja.telepase)
        // roundToLong rounds halves up, so 1234.5 becomes 1235.
        return Precio(pesos.roundToLong(), conocido = true)
    }

    // ===== Rumbo real del auto (desplazamiento del rastro, no un solo tramo) =====

    private fun rumboDelAuto(rastro: List<Muestra>, m: Muestra, distTramo: Double, rumboTramo: Double): Double? {
        // Walks from newest to oldest and uses the most recent sample that is at least 25 m away
        // from m.
        for (i in rastro.indices.reversed()) {
            if (distanciaM(rastro[i], m) >= DISTANCIA_PARA_RUMBO_M) return rumbo(rastro[i], m)
        }
        // Null means there is no reliable heading. Points that have headings will then refuse to
        // charge.
        return if (distTramo >= DISTANCIA_MINIMA_RUMBO_M) rumboTramo else null
    }

    // ===== Procesamiento por muestra =====

    /**
     * Procesa una muestra GPS y devuelve las plazas donde se CRUZÓ ahora (con el
     * sentido medido):
     *  - muestra imprecisa → se ignora sin tocar el estado
     *  - primera muestra, tiempo hacia atrás o hueco > [HUECO_MAXIMO_MS] → re-arma sin cobrar
     *  - cobra la plaza si el tramo anterior→actual pasa dentro del radio de alguno de
     *    sus puntos y, si ese punto tiene rumbos, el rumbo del auto coincide con alguno
     *    dentro de [TOLERANCIA_RUMBO].
     */
    fun procesarMuestra(est: Estado, m: Muestra, plazas: List<Plaza>): List<Cruce> {
        // Muestra pobre (inútil): se ignora sin tocar estado.
        if (m.accuracy != null && m.accuracy > PRECISION_MAXIMA_M) return emptyList()

        val prev = est.ultima
        // Equal timestamps also re-arm, which keeps the division by elapsed time below from being
        // zero.
        if (prev == null || m.ts <= prev.ts || m.ts - prev.ts > HUECO_MAXIMO_MS) {
            // Primera muestra o pérdida de señal: re-arma como referencia, sin cobrar.
            est.ultima = m; est.rastro = ArrayList(listOf(m)); return emptyList()
        }

        val distTramo = distanciaM(prev, m)
        // For example, 30 m in 2000 ms gives 15 m/s.
        val velocidad = distTramo / ((m.ts - prev.ts) / 1000.0)
        // Casi sin desplazamiento: no cobra; el ancla sólo avanza si pasaron más de 5 s.
        if (distTramo < 2.0) {
            // While crawling, the anchor stays put so small moves add up. After 5 s it advances,
            // so a stop never grows into a HUECO_MAXIMO_MS gap.
            if (m.ts - prev.ts > 5_000L) est.ultima = m
            return emptyList()
        }
        est.ultima = m
        val rumboTramo = rumbo(prev, m)

        // Rastro corto (últimas muestras) → rumbo real del auto.
        val rumboAuto = rumboDelAuto(est.rastro, m, distTramo, rumboTramo)
        est.rastro.add(m)
        if (est.rastro.size > MUESTRAS_DE_RASTRO) est.rastro.removeAt(0)

        // Detenido o muy lento: no cobra.
        if (velocidad < VELOCIDAD_MINIMA) return emptyList()

        val cruces = ArrayList<Cruce>()
        // Plazas sharing a nombre are charged once per sample. Cooldown is keyed by nombre as
        // well.
        val yaCruzadoEnCorrida = HashSet<String>() // antidoble: una plaza por corrida

        for (p in plazas) {
            // Sólo las plazas cercanas.
            if (abs(p.lat - m.lat) >= 0.012 || abs(p.lng - m.lng) >= 0.015) continue
            val yaCobrada = p.nombre in yaCruzadoEnCorrida
            val ultimo    = est.ultimoCruce[p.nombre]
            // The same plaza is not charged again within 180 s of its last crossing.
            if (yaCobrada || (ultimo != null && m.ts - ultimo < ENFRIAMIENTO_MS)) continue

            var cobra = false
            for (i in p.pts.indices) {
                if (cobra) break
                val pt = p.pts[i]
                // El tramo no pasó dentro del radio de este punto.
                if (distanciaASegmento(pt[0], pt[1], prev, m) > p.radio) continue

                // A missing index or a missing rumbos list means this point charges without a
                // heading check.
                val rmb = p.rumbos?.getOrNull(i)
                if (!rmb.isNullOrEmpty()) {
                    // Con rumbos: sólo cobra si el auto va en alguno de esos sentidos.
                    if (rumboAuto == null) continue
                    if (rmb.none { difAngulo(rumboAuto, it) <= TOLERANCIA_RUMBO }) continue
                }

                cobra = true
            }

            if (cobra) {
                yaCruzadoEnCorrida.add(p.nombre)
                est.ultimoCruce[p.nombre] = m.ts
                // When no car heading is available, the reported heading falls back to this
                // segment's heading.
                cruces.add(Cruce(p, m.ts, rumboAuto ?: rumboTramo))
            }
        }
        return cruces
    }

    private fun rad(g: Double) = PI * g / 180.0

    // ===== Carga del JSON de datos =====

    private fun franja(f: JSONObject): Franja = Franja(
        telepase = f.optDouble("telepase", 0.0),
        manual   = if (f.has("manual") && !f.isNull("manual")) f.getDouble("manual") else null,
    )

    /**
     * Returns null on any parse error or when there are no plazas. A missing nombre, lat, lng, pts
     * or radio in any plaza fails the whole load.
     */
    fun leerDatos(texto: String): Datos? {
        try {
            val raiz = JSONObject(texto)

            val peajes = raiz.getJSONArray("peajes")
            val plazas = ArrayList<Plaza>(peajes.length())
            for (i in 0 until peajes.length()) {
                val p = peajes.getJSONObject(i)
                val ptsJ = p.getJSONArray("pts")
                val pts = ArrayList<DoubleArray>(ptsJ.length())
                for (j in 0 until ptsJ.length()) {
                    val pj = ptsJ.getJSONArray(j)
                    pts += doubleArrayOf(pj.getDouble(0), pj.getDouble(1))
                }
                // rumbos: [[..], null, [..]]; los no-null anclan, null cruza libre; sin campo → sin control de rumbo.
                val rumbos: List<List<Double>?>? =
                    if (p.has("rumbos") && !p.isNull("rumbos")) {
                        val rj: JSONArray = p.getJSONArray("rumbos")
                        val lista = ArrayList<List<Double>?>()
                        for (j in 0 until rj.length()) {
                            // A null or non-array entry becomes null, which means a free crossing
                            // at that point.
                            val rn = rj.optJSONArray(j)
                            if (rn == null) {
                                lista.add(null)
                            } else {
                                lista.add(buildList { for (k in 0 until rn.length()) add(rn.getDouble(k)) })
                            }
                        }
                        lista
                    } else null

                // If sentidos is present, eje, asc and desc are all required; otherwise the load
                // fails.
                val sen = p.optJSONObject("sentidos")
                plazas += Plaza(
                    nombre   = p.getString("nombre"),
                    operador = if (p.has("operador") && !p.isNull("operador")) p.optString("operador") else null,
                    lat      = p.getDouble("lat"),
                    lng      = p.getDouble("lng"),
                    pts      = pts, rumbos = rumbos,
                    radio    = p.getDouble("radio"),
                    tarifa   = if (p.has("tarifa") && !p.isNull("tarifa")) p.getString("tarifa") else null,
                    eje      = sen?.getDouble("eje"),
                    asc      = sen?.getString("asc"),
                    desc     = sen?.getString("desc"),
                )
            }
            if (plazas.isEmpty()) return null

            val tarifas = HashMap<String, Tarifa>()
            val tarifasJ = raiz.optJSONObject("tarifas")
            if (tarifasJ != null) {
                for (k in tarifasJ.keys()) {
                    val t = tarifasJ.getJSONObject(k)
                    tarifas[k] = Tarifa(
                        horario = t.optString("horario", ""),
                        pico    = franja(t.getJSONObject("pico")),
                        nopico  = franja(t.getJSONObject("nopico")),
                    )
                }
            }

            val horarios = HashMap<String, Horario>()
            val horariosJ = raiz.optJSONObject("horarios")
            if (horariosJ != null) {
                for (k in horariosJ.keys()) {
                    val h = horariosJ.getJSONObject(k)
                    val dias = HashSet<Int>()
                    val dj = h.getJSONArray("dias")
                    // Days are compared with diaYHora, so 1 means Monday and 7 means Sunday.
                    for (d in 0 until dj.length()) dias += dj.getInt(d)
                    val fj = h.getJSONArray("franjas")
                    val franjas = ArrayList<IntArray>(fj.length())
                    for (f in 0 until fj.length()) {
                        val x = fj.getJSONArray(f)
                        franjas += intArrayOf(x.getInt(0), x.getInt(1))
                    }
                    horarios[k] = Horario(dias, franjas)
                }
            }

            return Datos(raiz.optString("version", ""), plazas, tarifas, horarios)
        } catch (e: Exception) {
            return null
        }
    }
}
