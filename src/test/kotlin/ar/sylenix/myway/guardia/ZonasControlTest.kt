/*
 * Tests ZonasControl.adelante, which finds the camera zone ahead of a position, heading and speed,
 * and ZonasControl.frase, which words it; each case moves the position around one camera.
 */
package ar.sylenix.myway.guardia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ZonasControlTest {
    /**
     * Puts one camera at a fixed point; the vararg gives the headings it applies to.
     */
    fun camara(vararg rumbos: Double) = listOf(CamaraZona("c1", -34.8, -58.2, "velocidad", 60, rumbos))

    @Test
    fun soloLaZonaDeAdelanteEnElCorredorYEnMiSentido() {
        // 0.002° of latitude south is about 222.6 m, and heading 0 faces the camera to the north.
        val z = ZonasControl.adelante(camara(0.0), -34.802, -58.2, 0.0, 15.0)!!
        assertEquals(222.6, z.metros, 0.5)
        assertEquals("Zona de control de velocidad en 200 metros, límite 60", ZonasControl.frase(z))
        assertNull(ZonasControl.adelante(camara(0.0), -34.798, -58.2, 0.0, 15.0)) // behind
        // 0.00044° of longitude is about 40 m at this latitude.
        assertNull(ZonasControl.adelante(camara(0.0), -34.802, -58.19956, 0.0, 15.0)) // 40 m aside
        assertNull(ZonasControl.adelante(camara(180.0), -34.802, -58.2, 0.0, 15.0)) // the other way
    }

    @Test
    fun laDistanciaDeAvisoCreceConLaVelocidad() {
        // 250 m south, at 111 320 m per degree of latitude.
        val a250m = -34.8 - 250 / 111_320.0
        assertEquals(250.0, ZonasControl.adelante(camara(0.0), a250m, -58.2, 0.0, 15.0)!!.metros, 0.5)
        // The same 250 m gives no zone at speed 10, though it does at 15.
        assertNull(ZonasControl.adelante(camara(0.0), a250m, -58.2, 0.0, 10.0))
        assertNull(ZonasControl.adelante(camara(0.0), -34.8005, -58.2, 0.0, 2.0))
    }
}
