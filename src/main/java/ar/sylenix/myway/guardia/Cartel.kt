/*
 * Shows one turn banner as an overlay window at the top of the screen, and takes it down again.
 * mostrarGiro posts to the main thread, checks the overlay permission and removes any earlier
 * banner. It then builds a row with the icon, an optional exit number and the texts, adds the row
 * through the WindowManager, schedules its own removal and reports the outcome to the callback. wm
 * and vista hold the one banner on screen. The timeout and ocultarGiro both go through quitar,
 * which cancels the pending timeout and removes the view once.
 */
package ar.sylenix.myway.guardia

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The turn banner: one overlay at the top of the screen, over other apps, built in code.
 * Callers may be on any thread; the views are only touched on the main thread.
 */
object Cartel {
    /**
     * Handler on the main looper: all view work, the callback and the auto-hide timer run here, so
     * wm and vista are only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var wm: WindowManager? = null
    private var vista: View? = null
    /**
     * A single Runnable instance, so removeCallbacks in quitar can cancel the timeout of the
     * earlier banner.
     */
    private val ocultarYa = Runnable { quitar() }

    /** Shows or replaces the banner for [segundos] s; [callback] gets "ok", "sin_permiso" or the failure. */
    fun mostrarGiro(
        ctx: Context, distancia: String, accion: String, calle: String,
        tipo: Int, salida: Int, segundos: Int, callback: (String) -> Unit,
    ) {
        val app = ctx.applicationContext
        main.post {
            val r = try {
                // The permission check applies only from M on. When the permission is missing,
                // nothing is added and the callback gets "sin_permiso".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(app)) {
                    "sin_permiso"
                } else {
                    // The old banner and its timer go first, so a new call replaces the banner
                    // instead of stacking a second one, and the old timeout cannot hide the new
                    // banner early.
                    quitar()
                    val fila = LinearLayout(app).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setBackgroundColor(Color.WHITE)
                        setPadding(24, 24, 24, 24)
                        addView(ManiobraVista(app, tipo), LinearLayout.LayoutParams(120, 120))
                        // The exit number shows only when salida is positive: 2 shows "2", and 0
                        // shows nothing.
                        if (salida > 0) addView(texto(app, "$salida", 22f))
                        addView(LinearLayout(app).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(24, 0, 0, 0)
                            addView(texto(app, distancia, 24f))
                            addView(texto(app, accion, 18f))
                            if (calle.isNotEmpty()) addView(texto(app, calle, 16f))
                        })
                    }
                    // From O on, overlays over other apps use TYPE_APPLICATION_OVERLAY; older
                    // versions use TYPE_PHONE.
                    val tipoVentana = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
                    // The window is full width and as tall as its content, pinned to the top.
                    // FLAG_NOT_FOCUSABLE keeps key focus with the app below.
                    val lp = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        tipoVentana, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
                    ).apply { gravity = Gravity.TOP }
                    val w = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    // If addView throws, the catch sends the exception text to the callback, and
                    // wm and vista keep their earlier values.
                    w.addView(fila, lp)
                    wm = w
                    vista = fila
                    // The banner hides itself after segundos seconds, so 8 gives 8000 ms.
                    main.postDelayed(ocultarYa, segundos * 1000L)
                    "ok"
                }
            } catch (e: Exception) { e.toString() }
            // The callback runs on the main thread with "ok", "sin_permiso" or the exception's
            // toString.
            callback(r)
        }
    }

    /** Removes the turn banner if it shows. */
    fun ocultarGiro() { main.post { quitar() } }

    /** Removes whatever Cartel shows: the turn banner is all it shows. */
    fun ocultar() = ocultarGiro()

    /**
     * Runs only on the main thread. It cancels the timeout even when no banner shows, and it
     * clears vista before removeView, so a failed removal still counts as hidden.
     */
    private fun quitar() {
        main.removeCallbacks(ocultarYa)
        val v = vista ?: return
        vista = null
        try { wm?.removeView(v) } catch (_: Exception) {}
    }

    private fun texto(ctx: Context, s: String, sp: Float) = TextView(ctx).apply {
        text = s
        textSize = sp
        setTextColor(Color.parseColor("#03182c"))
    }
}
