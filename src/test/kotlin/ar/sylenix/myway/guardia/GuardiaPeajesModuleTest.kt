/*
 * Tests the GuardiaPeajes module functions as JS calls them through the host. peajes.json holds
 * one plaza, Hudson, and the clock is set to Tuesday noon. Each test starts the guard, drives GPS
 * fixes across the plaza and reads the recorded crossings back with leerCruces.
 */
package ar.sylenix.myway.guardia

import android.os.SystemClock
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardiaPeajesModuleTest : PruebaGuardia() {
    @Before
    fun datos() {
        archivo("peajes.json", PEAJES)
        // relojBase is set so that ahora() reads martes(12). Noon falls outside the peak bands
        // 7–10 and 17–20, so the northbound Telepase price is the off-peak 2800.
        h.relojBase = martes(12) - SystemClock.elapsedRealtime()
    }

    fun cruces() = JSONArray(js("leerCruces") as String)

    @Test
    fun iniciarArrancaElServicioYDetenerLoPara() {
        assertEquals(true, iniciar())
        assertEquals(true, js("activo"))
        assertNotNull(h.servicio)
        assertEquals(true, js("detener"))
        assertNull(h.servicio)
        assertEquals(false, js("activo"))
        // quiere defaults to true, so false shows that detener cleared the stored flag.
        assertFalse(quiere())
    }

    @Test
    fun cruzarLaPlazaDejaUnCruceConPrecioYNotifica() {
        iniciar()
        h.mostrado()
        // -58.199 lies about 90 m east of the plaza's -58.2, beyond its radio of 40, so no
        // crossing is recorded.
        cruzar(lng = -58.199) // a parallel road 90 m away
        assertEquals(0, cruces().length())
        assertEquals(emptyList<String>(), notificaciones())
        h.pasar(31)
        cruzar()
        val c = cruces()
        assertEquals(1, c.length())
        assertEquals("Hudson", c.getJSONObject(0).getString("nombre"))
        assertEquals(2800, c.getJSONObject(0).getInt("importe"))
        assertEquals(listOf("notificación: Peaje Hudson | $2800 · se anota en tus gastos"), notificaciones())
    }

    @Test
    fun avisoJsVuelveDuplicadoElCruceNativo() {
        iniciar()
        h.mostrado()
        // JS announces Hudson at the current time, so the native crossing a few seconds later
        // counts as a duplicate and is neither recorded nor notified.
        js("avisoJs", "Hudson", h.ahora().toDouble())
        cruzar()
        assertEquals(0, cruces().length())
        assertEquals(emptyList<String>(), notificaciones())
    }

    @Test
    fun hayCruceSoloParaLaPlazaCruzada() {
        iniciar()
        cruzar()
        val ts = h.ahora().toDouble()
        assertEquals(true, js("hayCruce", "Hudson", ts))
        assertEquals(false, js("hayCruce", "Otra", ts))
    }

    @Test
    fun marcarCrucesVaciaElBuzon() {
        iniciar()
        cruzar()
        val id = cruces().getJSONObject(0).getString("id")
        // marcarCruces takes the ids as JSON array text, and the marked crossing leaves the list.
        assertEquals(true, js("marcarCruces", "[\"$id\"]"))
        assertEquals(0, cruces().length())
    }
}
