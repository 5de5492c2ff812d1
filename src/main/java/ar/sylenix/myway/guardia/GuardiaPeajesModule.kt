/*
 * Exposes the "GuardiaPeajes" Expo module, which lets JavaScript start and stop GuardiaService and
 * read or set fields on the shared GuardiaEstado object. The crossing mailbox is a JSON-lines file
 * in the app's filesDir, and each access holds GuardiaEstado.lockCruces. JavaScript reads pending
 * crossings with leerCruces, then acknowledges them by id with marcarCruces, which rewrites the
 * file without those lines.
 */
package ar.sylenix.myway.guardia

import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * API JS ↔ guardia nativa. CERO lógica de detección: solo estado, avisos del
 * JS y el buzón de cruces.
 */
class GuardiaPeajesModule : Module() {
  /**
   * Holds one JSON object per line; both mailbox functions resolve it against filesDir.
   */
  private val archivoCruces = "guardia-cruces.jsonl"
  private fun getCtx(): Context? = appContext.reactContext?.applicationContext

  override fun definition() = ModuleDefinition {
    Name("GuardiaPeajes")

    Function("iniciar") { cfg: String ->
      val ctx = getCtx() ?: return@Function false
      try {
        val intent = Intent(ctx, GuardiaService::class.java).putExtra("cfg", cfg)
        // From API 26 (O) on, a background start needs startForegroundService, and the service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
        else ctx.startService(intent)
        true
      } catch (e: Exception) { false }
    }

    Function("detener") {
      val ctx = getCtx() ?: return@Function false
      try {
        // Desarmar primero
        ctx.getSharedPreferences("guardia", Context.MODE_PRIVATE)
          .edit().putBoolean("quiere", false).apply()
        // The function returns stopService's result, which is true only if a running service was
        // stopped.
        ctx.stopService(Intent(ctx, GuardiaService::class.java))
      } catch (e: Exception) { false }
    }

    Function("activo") { GuardiaEstado.activo }
    Function("latido") { GuardiaEstado.ultimoJs = System.currentTimeMillis(); true }
    Function("avisoJs") { id: String, ts: Double ->
      GuardiaEstado.avisosJs[id] = ts.toLong(); true
    }
    Function("hayCruce") { id: String, ts: Double ->
      GuardiaEstado.hayCruceNativo(id, ts.toLong())
    }

    // Buzón: solo devuelve los cruces NO duplicados (los `dup` se omiten).
    Function("leerCruces") {
      val ctx = getCtx() ?: return@Function "[]"
      val out = org.json.JSONArray()
      synchronized(GuardiaEstado.lockCruces) {
        val f = java.io.File(ctx.filesDir, archivoCruces)
        // Malformed lines are skipped silently here, and dup lines stay in the file.
        if (f.exists()) f.readLines().forEach {
          try {
            val o = org.json.JSONObject(it)
            if (!o.optBoolean("dup", false)) out.put(o)
          } catch (_: Exception) {}
        }
      }
      out.toString()
    }

    // ACK del JS: borra del buzón los ids recibidos; las líneas ilegibles también se descartan.
    Function("marcarCruces") { idsJson: String ->
      val ctx = getCtx() ?: return@Function false
      try {
        val ids = HashSet<String>()
        val arr = org.json.JSONArray(idsJson)
        for (i in 0 until arr.length()) ids.add(arr.getString(i))
        synchronized(GuardiaEstado.lockCruces) {
          val f = java.io.File(ctx.filesDir, archivoCruces)
          if (f.exists()) {
            val rest = f.readLines().filter {
              // Example: ids ["a"] with lines a, b and garbage keeps only b.
              try { !ids.contains(org.json.JSONObject(it).optString("id")) } catch (_: Exception) { false }
            }
            // The trailing newline lets later appends start on a fresh line, and an empty result
            // leaves a zero-length file.
            f.writeText(if (rest.isEmpty()) "" else rest.joinToString("\n") + "\n")
          }
        }
        true
      } catch (e: Exception) { false }
    }

    Function("opciones") { voz: Boolean, camaras: Boolean ->
      GuardiaEstado.voz = voz; GuardiaEstado.camaras = camaras; true
    }
    Function("ocultarCartel") { Cartel.ocultar(); true }
    // Token de sesión que manda el JS
    Function("actualizarToken") { t: String ->
      GuardiaEstado.token = t; true
    }
  }
}
