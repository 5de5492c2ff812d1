/*
 * Tests GuardiaService end to end through the host: camera warnings, the turn banner, rerouting,
 * position posts, sample batches, sticky restarts and the GPS restart. GPS fixes arrive one second
 * apart. A local Servidor records what the service sends over the network, so the tests can read
 * requests and samples in arrival order.
 */
package ar.sylenix.myway.guardia

import android.content.Intent
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardiaServiceTest : PruebaGuardia() {
    /**
     * A single speed camera, c1, at -34.8, -58.2 with limit 60, watched only for heading 0, which
     * is north.
     */
    val camaras = """{"camaras": [{"id": "c1", "lat": -34.8, "lng": -58.2, "tipo": "velocidad", "limite": 60, "rumbos": [0]}]}"""

    /** Northbound toward camera c1 at 15 m/s, from 220 m to 130 m before it. */
    fun haciaLaCamara() {
        // Five seconds pass first. Then five fixes come one second apart, each 0.0002° of latitude
        // (about 22 m) further north, from -34.8020 (about 222 m before the camera) to -34.8012
        // (about 133 m before it).
        h.pasar(5)
        for (k in 0..4) h.gps(-34.8020 + k * 0.0002, -58.2, 15f, 0f, 5f)
    }

    @Test
    fun zonaDeControlSeDiceYNotificaUnaVezYNuncaSiFueReportada() {
        archivo("camaras.json", camaras)
        iniciar(camaras = true)
        // The process is set to foreground-service importance, as when the app sits in the
        // background.
        h.primerPlano(false)
        h.mostrado()
        haciaLaCamara()
        // The first approach gives one notification with the distance as "220 m" and one spoken
        // warning with "200 metros".
        assertEquals(
            listOf("notificación: Zona de control de velocidad | en 220 m · límite 60",
                "voz: Zona de control de velocidad en 200 metros, límite 60"),
            h.mostrado(),
        )
        // A second approach right after gives nothing, so each camera is warned once.
        haciaLaCamara()
        assertEquals(emptyList<String>(), h.mostrado())
        // Once c1 appears in camaras-reportadas.json, it is not warned again, even after 300 s.
        archivo("camaras-reportadas.json", """["c1"]""")
        h.pasar(300)
        haciaLaCamara()
        assertEquals(emptyList<String>(), h.mostrado())
    }

    @Test
    fun opcionesCallaLaVozYApagaLasZonas() {
        archivo("camaras.json", camaras)
        iniciar(camaras = true)
        h.primerPlano(false)
        // opciones(false, true): the zone warning still notifies but is not spoken, as the next
        // assertion shows. opciones(true, false) then turns zone warnings off entirely.
        js("opciones", false, true)
        h.mostrado()
        haciaLaCamara()
        assertEquals(listOf("notificación: Zona de control de velocidad | en 220 m · límite 60"), h.mostrado())
        js("opciones", true, false)
        h.pasar(300)
        haciaLaCamara()
        assertEquals(emptyList<String>(), h.mostrado())
    }

    /**
     * The route runs north along -58.2 to -34.8 and then east. It has one turn at its vertex,
     * index 1, with icon type 10.
     */
    val ruta = """{"linea": [[-34.81, -58.2], [-34.8, -58.2], [-34.8, -58.19]],
        "giros": [{"lat": -34.8, "lng": -58.2, "accion": "Girá a la derecha", "calle": "Av. Prueba", "i": 1, "tipo": 10}]"""

    @Test
    fun cartelDelGiroPorEtapasYOcultarCartelLoSaca() {
        // The route JSON is left unclosed so that one test can append a "recalculo" key; the
        // others close it with "}".
        archivo("ruta-giros.json", "$ruta}")
        iniciar()
        h.primerPlano(false)
        h.superponer(true)
        // A fix 0.0025° (about 278 m) south of the turn shows the banner's icon, distance, action
        // and street, in that order.
        h.gps(-34.8025, -58.2, 14f, 0f, 5f)
        assertEquals(listOf("icono 10", "270 m", "Girá a la derecha", "Av. Prueba"), h.textos(h.cartel().single()))
        // At about 44 m the distance reads "40 m", and single() shows that the banner was
        // replaced, not added.
        h.gps(-34.8004, -58.2, 14f, 0f, 5f)
        assertEquals("40 m", h.textos(h.cartel().single())[1])
        js("ocultarCartel")
        assertEquals(emptyList<Any>(), h.cartel())
    }

    @Test
    fun sinPermisoElCartelNoSeMuestra() {
        Servidor().use { s ->
            archivo("ruta-giros.json", "$ruta}")
            iniciar(url = s.url)
            // Reads past the start-up sample so that the search for cartel_giro begins after it.
            s.muestra("arranque")
            h.primerPlano(false)
            h.superponer(false)
            h.gps(-34.8025, -58.2, 14f, 0f, 5f)
            // The banner callback's result reaches the server as field "r" of a cartel_giro
            // sample.
            assertEquals("sin_permiso", s.muestra("cartel_giro").getString("r"))
            assertEquals(emptyList<Any>(), h.cartel())
        }
    }

    @Test
    fun fueraDeRutaPideOtraYLaSigue() {
        // Trusting the test's own certificate lets the service reach the local HTTPS server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        Servidor(https = true, """{"coords": [[-34.8, -58.21], [-34.79, -58.21], [-34.79, -58.22]],
            "steps": [{"type": "depart", "idx": 0}, {"type": "turn", "modifier": "left", "name": "Calle Nueva", "idx": 1}]}""").use { s ->
            archivo("ruta-giros.json", "$ruta, \"recalculo\": {\"url\": \"${s.url}ruta\"}}")
            iniciar()
            js("actualizarToken", "nuevo")
            h.primerPlano(false)
            h.superponer(true)
            // Four fixes along -58.21, about 0.01° (roughly 900 m) west of the route. The reroute
            // request carries the last fix, -34.7994, and heading 0.
            for (k in 0..3) h.gps(-34.8 + k * 0.0002, -58.21, 14f, 0f, 5f)
            val p = s.siguiente()
            assertEquals("/ruta?lat=-34.7994&lng=-58.21&heading=0", p.ruta)
            // The token set by actualizarToken replaces "tk" from the config.
            assertEquals("Bearer nuevo", p.auth)
            h.gps(-34.7924, -58.21, 14f, 0f, 5f)
            val t = h.textos(h.cartel().single())
            // The distance text, t[1], is skipped. The banner now shows the new route's left turn
            // onto Calle Nueva.
            assertEquals(listOf("icono 15", "Girá a la izquierda", "Calle Nueva"), listOf(t[0]) + t.drop(2))
        }
    }

    @Test
    fun posicionAlServidorConElTokenCadaTresSegundos() {
        Servidor().use { s ->
            iniciar(locUrl = s.url)
            h.pasar(3)
            h.gps(-34.8, -58.2, 14f, 90f)
            val p = s.siguiente()
            val o = JSONObject(p.cuerpo)
            assertEquals(-34.8, o.getDouble("lat"), 0.0)
            assertEquals(-58.2, o.getDouble("lng"), 0.0)
            assertEquals(90.0, o.getDouble("bearing"), 0.0)
            assertTrue(o.has("ts"))
            assertEquals("Bearer tk", p.auth)
            js("actualizarToken", "nuevo")
            h.gps(-34.8, -58.2, 14f, 90f)
            h.gps(-34.8, -58.2, 14f, 90f)
            // After a post, the next two fixes (1 s and 2 s later) send nothing, and the third fix
            // posts with the new token.
            assertNull(s.pedidos.poll(300, TimeUnit.MILLISECONDS))
            h.gps(-34.8, -58.2, 14f, 90f)
            assertEquals("Bearer nuevo", s.siguiente().auth)
        }
    }

    @Test
    fun muestrasDelArranqueDelLatidoYAlDetener() {
        Servidor().use { s ->
            iniciar(url = s.url)
            // The first batch, sent at start, carries the session and label from iniciar and the
            // "arranque" event.
            val lote = JSONObject(s.siguiente().cuerpo)
            assertEquals("prueba", lote.getString("sesion"))
            assertEquals("auto", lote.getString("etiqueta"))
            assertTrue(lote.getJSONArray("muestras").toString().contains("\"ev\":\"arranque\""))
            js("latido")
            h.pasar(16)
            js("detener")
            // The batch flushed on stop ends with a plain sample, with no ev field, whose ms_js
            // lies between 0 and 5000 after the latido call and 16 s of waiting.
            val m = JSONObject(s.siguiente().cuerpo).getJSONArray("muestras")
            val ultima = m.getJSONObject(m.length() - 1)
            assertFalse(ultima.has("ev"))
            assertTrue(ultima.getLong("ms_js") in 0..5000)
        }
    }

    @Test
    fun reinicioStickyYAccionDetener() {
        iniciar()
        // A sticky restart with a null intent keeps the guard active.
        h.reinicio()
        assertEquals(true, js("activo"))
        // ACCION_DETENER clears both the stored flag and activo, and a later sticky restart leaves
        // no service running.
        h.arrancar(Intent(h.app, GuardiaService::class.java).setAction(GuardiaService.ACCION_DETENER))
        assertFalse(quiere())
        assertEquals(false, js("activo"))
        h.reinicio()
        assertNull(h.servicio)
        assertEquals(false, js("activo"))
    }

    @Test
    fun sinPosicionPor25SegundosPideElGpsDeNuevo() {
        Servidor().use { s ->
            iniciar(url = s.url)
            s.muestra("arranque")
            h.pasar(31)
            // After 31 s with no fix, the service reports reinicio_gps with ms_sin_pos above 25
            // 000.
            assertTrue(s.muestra("reinicio_gps").getDouble("ms_sin_pos") > 25_000)
        }
    }
}
