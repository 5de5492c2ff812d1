/*
 * Draws a turn icon for an integer maneuver code as a thick outlined path. forma() maps the code
 * to a shape name and a rotation, and onDraw scales a 512×512 design square to the view, rotates
 * and mirrors it about its center, then strokes the path. Codes it does not list get an upright
 * arrow.
 */
package ar.sylenix.myway.guardia

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

internal class ManiobraVista(c: Context, val tipo: Int) : View(c) {
    /**
     * The paint is reused on every draw. Its 48-unit width is in design units, so it scales with
     * the icon, to 48/512 of the drawn side.
     */
    private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#03182c"); style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; strokeWidth = 48f
    }

    // (forma, rotación) por código de maniobra
    private fun forma() = when (tipo) {
        // Angles are clockwise degrees from an arrow pointing up, so 90 points right and -90
        // points left.
        9 -> "arrow" to 45f; 10 -> "arrow" to 90f; 11 -> "arrow" to 135f        // der.
        14 -> "arrow" to -135f; 15 -> "arrow" to -90f; 16 -> "arrow" to -45f     // izq.
        18, 20 -> "arrow" to 45f; 19, 21 -> "arrow" to -45f                      // acceso/salida
        23 -> "arrow" to 30f; 24 -> "arrow" to -30f                              // bifurcación
        // Code 12 reuses the same U-turn outline, which onDraw mirrors left to right.
        13 -> "undo" to 0f; 12 -> "undo_r" to 0f                                 // retorno
        25, 37, 38 -> "merge" to 0f                                              // confluencia
        26, 27 -> "sync" to 0f                                                   // rotonda
        4, 5, 6 -> "flag" to 0f
        28, 29 -> "boat" to 0f
        else -> "arrow" to 0f
    }

    /**
     * The design square is anchored at the top-left. For a 128×96 view, s = 96/512 = 0.1875, so
     * the icon fills a 96×96 square at the left edge.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val (forma, rot) = forma()
        val s = min(width, height) / 512f
        // Scaling comes first, so the rotation pivot (256, 256) is given in design units and is
        // always the icon's center. The save is paired with the restore after drawing, so these
        // transforms do not leak into later drawing on the canvas.
        canvas.save(); canvas.scale(s, s); canvas.rotate(rot, 256f, 256f)
        // Mirroring about the center keeps the icon in place while turning the left U-turn into a
        // right one.
        if (forma == "undo_r") canvas.scale(-1f, 1f, 256f, 256f)
        val p = Path()
        when (forma) {
            "arrow" -> {
                // The stem starts at y=120, just below the apex at y=100, so the round cap tucks
                // under the head.
                p.moveTo(112f, 244f); p.lineTo(256f, 100f); p.lineTo(400f, 244f)          // cabeza
                p.moveTo(256f, 120f); p.lineTo(256f, 412f)                                 // tallo
            }
            "undo", "undo_r" -> {
                p.moveTo(240f, 424f); p.lineTo(240f, 328f)
                p.cubicTo(356.4f, 328f, 399.39f, 361.76f, 448f, 424f)
                p.cubicTo(448f, 304.77f, 408.43f, 184f, 240f, 184f)
                // close() joins back to (240, 424), so the whole U-turn arrow is one outline.
                p.lineTo(240f, 88f); p.lineTo(64f, 256f); p.close()
            }
            "merge" -> {                                                                   // confluencia
                p.moveTo(160f, 448f); p.cubicTo(160f, 352f, 256f, 320f, 256f, 240f)
                p.moveTo(352f, 448f); p.cubicTo(352f, 352f, 256f, 320f, 256f, 240f)
                p.lineTo(256f, 72f); p.moveTo(176f, 152f); p.lineTo(256f, 72f); p.lineTo(336f, 152f)
            }
            "sync" -> {                                                                    // rotonda
                // The 290° arc starts at -60°, which is up-right of center, leaving a gap at the
                // top right for the arrowhead.
                p.addArc(RectF(112f, 112f, 400f, 400f), -60f, 290f)
                p.moveTo(400f, 96f); p.lineTo(400f, 176f); p.lineTo(320f, 176f)
            }
            "flag" -> {                                                                    // destino
                p.moveTo(80f, 464f); p.lineTo(80f, 64f)
                // The notch at (352, 176) gives the pennant its swallow-tail.
                p.moveTo(80f, 80f); p.lineTo(416f, 80f); p.lineTo(352f, 176f)
                p.lineTo(416f, 272f); p.lineTo(80f, 272f)
            }
            "boat" -> {                                                                    // barco
                // The hull is a closed trapezoid, and the mast and sail are separate subpaths.
                p.moveTo(64f, 304f); p.lineTo(448f, 304f); p.lineTo(384f, 432f); p.lineTo(128f, 432f); p.close()
                p.moveTo(256f, 304f); p.lineTo(256f, 80f); p.lineTo(384f, 256f); p.lineTo(256f, 256f)
            }
        }
        canvas.drawPath(p, trazo); canvas.restore()
    }
}
