/*
 * Checks how Maniobras.desdePaso turns one route step, given as JSON, into the banner's action
 * text, street, icon type and exit number. It also checks which step kinds give null and show no
 * banner.
 */
package ar.sylenix.myway.guardia

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ManiobrasTest {
    /**
     * Returns [accion, calle, tipo, salida], or null when desdePaso gives none.
     */
    fun giro(paso: String) = Maniobras.desdePaso(JSONObject(paso))?.let { listOf(it.accion, it.calle, it.tipo, it.salida) }

    @Test
    fun pasosOcultos() {
        // depart, notification, a straight continue and a new name with no modifier all give null.
        // A new name or continue with a turning modifier does give a maneuver.
        assertNull(giro("""{"type": "depart"}"""))
        assertNull(giro("""{"type": "notification", "modifier": "left"}"""))
        assertNull(giro("""{"type": "continue", "modifier": "straight"}"""))
        assertNull(giro("""{"type": "new name"}"""))
        assertEquals(listOf("Seguí levemente a la izquierda", "", 16, 0), giro("""{"type": "new name", "modifier": "slight left"}"""))
        assertEquals(listOf("Hacé el retorno", "", 13, 0), giro("""{"type": "continue", "modifier": "uturn"}"""))
    }

    @Test
    fun rotondasRampasYBifurcaciones() {
        // A roundabout with exit 2 puts the exit in the text and in salida, and ref becomes the
        // street. A rotary with a null exit gets the plain entry text and salida 0.
        assertEquals(listOf("En la rotonda, tomá la 2ª salida", "Ruta 2", 26, 2), giro("""{"type": "roundabout", "exit": 2, "ref": "Ruta 2"}"""))
        assertEquals(listOf("Entrá a la rotonda", "", 26, 0), giro("""{"type": "rotary", "exit": null}"""))
        assertEquals(listOf("Tomá la salida a la derecha", "Salida 3 · Hacia Centro", 20, 0),
            giro("""{"type": "off ramp", "modifier": "right", "exits": "3", "destinations": "Centro", "name": "Au 1"}"""))
        assertEquals(listOf("Tomá el acceso", "Salida 4", 17, 0), giro("""{"type": "on ramp", "exits": "4"}"""))
        assertEquals(listOf("Tomá la bifurcación de la izquierda", "", 24, 0), giro("""{"type": "fork", "modifier": "slight left"}"""))
        // A straight fork gets its own text and icon, distinct from the left branch.
        assertEquals(listOf("Seguí en la bifurcación", "", 22, 0), giro("""{"type": "fork", "modifier": "straight"}"""))
    }
}
