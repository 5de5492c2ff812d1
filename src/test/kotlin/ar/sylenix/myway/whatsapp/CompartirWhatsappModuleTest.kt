/*
 * Calls CompartirWhatsapp.enviarImagen through the Anfitrion host under Robolectric, installing
 * apps step by step and checking the result and the started activity's target package.
 */
package ar.sylenix.myway.whatsapp

import ar.sylenix.myway.ejemplo.Anfitrion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompartirWhatsappModuleTest {
    val h = Anfitrion()

    /**
     * Passes an image URI, a phone number and an empty third argument.
     */
    fun enviar() = h.js("CompartirWhatsapp", "enviarImagen", "content://app/ticket.png", "5491100000000", "")

    @Test
    fun enviaPorWhatsappOLaBusinessOAvisaQueNoHay() {
        assertEquals("sin_whatsapp", enviar())
        h.instalada("com.whatsapp.w4b")
        assertEquals("ok", enviar())
        assertEquals("com.whatsapp.w4b", shadowOf(h.app).nextStartedActivity.`package`)
        // With both apps installed, plain WhatsApp is chosen over the Business app.
        h.instalada("com.whatsapp")
        assertEquals("ok", enviar())
        val i = shadowOf(h.app).nextStartedActivity
        assertEquals("com.whatsapp", i.`package`)
        // The jid is the phone number followed by @s.whatsapp.net.
        assertEquals("5491100000000@s.whatsapp.net", i.getStringExtra("jid"))
    }
}
