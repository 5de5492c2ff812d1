/*
 * Gives the guardia Robolectric tests a fresh host per test, helpers and fixtures, and a local
 * HTTP or HTTPS server. After each test the service stops and the shared GuardiaEstado fields
 * reset, as a new process would have them. The helpers call GuardiaPeajes as JS does, write data
 * files, drive a northbound plaza crossing and read what was notified. Servidor queues each
 * request on its own thread, and the test thread reads the queue in arrival order.
 */
package ar.sylenix.myway.guardia

import android.content.Context
import ar.sylenix.myway.ejemplo.Anfitrion
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.After

/** What the tests share: the host, the app's data files and the config JS sends. */
abstract class PruebaGuardia {
    /**
     * JUnit makes a new instance per test, so each test gets its own host and its own modules.
     */
    val h = Anfitrion()

    @After
    fun fin() {
        // The service stops before the reset, so its threads cannot refill the shared state
        // afterwards.
        h.detener()
        // A new process starts with clean shared state.
        GuardiaEstado.avisosJs.clear()
        // recientes is guarded by locking the list itself, as GuardiaEstado requires.
        synchronized(GuardiaEstado.recientes) { GuardiaEstado.recientes.clear() }
        GuardiaEstado.token = null
        GuardiaEstado.ultimoJs = 0L
    }

    fun js(f: String, vararg a: Any?) = h.js("GuardiaPeajes", f, *a)

    /**
     * The config goes as one JSON string, as JS sends it. The fixed token "tk", session "prueba"
     * and label "auto" are what the tests expect in headers and batches.
     */
    fun iniciar(url: String = "", locUrl: String = "", camaras: Boolean = false) = js(
        "iniciar", JSONObject().put("url", url).put("token", "tk").put("sesion", "prueba")
            .put("etiqueta", "auto").put("telepase", true).put("locUrl", locUrl)
            .put("voz", true).put("camaras", camaras).toString(),
    )

    /** Whether the guard is armed, as the prefs say. */
    fun quiere() = h.app.getSharedPreferences("guardia", Context.MODE_PRIVATE).getBoolean("quiere", true)

    /**
     * Writes into the app's files dir, where the service reads peajes.json, the routes and the
     * camera lists.
     */
    fun archivo(nombre: String, texto: String) = File(h.app.filesDir, nombre).writeText(texto)

    /** Northbound across the Hudson plaza at 22 m/s, one fix a second. */
    fun cruzar(lng: Double = -58.2) {
        // Eight fixes 0.0002° apart, from -34.8012 to -34.7998, pass the plaza latitude of -34.8
        // heading 0.
        for (k in 0..7) h.gps(-34.8012 + k * 0.0002, lng, 22f, 0f, 5f)
    }

    fun notificaciones() = h.mostrado().filter { it.startsWith("notificación") }

    companion object {
        /**
         * One plaza with asc mapped to the north tariff and desc to the south tariff. North has a
         * manual peak price and south has none; peak bands apply Monday to Friday.
         */
        const val PEAJES = """{"peajes": [{"nombre": "Hudson", "operador": "AUBASA", "lat": -34.8, "lng": -58.2,
            "pts": [[-34.8, -58.2]], "rumbos": [[0, 180]], "radio": 40,
            "sentidos": {"eje": 0, "asc": "norte", "desc": "sur"}}],
          "tarifas": {
            "norte": {"horario": "semana", "pico": {"telepase": 3500, "manual": 7000}, "nopico": {"telepase": 2800}},
            "sur": {"horario": "semana", "pico": {"telepase": 3300}, "nopico": {"telepase": 2600.5}}},
          "horarios": {"semana": {"dias": [1, 2, 3, 4, 5], "franjas": [[7, 10], [17, 20]]}}}"""

        /** Tuesday 15 December 2026 at this Argentine hour, in epoch ms. */
        fun martes(hora: Int) = ZonedDateTime.of(2026, 12, 15, hora, 0, 0, 0, ZoneOffset.ofHours(-3))
            .toInstant().toEpochMilli()

        /** TLS with the test's own self-signed key for 127.0.0.1. */
        val tls: SSLContext by lazy {
            // One PKCS12 file serves as both key store and trust store, so the client side trusts
            // the server's own certificate.
            val ks = KeyStore.getInstance("PKCS12")
            PruebaGuardia::class.java.getResourceAsStream("/prueba.p12").use { ks.load(it, "prueba".toCharArray()) }
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "prueba".toCharArray()) }
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
        }
    }
}

/** The test's own server on 127.0.0.1: records each request and answers 200 with [respuesta]. */
class Servidor(https: Boolean = false, var respuesta: String = "{}") : AutoCloseable {
    class Pedido(val ruta: String, val auth: String?, val cuerpo: String)

    /**
     * The server thread adds requests and the test thread polls them, in arrival order.
     */
    val pedidos = LinkedBlockingQueue<Pedido>()
    /**
     * Port 0 lets the system choose a free port, and url reads it back from the bound address.
     */
    private val srv = if (https) HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        .apply { httpsConfigurator = HttpsConfigurator(PruebaGuardia.tls) }
        else HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = (if (https) "https" else "http") + "://127.0.0.1:${srv.address.port}/"

    init {
        // A single context at "/" takes every path. The body is read in full before the reply.
        srv.createContext("/") { x ->
            pedidos.add(Pedido(x.requestURI.toString(), x.requestHeaders.getFirst("Authorization"),
                x.requestBody.readBytes().toString(Charsets.UTF_8)))
            // Each request gets status 200 with the bytes of respuesta and their exact length.
            val b = respuesta.toByteArray()
            x.sendResponseHeaders(200, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        srv.start()
    }

    /**
     * Waits up to 10 s for the next request, else fails the test.
     */
    fun siguiente(): Pedido = pedidos.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("sin pedido")

    /** The first sample of event [ev] in the batches that arrive. */
    fun muestra(ev: String): JSONObject {
        // Consumes batches until one holds the event, so any samples that come before it are
        // dropped, and it fails through siguiente once no batch arrives for 10 s.
        while (true) {
            val m = JSONObject(siguiente().cuerpo).getJSONArray("muestras")
            for (i in 0 until m.length()) if (m.getJSONObject(i).optString("ev") == ev) return m.getJSONObject(i)
        }
    }

    /**
     * Stops at once, with no grace delay for exchanges still open.
     */
    override fun close() = srv.stop(0)
}
