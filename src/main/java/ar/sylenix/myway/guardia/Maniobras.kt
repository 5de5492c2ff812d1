/*
 * Turns one route-step JSON object into a Giro holding Spanish instruction text, a street label,
 * an icon code and an exit number. desdePaso drops steps that should not be shown, then calls
 * accion, calle and tipo on the same fields. Each of these branches on type first and then on
 * modifier. The object holds no state.
 */
package ar.sylenix.myway.guardia

import org.json.JSONObject

object Maniobras {

    /** Maniobra mapeada: texto visible, calle, código de flecha y número de salida. */
    class Giro(val accion: String, val calle: String, val tipo: Int, val salida: Int)

    /** Convierte un paso de ruta en un Giro; null si no se muestra. */
    fun desdePaso(s: JSONObject): Giro? {
        /**
         * optString returns "" for a missing key, so absent fields fall through to the else
         * branches.
         */
        val type = s.optString("type")
        val mod = s.optString("modifier")
        // la partida y las notificaciones no se muestran
        if (type == "depart" || type == "notification") return null
        // un cambio de nombre o continuación sin giro no se muestra
        if ((type == "new name" || type == "continue") && (mod.isEmpty() || mod == "straight")) return null
        /**
         * A missing or null exit becomes 0, which accion treats as "no exit number".
         */
        val salida = if (s.has("exit") && !s.isNull("exit")) s.optInt("exit", 0) else 0
        val final = s.optBoolean("final", false)
        return Giro(accion(type, mod, salida, final), calle(s, type), tipo(type, mod, final), salida)
    }

    /**
     * Returns "" for "straight", "uturn" or any unknown modifier, and callers treat "" as having
     * no side.
     */
    private fun lado(m: String): String = when (m) {
        "left" -> "a la izquierda"; "right" -> "a la derecha"
        "slight left" -> "levemente a la izquierda"; "slight right" -> "levemente a la derecha"
        "sharp left" -> "cerrado a la izquierda"; "sharp right" -> "cerrado a la derecha"
        else -> ""
    }

    private fun accion(type: String, mod: String, salida: Int, final: Boolean): String {
        val lado = lado(mod)
        // For example, a roundabout with salida 2 gives "En la rotonda, tomá la 2ª salida".
        when (type) {
            "roundabout", "rotary", "roundabout turn" ->
                return if (salida > 0) "En la rotonda, tomá la ${salida}ª salida" else "Entrá a la rotonda"
            "off ramp" -> return if (lado.isNotEmpty()) "Tomá la salida $lado" else "Tomá la salida"
            "on ramp" -> return if (lado.isNotEmpty()) "Tomá el acceso $lado" else "Tomá el acceso"
            "fork" -> return when {
                // contains() also matches "slight left" and "sharp left".
                mod.contains("left") -> "Tomá la bifurcación de la izquierda"
                mod.contains("right") -> "Tomá la bifurcación de la derecha"
                else -> "Seguí en la bifurcación"
            }
            "merge" -> return "Incorporate"
            "arrive" -> return if (final) "Llegás a destino" else "Llegás a la parada"
            // A U-turn goes on to the rule below, as its icon does.
            "continue", "new name" -> if (mod != "uturn") return if (mod.isNotEmpty() && mod != "straight") "Seguí $lado" else "Seguí derecho"
        }
        // This is reached by plain turns, by unknown types, and by continue/new-name U-turns. For
        // example, type "turn" with "right" gives "Girá a la derecha".
        return when {
            mod == "uturn" -> "Hacé el retorno"
            mod == "straight" -> "Seguí derecho"
            lado.isNotEmpty() -> "Girá $lado"
            else -> "Seguí"
        }
    }

    private fun calle(s: JSONObject, type: String): String {
        if (type == "arrive") return ""
        // Destinations win over name, and name wins over ref.
        val base = when {
            s.optString("destinations").isNotEmpty() -> "Hacia " + s.optString("destinations")
            s.optString("name").isNotEmpty() -> s.optString("name")
            s.optString("ref").isNotEmpty() -> s.optString("ref")
            else -> ""
        }
        val exits = s.optString("exits")
        // With exits "12" and name "Av. X" the label is "Salida 12 · Av. X". With no base it is
        // just "Salida 12", and with neither it is "".
        val pref = if (exits.isNotEmpty()) "Salida $exits · " else ""
        return if (base.isNotEmpty()) pref + base else pref.removeSuffix(" · ")
    }

    /**
     * Codes 17, 22 and 8 are not listed in ManiobraVista.forma, so they are drawn as its default
     * upright arrow. Roundabouts always get 26, whatever the exit.
     */
    private fun tipo(type: String, mod: String, final: Boolean): Int = when (type) {
        "roundabout", "rotary", "roundabout turn" -> 26
        "off ramp" -> when { mod.contains("right") -> 20; mod.contains("left") -> 21; else -> 17 }
        "on ramp" -> when { mod.contains("right") -> 18; mod.contains("left") -> 19; else -> 17 }
        "fork" -> when { mod.contains("right") -> 23; mod.contains("left") -> 24; else -> 22 }
        "merge" -> 25
        "arrive" -> if (final) 4 else 5
        else -> when (mod) {
            "right" -> 10; "left" -> 15; "slight right" -> 9; "slight left" -> 16
            "sharp right" -> 11; "sharp left" -> 14; "uturn" -> 13; else -> 8
        }
    }
}
