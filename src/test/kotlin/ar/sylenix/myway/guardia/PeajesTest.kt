/*
 * Unit tests of Peajes on the plain JVM. They cover loading peajes.json into Datos, finding
 * crossings from consecutive samples held in an Estado, the per-plaza cooldown, the heading
 * filter, and pricing by direction, peak band, weekday and payment method.
 */
package ar.sylenix.myway.guardia

import ar.sylenix.myway.guardia.PruebaGuardia.Companion.PEAJES
import ar.sylenix.myway.guardia.PruebaGuardia.Companion.martes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PeajesTest {
    /**
     * The shared PEAJES fixture loads, and Hudson is its only plaza.
     */
    val d = Peajes.leerDatos(PEAJES)!!
    val hudson = d.peajes[0]
    val t0 = martes(12)

    /** Two fixes 4 s apart across the plaza: northbound when [norte], else southbound. */
    fun pasar(est: Peajes.Estado, t: Long, norte: Boolean = true, acc: Double? = null): List<Cruce> {
        // The two latitudes lie about 44 m on either side of the plaza's -34.8, so the pair of
        // fixes straddles it.
        val (a, b) = if (norte) -34.8004 to -34.7996 else -34.7996 to -34.8004
        Peajes.procesarMuestra(est, Muestra(t, a, -58.2, 5.0), d.peajes)
        return Peajes.procesarMuestra(est, Muestra(t + 4_000, b, -58.2, acc), d.peajes)
    }

    @Test
    fun datosQueNoCarganDanNull() {
        assertNull(Peajes.leerDatos("no es json"))
        // An empty plaza list, or a plaza missing radio or the asc direction, makes the whole load
        // return null.
        assertNull(Peajes.leerDatos("""{"peajes": []}"""))
        assertNull(Peajes.leerDatos(PEAJES.replace("\"radio\": 40,", "")))
        assertNull(Peajes.leerDatos(PEAJES.replace("\"asc\": \"norte\",", "")))
    }

    @Test
    fun muestraImprecisaSeIgnoraYHuecoLargoReArma() {
        val est = Peajes.Estado()
        // A second fix with accuracy 61 is ignored, so no crossing occurs and ultima stays at the
        // first fix.
        assertEquals(emptyList<Cruce>(), pasar(est, t0, acc = 61.0))
        assertEquals(-34.8004, est.ultima!!.lat, 0.0)
        Peajes.procesarMuestra(est, Muestra(t0, -34.8004, -58.2, 5.0), d.peajes)
        // A gap of 31 s yields no crossing, and the far sample becomes ultima, so detection starts
        // afresh from it.
        val lejos = Muestra(t0 + 31_000, -34.7996, -58.2, 5.0)
        assertEquals(emptyList<Cruce>(), Peajes.procesarMuestra(est, lejos, d.peajes))
        assertSame(lejos, est.ultima)
    }

    @Test
    fun enfriamientoDe180SegundosPorPlaza() {
        val est = Peajes.Estado()
        assertEquals(1, pasar(est, t0).size)
        // A southbound pass 60 s later falls inside the 180 s cooldown; at 184 s it counts again.
        assertEquals(0, pasar(est, t0 + 60_000, norte = false).size)
        assertEquals(1, pasar(est, t0 + 184_000, norte = false).size)
    }

    @Test
    fun rumboFueraDeLosDelPuntoNoCobra() {
        // Allowing only heading 0 makes a southbound pass yield no crossing.
        val soloNorte = Peajes.leerDatos(PEAJES.replace("[[0, 180]]", "[[0]]"))!!.peajes
        val est = Peajes.Estado()
        Peajes.procesarMuestra(est, Muestra(t0, -34.7996, -58.2, 5.0), soloNorte)
        assertEquals(emptyList<Cruce>(), Peajes.procesarMuestra(est, Muestra(t0 + 4_000, -34.8004, -58.2, 5.0), soloNorte))
    }

    @Test
    fun precioPorSentidoHoraPicoYManual() {
        assertEquals(0.0, pasar(Peajes.Estado(), t0).single().rumbo, 1.0)
        fun precio(rumbo: Double, ts: Long, telepase: Boolean = true) =
            Peajes.precioDe(d, hudson, rumbo, ts, telepase).importe
        assertEquals(2800L, precio(0.0, t0))
        // The southbound off-peak price 2600.5 comes back as 2601.
        assertEquals(2601L, precio(180.0, t0))
        // 8 h falls in the 7–10 band, so heading 10, still northbound, pays the peak 3500.
        assertEquals(3500L, precio(10.0, martes(8)))
        // Four days later is Saturday, outside dias 1..5, so the off-peak 2800 applies.
        assertEquals(2800L, precio(10.0, martes(8) + 4 * 86_400_000L)) // Saturday
        assertEquals(7000L, precio(0.0, martes(8), telepase = false))
        // Southbound peak has no manual price, so the Telepase 3300 is charged.
        assertEquals(3300L, precio(180.0, martes(19), telepase = false))
    }
}
