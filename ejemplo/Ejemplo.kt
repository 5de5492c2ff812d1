// The start: runs a script of host actions (README, "The example") against the real modules and
// service, and prints each line followed by what it caused.
package ar.sylenix.myway.ejemplo

import android.content.Intent
import ar.sylenix.myway.guardia.GuardiaService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so the Android classes and shadows that Anfitrion drives work on the
 * JVM, and the whole script plays as one test.
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test
    fun guion() {
        // The script path comes from the "guion" system property, else from the relative default,
        // and "archivo" lines find their source file next to the script.
        val guion = File(System.getProperty("guion") ?: "ejemplo/guion.txt")
        val h = Anfitrion()
        for (linea in guion.readLines().map { it.trim() }) {
            if (linea.isEmpty() || linea.startsWith("#")) continue
            println("> $linea")
            // The split stops at four parts so that the JSON argument array of a "js" line keeps
            // its spaces in p[3], as in "js GuardiaPeajes avisoJs [\"Hudson\", 1.5]".
            val p = linea.split(Regex("\\s+"), limit = 4)
            when (p[0]) {
                "js" -> {
                    // A "js" line with no array calls the function with no arguments.
                    val a = JSONArray(p.getOrElse(3) { "[]" })
                    // As JS passes them: numbers as Double; an object or array as its JSON text.
                    val args = (0 until a.length()).map { i ->
                        when (val v = a.get(i)) {
                            is Number -> v.toDouble()
                            is JSONObject, is JSONArray -> v.toString()
                            // JSON null becomes Kotlin null; strings and booleans pass as they
                            // are.
                            JSONObject.NULL -> null
                            else -> v
                        }
                    }
                    println("  = " + h.js(p[1], p[2], *args.toTypedArray()))
                }
                "archivo" -> h.archivo(p[1], guion.resolveSibling(p[2]))
                "gps" -> linea.split(Regex("\\s+")).drop(1).map { it.toDouble() }.let {
                    // The line is split again with no limit, because a fifth number, the optional
                    // accuracy, would otherwise stay joined in p[3].
                    h.gps(it[0], it[1], it[2].toFloat(), it[3].toFloat(), it.getOrNull(4)?.toFloat())
                }
                "esperar" -> h.pasar(p[1].toInt())
                "instalada" -> h.instalada(p[1])
                "fondo", "frente" -> h.primerPlano(p[0] == "frente")
                "superponer" -> h.superponer(p[1] == "si")
                "reinicio" -> h.reinicio()
                "intento" -> h.arrancar(Intent(h.app, GuardiaService::class.java).setAction(p[1]))
                else -> println("  ? línea desconocida")
            }
            // Each script line is followed by what it caused since the previous line.
            h.mostrado().forEach { println("  $it") }
        }
        // The service is stopped at the end, and the host waits for the threads it starts while
        // stopping.
        h.detener()
    }
}
