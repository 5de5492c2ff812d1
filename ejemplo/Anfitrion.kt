// The host's part, played under Robolectric: Expo loads the two modules and calls their functions by
// name; Android starts and stops GuardiaService, delivers GPS fixes, lets time pass, and shows what
// the app posts. It holds no logic of the project's own.
package ar.sylenix.myway.ejemplo

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import ar.sylenix.myway.guardia.GuardiaPeajesModule
import ar.sylenix.myway.guardia.GuardiaService
import ar.sylenix.myway.guardia.ManiobraVista
import ar.sylenix.myway.whatsapp.CompartirWhatsappModule
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

class Anfitrion {
    val app = RuntimeEnvironment.getApplication()
    /** The modules as Expo loads them, by their JS names. */
    val modulos: Map<String, ModuleDefinition> = listOf(GuardiaPeajesModule(), CompartirWhatsappModule())
        .associate { m -> m.appContext.reactContext = app; m.definition().let { it.nombre to it } }
    var servicio: ServiceController<GuardiaService>? = null
    private var arranques = 0
    private var atendidos = 0
    /** Wall time of a fix is this plus the elapsed clock, so each step moves it on too. */
    var relojBase = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** The wall time that fixes and JS calls carry now. */
    fun ahora() = relojBase + SystemClock.elapsedRealtime()
    private val vistas = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private var dichos = 0
    private var conCartel = false

    init {
        // As a device does, startActivity fails when no installed app takes the intent.
        shadowOf(app).checkActivities(true)
    }

    /** Calls a module function as JS does, then does what Android does with the services it asked for. */
    fun js(modulo: String, funcion: String, vararg args: Any?): Any? {
        val r = modulos.getValue(modulo).llamar(funcion, *args)
        val sa = shadowOf(app)
        // The requests stay on record, so stopService answers as on a device.
        val pedidos = sa.allStartedServices
        pedidos.drop(atendidos).forEach { arrancar(it) }
        atendidos = pedidos.size
        while (sa.nextStoppedService != null) detener()
        ociosos()
        return r
    }

    /** Android hands the service a start command; a null intent is a sticky restart. */
    fun arrancar(intent: Intent?) {
        val s = servicio ?: Robolectric.buildService(GuardiaService::class.java).create().also { servicio = it }
        s.get().onStartCommand(intent, 0, ++arranques)
        if (shadowOf(s.get()).isStoppedBySelf) detener()
        ociosos()
    }

    fun detener() {
        val antes = Thread.getAllStackTraces().keys
        servicio?.destroy()
        // The samples that the service flushes as it stops go on a thread of its own.
        (Thread.getAllStackTraces().keys - antes).forEach { it.join(ESPERA_MS) }
        servicio = null
        ociosos()
    }

    /** The process ends and Android restarts the sticky service with a null intent. */
    fun reinicio() {
        detener()
        arrancar(null)
    }

    fun archivo(nombre: String, origen: File) = origen.copyTo(File(app.filesDir, nombre), overwrite = true)

    /** One second passes and the GPS delivers this fix. */
    fun gps(lat: Double, lng: Double, velocidad: Float, rumbo: Float, precision: Float? = null) {
        pasar(1)
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; speed = velocidad; bearing = rumbo
            if (precision != null) accuracy = precision
            time = ahora()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        ociosos()
    }

    /** Time passes second by second, so timed work runs when it is due. */
    fun pasar(segundos: Int) = repeat(segundos) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        ociosos()
    }

    fun primerPlano(si: Boolean) {
        val info = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = if (si) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                else ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    fun superponer(si: Boolean) = ShadowSettings.setCanDrawOverlays(si)

    /** An app of this package that takes image shares is installed. */
    fun instalada(paquete: String) {
        val pm = shadowOf(app.packageManager)
        val actividad = ComponentName(paquete, "$paquete.Compartir")
        pm.addActivityIfNotPresent(actividad)
        pm.addIntentFilterForActivity(actividad, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*")
        })
    }

    /**
     * Runs what is due on the main thread and on every live looper thread, and lets the service's
     * network calls finish, as they would within a device's second.
     */
    fun ociosos() {
        // A server that never answers holds a step up no longer than ESPERA_MS of real time.
        val hasta = System.currentTimeMillis() + ESPERA_MS
        // Three rounds, so work that one thread hands to another also runs: a reply that a network
        // thread posts to the service's looper, and a banner that the looper posts to the main thread.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            for (l in ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && l.thread.isAlive) try { shadowOf(l).idle() } catch (_: Exception) {}
            }
            // The speech engine answers its start.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
                if (vistas.add(tts)) shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
            }
            enVuelo(hasta)
        }
    }

    /** Waits, until [hasta] at most, for the service's executors to run what they were handed. */
    private fun enVuelo(hasta: Long) {
        val s = servicio?.get() ?: return
        for (campo in EJECUTORES) {
            val e = campo.get(s) as ExecutorService
            try { e.submit {}.get(hasta - System.currentTimeMillis(), TimeUnit.MILLISECONDS) } catch (_: Exception) {}
        }
    }

    /** What Android showed the user since the last call: notifications, speech, activities started. */
    fun mostrado(): List<String> {
        val out = ArrayList<String>()
        val nm = app.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(nm).allNotifications) if (vistas.add(n)) {
            out += "notificación: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
            val lista = shadowOf(tts).spokenTextList
            for (d in lista.drop(dichos)) out += "voz: $d"
            dichos = lista.size
        }
        val enPantalla = cartel()
        for (v in enPantalla) if (vistas.add(v)) out += "cartel: " + textos(v).joinToString(" | ")
        if (conCartel && enPantalla.isEmpty()) out += "cartel: oculto"
        conCartel = enPantalla.isNotEmpty()
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            out += "actividad: ${i.`package`} ${i.type} ${i.extras?.keySet()?.associateWith { i.extras?.get(it) }}"
        }
        return out
    }

    /** The overlay views on screen. */
    fun cartel(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** The banner's icon code and texts, in order. */
    fun textos(v: View): List<String> = when (v) {
        is ManiobraVista -> listOf("icono ${v.tipo}")
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /** The most real time the host waits for the service's network calls at each step. */
        const val ESPERA_MS = 3000L

        /** The service's executors for its HTTP calls. */
        private val EJECUTORES = listOf("envios", "posts")
            .map { GuardiaService::class.java.getDeclaredField(it).apply { isAccessible = true } }
    }
}
