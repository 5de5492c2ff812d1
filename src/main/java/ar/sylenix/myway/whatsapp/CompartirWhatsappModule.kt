package ar.sylenix.myway.whatsapp

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Envía una imagen por WhatsApp (`com.whatsapp` o, si no está, la business),
 * con texto y destinatario opcionales.
 */
class CompartirWhatsappModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CompartirWhatsapp")

    // Devuelve "ok" | "sin_whatsapp" | "error". El jid es el número del
    // destinatario sin sufijo; si viene vacío no se manda.
    Function("enviarImagen") { uri: String, jid: String, texto: String ->
      val ctx = appContext.reactContext ?: return@Function "error"
      val imagen = Uri.parse(uri)

      // The regular app is tried first. Only ActivityNotFoundException moves on to the business
      // app.
      for (paquete in listOf("com.whatsapp", "com.whatsapp.w4b")) {
        val intento = Intent(Intent.ACTION_SEND).apply {
          type = "image/png"
          setPackage(paquete)
          putExtra(Intent.EXTRA_STREAM, imagen)
          if (texto.isNotBlank()) putExtra(Intent.EXTRA_TEXT, texto)
          // Destinatario directo, si se conoce.
          if (jid.isNotBlank()) putExtra("jid", "$jid@s.whatsapp.net")
          // The grant flag covers URIs in the clip data, which lets WhatsApp read the image.
          clipData = ClipData.newRawUri("ticket", imagen)
          // NEW_TASK is needed when the fallback starts the activity from a non-activity context.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Any other failure returns "error" at once, without trying the next package.
        return@Function try {
          val act = appContext.currentActivity
          if (act != null) act.startActivity(intento) else ctx.startActivity(intento)
          "ok"
        } catch (e: ActivityNotFoundException) {
          // Esta app no está instalada: probar la siguiente.
          continue
        } catch (e: Exception) {
          "error"
        }
      }
      "sin_whatsapp"
    }
  }
}
