/*
 * Runs a foreground location service that, on each GPS fix, detects toll plaza crossings,
 * announces speed-control zones ahead, shows upcoming route turns and posts the live position,
 * while also collecting device telemetry. Location callbacks and the two periodic runnables all
 * run on the looper of one HandlerThread, so most plain fields are only touched there. Network
 * work goes to two single-thread executors; their results come back through handler posts,
 * @Volatile flags or synchronized blocks. Configuration arrives as JSON in the start intent and is
 * saved to preferences so a sticky restart can resume, and the data files in filesDir are reparsed
 * only when their modification time changes.
 */
package ar.sylenix.myway.guardia

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each activation runs onStartCommand, which calls arrancar once while GuardiaEstado.activo is
 * false; the location listener and the tic and envio runnables then drive everything until
 * onDestroy undoes it.
 */
class GuardiaService : Service() {

    /**
     * url and sesion are used for sample batches, locUrl for live position posts and token for
     * bearer auth when GuardiaEstado.token is null; telepase feeds the price lookup, while voz and
     * camaras are copied into GuardiaEstado, which is where the fix handler reads them.
     */
    private class Cfg(
        val url: String,
        val token: String,
        val sesion: String,
        val etiqueta: String,
        val telepase: Boolean,
        val locUrl: String,
        val voz: Boolean,
        val camaras: Boolean,
    )

    /**
     * Stays null until a start with valid configuration; informarPosicion and enviarCola return
     * early while it is null.
     */
    private var cfg: Cfg? = null

    private var h: Handler? = null
    private var hilo: HandlerThread? = null
    private var wake: PowerManager.WakeLock? = null
    private var lm: LocationManager? = null
    /**
     * elapsedRealtime of the last fix, also set at start and after a GPS restart; vigilarGps
     * measures the stall from it.
     */
    private var ultimaPos = 0L
    /**
     * Counts fixes since the previous sample, because muestrear reports it and then resets it to
     * zero.
     */
    private var posN = 0
    private var posSeguidas = 0
    /**
     * Counts crossings since arrancar; unlike posN, muestrear does not reset it.
     */
    private var crucesN = 0

    /**
     * Sample batches and route recalculations share this executor, so a recalculation can wait
     * behind a batch post; live positions use their own executor and are not held up by either.
     */
    private val envios = Executors.newSingleThreadExecutor()
    private val posts = Executors.newSingleThreadExecutor()
    /**
     * Set before a batch is submitted and cleared in the task's finally, so at most one batch is
     * in flight.
     */
    @Volatile private var enviando = false
    @Volatile private var postPosEnVuelo = false
    private var ultimoPostPos = 0L
    /**
     * The executor thread removes sent samples from it, so every access is under
     * synchronized(cola).
     */
    private val cola = ArrayList<JSONObject>()
    /**
     * Null until the plaza file has been parsed; crossings are not checked while it is null.
     */
    @Volatile private var datos: Datos? = null
    /**
     * -1 never equals a real mtime, so the first file found is always read.
     */
    private var datosMod = -1L
    private var datosRevisado = 0L
    /**
     * Tracking state passed to Peajes.procesarMuestra on every fix; arrancar replaces it with a
     * fresh one.
     */
    private var estado = Peajes.Estado()

    /**
     * i is an index into the route line arrays and places the turn along the route; tipo and
     * salida are passed through to Cartel.
     */
    private class Giro(
        val lat: Double,
        val lng: Double,
        val accion: String,
        val calle: String,
        val i: Int,
        val tipo: Int,
        val salida: Int,
    ) {
        // Rounds both coordinates to four decimals, about 11 m: lat -34.60372 and lng -58.38159
        // give "-346037:-583816", so two turns within that grid cell share one stage entry.
        val clave: String get() = "${Math.round(lat * 1e4)}:${Math.round(lng * 1e4)}"
    }

    private var giros: List<Giro> = emptyList()
    private var girosMod = -1L
    /**
     * Maps a turn key to its announcement stage (0 to 3); entries survive a route reload or
     * recalculation and are cleared only when the turn list becomes empty.
     */
    private val girosEtapa = HashMap<String, Int>()
    /**
     * Segment index of the last match on the line; it centres the narrow search in sobreLaRuta.
     */
    private var tramoUlt = 0

    private class RutaNueva(
        val lat: DoubleArray, val lng: DoubleArray, val giros: List<Giro>,
    )
    /**
     * lineaLat, lineaLng and lineaAcum always have the same length; lineaAcum[k] holds the
     * haversine metres from point 0 to point k, so lineaAcum[0] is 0.
     */
    private var lineaLat = DoubleArray(0)
    private var lineaLng = DoubleArray(0)
    private var lineaAcum = DoubleArray(0)
    /**
     * Null disables rerouting; only https URLs from the route file are accepted.
     */
    private var recalculoUrl: String? = null
    /**
     * 0.0 for both means no destination, and the near-destination check in fueraDeRuta is then
     * skipped.
     */
    private var destinoLat = 0.0
    private var destinoLng = 0.0
    /**
     * Consecutive off-route fixes that passed the quality checks; four of them trigger a
     * recalculation.
     */
    private var fueraSeguidas = 0
    @Volatile private var recalculando = false
    /**
     * Wall-clock time of the last recalculation request, used to keep requests at least
     * RECALCULO_CADA_MS apart.
     */
    private var ultimoRecalculo = 0L

    /**
     * Camera ids listed in the reported file; zonas is zonasTodas without these ids.
     */
    private var reportadas: Set<String> = emptySet()
    private var reportadasMod = -1L
    private var zonasTodas: List<CamaraZona> = emptyList()
    private var zonasMod = -1L
    private var zonas: List<CamaraZona> = emptyList()
    /**
     * elapsedRealtime of the last file check, which throttles cargarZonasSiHaceFalta.
     */
    private var zonasRevisado = 0L
    private var tts: TextToSpeech? = null
    @Volatile private var ttsListo = false
    /**
     * Holds only the most recent text asked for while the engine is starting; a newer request
     * overwrites it.
     */
    private var ttsPendiente: String? = null

    /**
     * Key of the turn whose card is on screen, so it can be hidden once that turn is passed or the
     * route is removed.
     */
    private var giroEnCartel: String? = null

    /**
     * Any exception from a fix is swallowed, so a failing step does not propagate into the
     * location callback.
     */
    private val oyente = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            try { alUbicar(l) } catch (_: Exception) {}
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    // Muestreo periódico del estado del dispositivo y control del GPS.
    private val tic = object : Runnable {
        override fun run() {
            try { muestrear(null, null) } catch (e: Exception) {}
            try { vigilarGps() } catch (e: Exception) {}
            // Reposting last, outside the try blocks, keeps the loop running even when a step
            // throws; removeCallbacksAndMessages in onDestroy ends it.
            h?.postDelayed(this, MUESTREO_MS)
        }
    }

    // Envío periódico de la cola de muestras.
    private val envio = object : Runnable {
        override fun run() {
            try { enviarCola() } catch (e: Exception) {}
            // arrancar schedules the first run after a full ENVIO_MS, so periodic batches start 60
            // s after activation.
            h?.postDelayed(this, ENVIO_MS)
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A stop action clears "quiere" so a later sticky restart does not resume; any other start
     * needs configuration, either from the intent or from preferences.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (intent?.action == ACCION_DETENER) {
            prefs.edit().putBoolean("quiere", false).apply()
            stopSelf()
            return START_NOT_STICKY
        }
        // When the system restarts the sticky service with a null intent, the saved configuration
        // is used only while "quiere" is still true.
        val cfgStr = intent?.getStringExtra("cfg") ?: if (prefs.getBoolean("quiere", false)) prefs.getString("cfg", null) else null
        if (cfgStr == null) { stopSelf(); return START_NOT_STICKY }
        val cfg = leerCfg(cfgStr) ?: run { stopSelf(); return START_NOT_STICKY }
        // Only configuration that came from an intent is saved, so a resume from preferences does
        // not rewrite them.
        if (intent?.getStringExtra("cfg") != null) {
            prefs.edit().putString("cfg", cfgStr).putBoolean("quiere", true).apply()
        }
        this.cfg = cfg
        GuardiaEstado.token   = cfg.token
        GuardiaEstado.voz     = cfg.voz
        GuardiaEstado.camaras = cfg.camaras
        // Failing to enter the foreground stops the service instead of leaving it running in the
        // background.
        try {
            ponerEnPrimerPlano()
        } catch (e: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated starts only refresh cfg and the GuardiaEstado flags; the check keeps a second
        // HandlerThread, wake lock and location registration from being created.
        if (!GuardiaEstado.activo) arrancar()
        GuardiaEstado.activo = true
        return START_STICKY
    }

    /**
     * Missing keys become empty strings; telepase and voz default to true and camaras to false;
     * etiqueta is cut to 20 characters; text that is not JSON yields null, which stops the
     * service.
     */
    private fun leerCfg(s: String): Cfg? = try {
        val o = JSONObject(s)
        Cfg(
            o.optString("url"), o.optString("token"), o.optString("sesion"),
            o.optString("etiqueta").take(20),
            o.optBoolean("telepase", true), o.optString("locUrl"),
            o.optBoolean("voz", true), o.optBoolean("camaras", false),
        )
    } catch (e: Exception) { null }

    /**
     * On Android O and later, three channels are created: a low-importance one for the persistent
     * notice, a high-importance vibrating one for crossings and a high-importance one for zones.
     */
    private fun ponerEnPrimerPlano() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CANAL, "Guardia de peajes", NotificationManager.IMPORTANCE_LOW,
                )
            )
            val cruce = NotificationChannel(
                CANAL_AVISO, "Peajes cruzados", NotificationManager.IMPORTANCE_HIGH,
            )
            cruce.enableVibration(true)
            cruce.vibrationPattern = longArrayOf(0, 250, 120, 250)
            nm.createNotificationChannel(cruce)
            val zona = NotificationChannel(
                CANAL_ZONA, "Zonas de control de velocidad",
                NotificationManager.IMPORTANCE_HIGH,
            )
            // Zone alerts vibrate with their own pattern but play no sound on their channel.
            zona.setSound(null, null)
            zona.enableVibration(true)
            zona.vibrationPattern = longArrayOf(0, 150, 100, 150)
            nm.createNotificationChannel(zona)
        }
        // Null when the package has no launch intent; the notice is then built without a tap
        // action.
        val pi = packageManager
            .getLaunchIntentForPackage(packageName)
            ?.let {
                PendingIntent.getActivity(
                    this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        val notif = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(this, CANAL)
            else @Suppress("DEPRECATION") Notification.Builder(this)
            )
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Guardia de peajes activa")
            .setContentText("Detecta los peajes aunque la app esté en segundo plano.")
            .setOngoing(true)
            .apply { if (pi != null) setContentIntent(pi) }
            .build()
        // From Android Q on, the location foreground type is declared with the notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                ID_NOTIF, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(ID_NOTIF, notif)
        }
    }

    /**
     * The thread must start before the Handler and the location request, since both use its
     * looper.
     */
    private fun arrancar() {
        hilo = HandlerThread("guardia-peajes").apply { start() }
        h = Handler(hilo!!.looper)
        estado = Peajes.Estado()
        ultimaPos = SystemClock.elapsedRealtime()
        posN = 0
        crucesN = 0
        synchronized(cola) { cola.clear() }
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "guardia:peajes").apply {
                setReferenceCounted(false)
                // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms; without reference counting,
                // the single release in onDestroy frees it.
                acquire(6 * 60 * 60 * 1000L)
            }
        } catch (e: Exception) {}
        pedirUbicacion()
        h?.post(tic)
        h?.postDelayed(envio, ENVIO_MS)
        // An event sample (non-null type) triggers enviarCola at once, so the start is reported
        // right away rather than after 60 s.
        muestrear("arranque", null)
    }

    /**
     * Removing the listener first makes repeated calls re-register instead of adding a second
     * registration; updates are asked every 1000 ms with no minimum distance and delivered on
     * hilo's looper.
     */
    private fun pedirUbicacion() {
        val mgr = getSystemService(LOCATION_SERVICE) as LocationManager
        lm = mgr
        try { mgr.removeUpdates(oyente) } catch (e: Exception) {}
        try {
            if (mgr.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                mgr.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0f, oyente, hilo!!.looper
                )
            }
        } catch (e: SecurityException) {
            // A missing location permission is reported as a sample event; vigilarGps may try
            // again later.
            muestrear("sin_permiso", null)
        } catch (e: Exception) {}
    }

    /**
     * With fixes stalled 30 s and GPS enabled, updates are re-registered and ultimaPos is set to
     * now − 15 s; the next tick, 15 s later, then measures 30 s again, so the retry repeats on
     * every tick until a fix arrives.
     */
    private fun vigilarGps() {
        val mgr = lm ?: return
        val msSin = SystemClock.elapsedRealtime() - ultimaPos
        if (msSin > 25_000L && mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            pedirUbicacion()
            muestrear("reinicio_gps", mapOf("ms_sin_pos" to msSin.toDouble()))
            ultimaPos = SystemClock.elapsedRealtime() - MUESTREO_MS
        }
    }

    /**
     * Steps run in a fixed order: mark the fix, maybe reload plazas, check crossings, zones,
     * turns, then post the position; each middle step has its own try so one failure does not skip
     * the rest.
     */
    private fun alUbicar(l: Location) {
        ultimaPos = SystemClock.elapsedRealtime()
        posN++
        posSeguidas++
        cargarDatosSiHaceFalta()
        // ts is the fix's own time, so crossing times reflect when the position was measured, not
        // when it was handled.
        val muestra = Muestra(
            ts = l.time,
            lat = l.latitude,
            lng = l.longitude,
            accuracy = if (l.hasAccuracy()) l.accuracy.toDouble() else null,
        )
        // One fix can yield several crossings; each is handled on its own, and a failure in one
        // does not stop the others.
        datos?.let { d ->
            for (c in Peajes.procesarMuestra(estado, muestra, d.peajes)) {
                try { cruzo(c, d) } catch (e: Exception) {}
            }
        }
        if (GuardiaEstado.camaras) {
            try { zonaControl(l) } catch (e: Exception) {}
        }
        try { giroCercano(l) } catch (e: Exception) {}
        informarPosicion(l)
    }

    /**
     * v is in m/s; the bearing is kept only above 1.5 m/s, so while stopped the last heading from
     * movement is used, and it is 0 before the first such fix.
     */
    private fun zonaControl(l: Location) {
        val v = if (l.hasSpeed()) l.speed.toDouble() else 0.0
        if (v > 1.5 && l.hasBearing()) rumboUlt = l.bearing.toDouble()
        cargarZonasSiHaceFalta()
        if (zonas.isEmpty()) return
        val a = ZonasControl.adelante(zonas, l.latitude, l.longitude, rumboUlt, v) ?: return
        val ahora = SystemClock.elapsedRealtime()
        // A camera is announced again only after NO_REPETIR_ZONA_MS: with a first alert at t, a
        // second at t + 4 min is dropped and one at t + 5 min goes out.
        val previa = dichas[a.camara.id]
        if (previa != null && ahora - previa < NO_REPETIR_ZONA_MS) return
        dichas[a.camara.id] = ahora
        val frase = ZonasControl.frase(a)
        if (GuardiaEstado.voz) hablar(frase)
        avisarZona(a)
        muestrear("zona", mapOf("camara" to a.camara.id.take(40), "metros" to a.metros))
    }

    private var rumboUlt = 0.0
    /**
     * Camera id mapped to the elapsedRealtime of its last announcement.
     */
    private val dichas = HashMap<String, Long>()

    /**
     * Called on every fix. A missing file clears the route state once, with the emptiness check
     * keeping later calls cheap; an existing file is reparsed only when its mtime changes.
     */
    private fun cargarGiros() {
        val f = File(filesDir, ARCHIVO_GIROS)
        if (!f.exists()) {
            if (giros.isNotEmpty() || girosEtapa.isNotEmpty() || lineaLat.isNotEmpty()) {
                giros = emptyList()
                girosEtapa.clear()
                girosMod = -1L
                lineaLat = DoubleArray(0)
                lineaLng = DoubleArray(0)
                lineaAcum = DoubleArray(0)
                recalculoUrl = null
                if (giroEnCartel != null) {
                    Cartel.ocultarGiro()
                    giroEnCartel = null
                }
            }
            return
        }
        val mod = f.lastModified()
        if (mod == girosMod) return
        girosMod = mod
        // Line points are [lat, lng] pairs whose running haversine sum fills acum; turns with an
        // index outside the line, including the default -1, are dropped. A parse error yields no
        // turns, and since girosMod is already set, the same file is not read again until it
        // changes.
        giros = try {
            val o = JSONObject(f.readText())
            val arr = o.optJSONArray("giros") ?: JSONArray()
            val linea = o.optJSONArray("linea") ?: JSONArray()
            val n = linea.length()
            val la = DoubleArray(n)
            val ln = DoubleArray(n)
            val acum = DoubleArray(n)
            for (k in 0 until n) {
                val p = linea.getJSONArray(k)
                la[k] = p.getDouble(0)
                ln[k] = p.getDouble(1)
                if (k > 0) acum[k] = acum[k - 1] + distanciaM(la[k - 1], ln[k - 1], la[k], ln[k])
            }
            val rec = o.optJSONObject("recalculo")
            recalculoUrl = rec?.optString("url")?.takeIf { it.startsWith("https://") }
            destinoLat = rec?.optJSONObject("destino")?.optDouble("lat", 0.0) ?: 0.0
            destinoLng = rec?.optJSONObject("destino")?.optDouble("lng", 0.0) ?: 0.0
            fueraSeguidas = 0
            lineaLat = la
            lineaLng = ln
            lineaAcum = acum
            tramoUlt = 0
            (0 until arr.length()).mapNotNull { k ->
                arr.optJSONObject(k)?.let { g ->
                    Giro(
                        g.getDouble("lat"), g.getDouble("lng"),
                        g.optString("accion"), g.optString("calle"),
                        g.optInt("i", -1), g.optInt("tipo", 8), g.optInt("salida", 0),
                    )
                }
            }.filter { it.i in 0 until n }
        } catch (e: Exception) { emptyList() }
        // Stages are reset only when no turns remain; otherwise keys from the previous route keep
        // their stage.
        if (giros.isEmpty()) girosEtapa.clear()
    }

    // Metros recorridos sobre la línea de la ruta, o null si la posición está fuera de ella.
    private fun sobreLaRuta(lat: Double, lng: Double): Double? {
        val n = lineaLat.size
        if (n < 2) return null

        // Scans the segments k→k+1 for k in [desde, hasta); callers keep hasta ≤ n−1, so k+1 stays
        // in range.
        fun buscar(desde: Int, hasta: Int): Pair<Int, Double>? {
            val cosLat = Math.cos(Math.toRadians(lat))
            var mejor = Double.MAX_VALUE
            var mejorT = 0.0
            var mejorI = -1
            for (k in desde until hasta) {
                // Proyección plana local en metros, con la posición como origen.
                val ax = (lineaLng[k] - lng) * 111320.0 * cosLat
                val ay = (lineaLat[k] - lat) * 110540.0
                val bx = (lineaLng[k + 1] - lng) * 111320.0 * cosLat
                val by = (lineaLat[k + 1] - lat) * 110540.0
                val dx = bx - ax
                val dy = by - ay
                val len2 = dx * dx + dy * dy
                // t projects the origin onto the segment and is clamped so the nearest point stays
                // between its endpoints: a = (−10, 0) and b = (10, 0) give dx = 20, len2 = 400 and
                // t = 0.5, that is point (0, 0) at distance 0. A zero-length segment uses its
                // start.
                val t = if (len2 <= 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
                val px = ax + dx * t
                val py = ay + dy * t
                val dist = Math.sqrt(px * px + py * py)
                if (dist < mejor) {
                    mejorT = t
                    mejorI = k
                    mejor = dist
                }
            }
            // A position more than FUERA_RUTA_M (45 m) from every scanned segment counts as off
            // the route.
            if (mejorI < 0 || mejor > FUERA_RUTA_M) return null
            // Progress interpolates the haversine totals, not the projected metres: with acum[4] =
            // 1200, acum[5] = 1300 and t = 0.3 the result is 1230 m.
            return Pair(mejorI, lineaAcum[mejorI] + mejorT * (lineaAcum[mejorI + 1] - lineaAcum[mejorI]))
        }

        // Primero cerca del último tramo conocido; si no, en toda la línea.
        val r = buscar(Math.max(0, tramoUlt - 20), Math.min(n - 1, tramoUlt + 400))
            ?: buscar(0, n - 1)
            ?: return null
        // With tramoUlt 100 the first scan covers segments 80 to 499, capped at n−2; the whole
        // line is scanned only if nothing there is within 45 m, and the match becomes the next
        // window's centre.
        tramoUlt = r.first
        return r.second
    }

    /**
     * Nothing is shown or rerouted while the app's process is at foreground importance or the
     * route has fewer than two points.
     */
    private fun giroCercano(l: Location) {
        cargarGiros()
        if (lineaLat.size < 2 || appALaVista()) return
        val avance = sobreLaRuta(l.latitude, l.longitude)
        if (avance == null) {
            fueraDeRuta(l)
            return
        }
        // Any on-route fix resets the off-route count, so only uninterrupted runs of off-route
        // fixes lead to rerouting.
        fueraSeguidas = 0
        if (giros.isEmpty()) return
        // Turns already behind the current progress are set to stage 3, and their card is hidden
        // if it is showing.
        for (g in giros) {
            if (lineaAcum[g.i] < avance) {
                girosEtapa[g.clave] = 3
                if (g.clave == giroEnCartel) {
                    Cartel.ocultarGiro()
                    giroEnCartel = null
                }
            }
        }
        // The next turn is the first in list order whose point is at or ahead of the current
        // progress.
        val g = giros.firstOrNull { lineaAcum[it.i] >= avance } ?: return
        val etapa = girosEtapa[g.clave] ?: 0
        val falta = lineaAcum[g.i] - avance
        // Highway handling applies to turn types 17 to 24 or at speeds of at least 25 m/s (90
        // km/h).
        val autopista = g.tipo in 17..24 || (l.hasSpeed() && l.speed >= VEL_AUTOPISTA)
        if (etapa >= 3) return
        // Etapas: 1 aviso anticipado en autopista, 2 aviso cercano, 3 último aviso.
        val nueva = when {
            // On a highway, a turn first reached 800 m ahead gets stage 1; at 250 m it moves to 2;
            // at 40 m to 3. A turn first met within 120 m jumps straight to 3, and between 300 m
            // and 50 m after stage 2 nothing new is shown.
            falta <= GIRO_REAVISO_M && etapa >= 2 -> 3
            falta <= GIRO_AVISO_M && etapa < 2 -> if (falta <= GIRO_SIN_REAVISO_M) 3 else 2
            autopista && etapa < 1 && falta <= GIRO_AUTOPISTA_M && falta > GIRO_AUTOPISTA_MIN_M -> 1
            else -> return
        }
        girosEtapa[g.clave] = nueva
        giroEnCartel = g.clave
        // Distance is rounded down to 10 m with a floor of 10: 257.9 m shows "250 m" and 4 m shows
        // "10 m".
        val m = Math.max(10, (falta / 10.0).toInt() * 10)
        // The card's result text comes back through the callback and is logged as a sample, cut to
        // 60 characters.
        Cartel.mostrarGiro(this, "$m m", g.accion, g.calle, g.tipo, g.salida, SEGUNDOS_GIRO) { r ->
            muestrear("cartel_giro", mapOf("r" to r.take(60), "m" to m.toDouble()))
        }
    }

    /**
     * Rerouting needs a URL, accuracy of 40 m or better, a speed of at least 2 m/s when known, a
     * position more than 80 m from the destination, four qualifying fixes in a row, no request in
     * flight and 20 s since the last one.
     */
    private fun fueraDeRuta(l: Location) {
        val url = recalculoUrl ?: return
        if (l.hasAccuracy() && l.accuracy > 40f) return
        if (l.hasSpeed() && l.speed < 2f) return
        if (destinoLat != 0.0 && distanciaM(l.latitude, l.longitude, destinoLat, destinoLng) < 80.0) return
        // Only fixes that passed the checks above are counted; fixes rejected by them neither add
        // to the count nor reset it.
        if (++fueraSeguidas < 4) return
        val ahora = System.currentTimeMillis()
        if (recalculando || ahora - ultimoRecalculo < RECALCULO_CADA_MS) return
        recalculando = true
        ultimoRecalculo = ahora
        fueraSeguidas = 0
        if (GuardiaEstado.voz) hablar("Recalculando")
        // The heading is sent only above 3 m/s, rounded to whole degrees.
        val rumbo = if (l.hasBearing() && l.hasSpeed() && l.speed > 3f) "&heading=${Math.round(l.bearing)}" else ""
        // Query parameters are joined with '&' when the base URL already has a '?', otherwise '?'
        // starts the query.
        val u = url + (if (url.contains('?')) "&" else "?") +
            "lat=${l.latitude}&lng=${l.longitude}" + rumbo
        val tk = GuardiaEstado.token ?: cfg?.token ?: ""
        // The request runs on envios, so it may wait for a batch post; its result is posted back
        // to h so that aplicarRuta changes the route fields on the service thread.
        envios.execute {
            val t0 = System.currentTimeMillis()
            // A thrown exception becomes its class's simple name, which ends up as the logged
            // reason.
            val r: Any = try { pedirRuta(u, tk) } catch (e: Exception) { e.javaClass.simpleName }
            h?.post {
                recalculando = false
                val ok = r is RutaNueva
                if (r is RutaNueva) aplicarRuta(r)
                muestrear(
                    "recalculo", mapOf(
                        "r" to if (ok) "ok" else r.toString().take(60),
                        "ms" to (System.currentTimeMillis() - t0).toDouble(),
                    )
                )
            }
        }
    }

    // Devuelve una RutaNueva o un texto con el motivo del fallo.
    private fun pedirRuta(u: String, token: String): Any {
        val conn = URL(u).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            // A status outside 2xx is returned as "http <code>" for the log instead of throwing.
            if (code !in 200..299) return "http ${conn.responseCode}"
            val texto = conn.inputStream.bufferedReader().use { it.readText() }
            val o = JSONObject(texto)
            val coords = o.optJSONArray("coords") ?: return "sin_linea"
            val n = coords.length()
            if (n < 2) return "sin_linea"
            val la = DoubleArray(n)
            val ln = DoubleArray(n)
            for (k in 0 until n) {
                val p = coords.getJSONArray(k)
                la[k] = p.getDouble(0)
                ln[k] = p.getDouble(1)
            }
            val pasos = o.optJSONArray("steps") ?: JSONArray()
            val lista = ArrayList<Giro>()
            for (k in 0 until pasos.length()) {
                val paso = pasos.optJSONObject(k) ?: continue
                val m = Maniobras.desdePaso(paso) ?: continue
                val idx = paso.optInt("idx", -1)
                if (idx in 0 until n) {
                    lista.add(Giro(la[idx], ln[idx], m.accion, m.calle, idx, m.tipo, m.salida))
                }
            }
            return RutaNueva(la, ln, lista)
        } finally {
            // The finally block disconnects on the early returns too.
            conn.disconnect()
        }
    }

    /**
     * Cumulative distances are rebuilt the same way as in cargarGiros, and the search restarts
     * from segment 0; stages, destination and recalculoUrl are kept, and a later change to the
     * route file's mtime makes cargarGiros replace this route.
     */
    private fun aplicarRuta(r: RutaNueva) {
        val n = r.lat.size
        val acum = DoubleArray(n)
        for (k in 1 until n) {
            acum[k] = acum[k - 1] + distanciaM(r.lat[k - 1], r.lng[k - 1], r.lat[k], r.lng[k])
        }
        lineaLat = r.lat
        lineaLng = r.lng
        lineaAcum = acum
        tramoUlt = 0
        giros = r.giros
        fueraSeguidas = 0
    }

    // Distancia de haversine en metros.
    private fun distanciaM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // Uses a mean Earth radius of 6,371 km: 0.001° of latitude works out to about 111.2 m.
        return 2 * 6.371e6 * Math.asin(Math.sqrt(a))
    }

    /**
     * The files are checked every 5 s while no zones are loaded and every 30 s afterwards; the
     * filtered list is rebuilt only when either file changed.
     */
    private fun cargarZonasSiHaceFalta() {
        val ahora = SystemClock.elapsedRealtime()
        val ttl = if (zonasTodas.isEmpty()) 5_000 else 30_000
        if (ahora - zonasRevisado < ttl) return
        zonasRevisado = ahora
        var dirty = false
        val f = File(filesDir, ARCHIVO_ZONAS)
        if (f.exists() && f.lastModified() != zonasMod) {
            val leidas = try { ZonasControl.leer(f.readText()) } catch (e: Exception) { null }
            // A parse failure keeps the previous zones and their old mtime, so the same file is
            // tried again at the next check.
            if (leidas != null) { zonasTodas = leidas; zonasMod = f.lastModified(); dirty = true }
        }
        val rf = File(filesDir, ARCHIVO_REPORTADAS)
        // A missing reported file gives mtime 0, so deleting it triggers one more read, which then
        // yields an empty set.
        val rMod = if (rf.exists()) rf.lastModified() else 0L
        if (rMod != reportadasMod) {
            reportadasMod = rMod
            reportadas = try {
                val a = JSONArray(rf.readText())
                (0 until a.length()).map { a.getString(it) }.toSet()
            } catch (e: Exception) { emptySet() }
            dirty = true
        }
        if (dirty) zonas = if (reportadas.isEmpty()) zonasTodas
            else zonasTodas.filter { it.id !in reportadas }
    }

    /**
     * When the engine is ready, text is queued after anything already being spoken; otherwise it
     * is held as pending, and the engine is created only on the first call.
     */
    private fun hablar(texto: String) {
        val s = tts
        if (s != null && ttsListo) {
            s.speak(texto, TextToSpeech.QUEUE_ADD, null, "zona-control"); return
        }
        ttsPendiente = texto
        if (s != null) return
        tts = TextToSpeech(applicationContext) { estado ->
            val t = tts ?: return@TextToSpeech
            if (estado == TextToSpeech.SUCCESS) {
                // Tries Argentine Spanish first and falls back to generic Spanish when that voice
                // data is missing or unsupported.
                val r = t.setLanguage(Locale("es", "AR"))
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    t.setLanguage(Locale("es"))
                }
                t.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                ttsListo = true
                ttsPendiente?.let { p ->
                    t.speak(p, TextToSpeech.QUEUE_ADD, null, "zona-control")
                }
                ttsPendiente = null
            }
        }
    }

    /**
     * Skipped while the app is in the foreground; every zone alert uses one notification id, so a
     * new one replaces the previous, and on O and later it disappears after 20 s.
     */
    private fun avisarZona(z: ZonaAdelante) {
        if (appALaVista()) return
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Rounds down to 10 m with a floor of 10: 347 m shows "en 340 m".
            val metros = Math.max(10, (z.metros / 10.0).toInt() * 10)
            val sublinea = "en $metros m" +
                (z.camara.limite?.let { " · límite $it" } ?: "")
            val cartel = (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Notification.Builder(this@GuardiaService, CANAL_ZONA)
                else @Suppress("DEPRECATION") Notification.Builder(this@GuardiaService)
                )
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(ZonasControl.texto(z.camara))
                .setContentText(sublinea)
                .setAutoCancel(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) cartel.setTimeoutAfter(20_000L)
            nm.notify(ID_NOTIF_ZONA, cartel.build())
        } catch (e: Exception) {}
    }

    /**
     * Once loaded, the file is checked at most every 60 s; while nothing is loaded, it is checked
     * on every fix. A missing file or a failed parse keeps the current data and mtime, so the read
     * is tried again at the next check.
     */
    private fun cargarDatosSiHaceFalta() {
        val ahora = SystemClock.elapsedRealtime()
        if (datos != null && ahora - datosRevisado < 60_000L) return
        datosRevisado = ahora
        val f = File(filesDir, ARCHIVO_PLAZAS)
        if (!f.exists()) return
        val mod = f.lastModified()
        if (datos != null && mod == datosMod) return
        val leidos = try { Peajes.leerDatos(f.readText()) } catch (e: Exception) { null }
        if (leidos != null) {
            datos = leidos
            datosMod = mod
        }
    }

    /**
     * A crossing counts as already announced when GuardiaEstado.avisosJs holds the same plaza name
     * within ENFRIAMIENTO_MS of its time; it is still recorded and logged, but gets no
     * notification or sound.
     */
    private fun cruzo(c: Cruce, d: Datos) {
        val precio = Peajes.precioDe(d, c.plaza, c.rumbo, c.ts, cfg?.telepase ?: true)
        val yaAvisado = GuardiaEstado.avisosJs[c.plaza.nombre]
            ?.let { abs(it - c.ts) <= Peajes.ENFRIAMIENTO_MS } == true
        crucesN++
        synchronized(GuardiaEstado.recientes) {
            GuardiaEstado.recientes.add(Pair(c.plaza.nombre, c.ts))
            // Keeps the 20 latest crossings, removing the oldest first.
            while (GuardiaEstado.recientes.size > 20) GuardiaEstado.recientes.removeAt(0)
        }
        val cruce = JSONObject()
            .put("id", "${c.ts}-${c.plaza.nombre}")
            .put("ts", c.ts)
            .put("nombre", c.plaza.nombre)
            .put("rumbo", c.rumbo)
            .put("importe", precio.importe)
            .put("conocido", precio.conocido)
            .put("operador", c.plaza.operador ?: "")
            .put("dup", yaAvisado)
        // The file gets one JSON object per line; the write happens under
        // GuardiaEstado.lockCruces.
        synchronized(GuardiaEstado.lockCruces) {
            try { File(filesDir, ARCHIVO_CRUCES).appendText(cruce.toString() + "\n") }
            catch (e: Exception) {}
        }
        if (!yaAvisado) { avisar(c, precio); Tic.sonar() }
        muestrear(
            "cruce", mapOf(
                "peaje" to c.plaza.nombre.take(40),
                "dup" to if (yaAvisado) 1.0 else 0.0,
                "atraso_ms" to (System.currentTimeMillis() - c.ts).toDouble(),
            )
        )
    }

    /**
     * Crossing notices use a distinct PendingIntent request code (1) and an id derived from the
     * crossing time, so separate crossings stack instead of replacing each other.
     */
    private fun avisar(c: Cruce, p: Precio) {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val n = (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Notification.Builder(this, CANAL_AVISO)
                else @Suppress("DEPRECATION") Notification.Builder(this)
                )
            // The first '$' is literal text, so an amount of 850 reads "$850 · se anota en tus
            // gastos"; an unknown or zero price asks the user to fill it in later.
            val texto = if (p.conocido && p.importe > 0)
                "$${p.importe} · se anota en tus gastos"
            else
                "Sin precio cargado: ponelo después"
            n.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Peaje ${c.plaza.nombre}")
                .setContentText(texto)
                .setAutoCancel(true)
            packageManager.getLaunchIntentForPackage(packageName)?.let { li ->
                n.setContentIntent(
                    PendingIntent.getActivity(
                        this, 1, li, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }
            // Before O there are no channels, so vibration and sound are set on each notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                n.setVibrate(longArrayOf(0L, 250L, 120L, 250L))
                n.setDefaults(Notification.DEFAULT_SOUND)
            }
            // A time ending in 123456 gives id 123466; two crossings whose times agree modulo
            // 1,000,000 share an id and the later one replaces the earlier.
            nm.notify((c.ts % 1000000).toInt() + 10, n.build())
        } catch (e: Exception) {}
    }

    /**
     * True when the process importance is foreground or better; on error it reports true, which
     * suppresses the turn cards and zone notices.
     */
    private fun appALaVista(): Boolean = try {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    } catch (e: Exception) { true }

    /**
     * Posts at most one position at a time and at least 3 s apart, and skips fixes more than 20 s
     * old by wall clock; the bearing is added only when it lies in 0 to 360.
     */
    private fun informarPosicion(l: Location) {
        val c = cfg ?: return
        if (c.locUrl.isEmpty()) return
        val ahora = SystemClock.elapsedRealtime()
        if (postPosEnVuelo || ahora - ultimoPostPos < POSICION_AL_SERVIDOR_MS) return
        if (System.currentTimeMillis() - l.time > 20_000L) return
        ultimoPostPos = ahora
        postPosEnVuelo = true
        val pos = JSONObject()
            .put("lat", l.latitude)
            .put("lng", l.longitude)
            .put("ts", l.time)
            .put("fixAt", l.time)
        if (l.hasBearing() && l.bearing >= 0 && l.bearing <= 360) {
            pos.put("bearing", l.bearing)
        }
        val tk = GuardiaEstado.token ?: c.token
        // The outcome is ignored; the finally block always clears the in-flight flag so the next
        // eligible fix can post.
        posts.execute {
            try {
                post(c.locUrl, tk, pos)
            } catch (e: Exception) {
            } finally { postPosEnVuelo = false }
        }
    }

    /**
     * Builds one telemetry sample from the event name, extras, battery, power, standby,
     * importance, GPS and network state, then appends it to the capped queue; event samples also
     * attempt a send at once.
     */
    private fun muestrear(tipo: String?, extra: Map<String, Any>?) {
        val o = JSONObject()
        o.put("ts", System.currentTimeMillis())
        o.put("t", "caja")
        if (tipo != null) o.put("ev", tipo)
        extra?.forEach { (k, v) -> try { o.put(k, v) } catch (e: Exception) {} }
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without registering anything.
            val bat = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (bat != null) {
                val lvl = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scl = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Level is normalised to a percentage: level 45 on scale 50 gives 90.0.
                if (lvl >= 0 && scl > 0) o.put("nivel", lvl * 100.0 / scl)
                o.put("enchufe", bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                val temp = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                // Battery temperature comes in tenths of a degree Celsius: 312 becomes 31.2.
                if (temp != Int.MIN_VALUE) o.put("temp_bat", temp / 10.0)
            }
        } catch (e: Exception) {}
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                o.put("termico", pm.currentThermalStatus)
            }
            o.put("ahorro", pm.isPowerSaveMode)
            o.put("pantalla", pm.isInteractive)
            o.put("doze", pm.isDeviceIdleMode)
            o.put("bat_libre", pm.isIgnoringBatteryOptimizations(packageName))
            val w = wake
            o.put("wake", w != null && w.isHeld)
        } catch (e: Exception) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
                o.put("bucket", usm.appStandbyBucket)
            }
        } catch (e: Exception) {}
        try {
            val ami = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(ami)
            o.put("imp", ami.importance)
        } catch (e: Exception) {}
        try {
            o.put("ms_pos", SystemClock.elapsedRealtime() - ultimaPos)
            o.put("pos_n", posN); posN = 0
            o.put("cruces_n", crucesN)
            val js = GuardiaEstado.ultimoJs
            // -1 means GuardiaEstado.ultimoJs was never set.
            o.put("ms_js", if (js == 0L) -1L else System.currentTimeMillis() - js)
            o.put("gps_on", lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)
            o.put("peajes_ok", datos != null)
        } catch (e: Exception) {}
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val nw = cm.activeNetwork
            val caps = if (nw != null) cm.getNetworkCapabilities(nw) else null
            // Wi-Fi is checked before cellular, so a network with both transports reports "wifi".
            o.put("red", when {
                caps == null -> "sin"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "movil"
                else -> "otra"
            })
        } catch (e: Exception) {}
        synchronized(cola) {
            cola.add(o)
            // Drops the oldest samples first; 600 periodic samples at 15 s each cover about 150
            // minutes.
            while (cola.size > MAX_COLA) cola.removeAt(0)
        }
        if (tipo != null) enviarCola()
    }

    /**
     * Sends at most one batch of up to 60 samples, the queue's head, and returns early when there
     * is no configuration, no queued sample or a batch still in flight.
     */
    private fun enviarCola() {
        val c = cfg ?: return
        if (enviando) return
        val lista = synchronized(cola) {
            if (cola.isEmpty()) return
            // At most 60 samples go per request. They leave the queue only after a 2xx response.
            cola.take(60)
        }
        // The flag is set on the calling thread before submitting, so a second call made before
        // the task runs returns early.
        enviando = true
        val tk = GuardiaEstado.token ?: c.token
        envios.execute {
            try {
                // Without a URL or token, or with a sesion shorter than 4 characters, nothing is
                // sent and the samples stay queued.
                if (c.url.isEmpty() || tk.isEmpty() || c.sesion.length < 4) return@execute
                val arr = JSONArray()
                for (m in lista) arr.put(m)
                val ok = post(
                    c.url, tk,
                    JSONObject()
                    .put("sesion", c.sesion)
                    .put("etiqueta", c.etiqueta)
                    .put("muestras", arr)
                    )
                if (ok) {
                    synchronized(cola) {
                        // The sent samples themselves are removed, as the cap may have dropped
                        // some of them from the head while the request was in flight.
                        cola.removeAll(lista)
                    }
                }
            } catch (e: Exception) {
            } finally {
                enviando = false
            }
        }
    }

    /**
     * Writes the JSON body as UTF-8 with a bearer header when a token exists and returns true only
     * for 2xx; connection errors propagate to the callers, which catch them.
     */
    private fun post(u: String, tk: String, cuerpo: JSONObject): Boolean {
        val conn = URL(u).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            if (tk.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $tk")
            conn.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the reply within the timeouts.
            return conn.responseCode in 200..299
        } finally {
            conn.disconnect()
        }
    }

    /**
     * activo is cleared first so a later start runs arrancar again; the listener, handler
     * callbacks and wake lock are released before the final flush.
     */
    override fun onDestroy() {
        val estabaVivo = GuardiaEstado.activo
        GuardiaEstado.activo = false
        try { lm?.removeUpdates(oyente) } catch (e: Exception) {}
        h?.removeCallbacksAndMessages(null)
        try { if (wake?.isHeld == true) wake?.release() } catch (e: Exception) {}
        if (estabaVivo) {
            val c = cfg
            val lista = synchronized(cola) { cola.toList() }
            val tk = GuardiaEstado.token ?: c?.token ?: ""
            if (c != null && lista.isNotEmpty()) {
                Thread {
                    try {
                        // The whole queue goes out in chunks of 60 on a plain thread, since the
                        // executors are shut down below: 130 samples become posts of 60, 60 and
                        // 10, with results ignored.
                        for (chunk in lista.chunked(60)) {
                            val arr = JSONArray()
                            for (m in chunk) arr.put(m)
                            post(
                                c.url, tk,
                                JSONObject()
                                    .put("sesion", c.sesion)
                                    .put("etiqueta", c.etiqueta)
                                    .put("muestras", arr)
                            )
                        }
                    } catch (e: Exception) {}
                }.start()
            }
        }
        Cartel.ocultar()
        hilo?.quitSafely()
        try { tts?.stop(); tts?.shutdown() } catch (e: Exception) {}
        tts = null
        ttsListo = false
        // shutdown lets tasks already submitted finish but accepts no new ones.
        envios.shutdown()
        posts.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Public so that other code can build the stop intent handled in onStartCommand.
         */
        const val ACCION_DETENER = "ar.sylenix.myway.guardia.DETENER"
        private const val ARCHIVO_CRUCES = "guardia-cruces.jsonl"
        private const val ARCHIVO_GIROS = "ruta-giros.json"
        private const val ARCHIVO_PLAZAS = "peajes.json"
        private const val ARCHIVO_REPORTADAS = "camaras-reportadas.json"
        private const val ARCHIVO_ZONAS = "camaras.json"
        private const val CANAL = "guardia"
        private const val CANAL_AVISO = "guardia_peajes"
        private const val CANAL_ZONA = "guardia_zonas"
        private const val ENVIO_MS = 60_000L
        /**
         * Off-route threshold, in metres from the nearest segment.
         */
        private const val FUERA_RUTA_M = 45.0
        /**
         * Early highway notices are given between 450 m and 1000 m before the turn.
         */
        private const val GIRO_AUTOPISTA_M = 1000.0
        private const val GIRO_AUTOPISTA_MIN_M = 450.0
        /**
         * GIRO_AVISO_M opens the near notice, GIRO_SIN_REAVISO_M is the distance below which it
         * skips straight to the last stage, and GIRO_REAVISO_M triggers the last notice.
         */
        private const val GIRO_AVISO_M = 300.0
        private const val GIRO_REAVISO_M = 50.0
        private const val GIRO_SIN_REAVISO_M = 120.0
        private const val ID_NOTIF = 4811
        private const val ID_NOTIF_ZONA = 4812
        private const val MAX_COLA = 600
        private const val MUESTREO_MS = 15_000L
        private const val NO_REPETIR_ZONA_MS = 5 * 60_000L
        /**
         * Minimum spacing between live position posts, measured on elapsedRealtime.
         */
        private const val POSICION_AL_SERVIDOR_MS = 3_000L
        private const val PREFS = "guardia"
        private const val RECALCULO_CADA_MS = 20_000L
        private const val SEGUNDOS_GIRO = 11
        /**
         * Speed in m/s, equal to 90 km/h, above which any road is treated as a highway for turn
         * notices.
         */
        private const val VEL_AUTOPISTA = 25f
    }
}
