/*
 * Builds a short click sound once and plays it in the background on each call. The click is 16-bit
 * mono audio at 44.1 kHz, and the same samples are reused by every sonar call. Each call builds,
 * fills, plays and releases its own static AudioTrack, so calls can overlap.
 */
package ar.sylenix.myway.guardia

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * El "tic" de cobro, generado en el celu.
 * Dos capas: cuatro parciales que decaen rápido + un golpe breve de ruido al inicio.
 */
object Tic {
    private const val HZ = 44100

    /**
     * Built lazily on first access. 0.140 s at HZ gives 6174 samples, about 140 ms of sound.
     */
    private val muestras: ShortArray by lazy {
        val parciales = doubleArrayOf(2650.0, 4180.0, 6230.0, 8900.0)
        val colas = doubleArrayOf(1.0, 0.6, 0.35, 0.18)
        val tauSeg = doubleArrayOf(0.030, 0.020, 0.012, 0.007)
        // The fixed seed makes the noise burst, and so the click, identical on every run.
        val semilla = Random(7)
        val cant = (HZ * 0.140).toInt()
        // Peaks can reach about (2.13 + 0.5) × 0.42 ≈ 1.1 of full scale, so the result is clamped.
        ShortArray(cant) { i ->
            val t = i.toDouble() / HZ
            var s = 0.0
            for (k in parciales.indices) {
                s += colas[k] * exp(-t / tauSeg[k]) * sin(2 * PI * parciales[k] * t)
            }
            val golpe = exp(-t / 0.0015) * 0.5 * (semilla.nextDouble() * 2 - 1)
            // Fades in over 22 samples, about 0.5 ms.
            val env = if (i < 22) i.toDouble() / 22 else 1.0   // rampa de entrada
            ((s + golpe) * env * 0.42 * Short.MAX_VALUE).coerceIn(-32767.0, 32767.0).toInt().toShort()
        }
    }

    /** Dispara el tic fuera del hilo de UI. */
    fun sonar() {
        Thread {
                var track: AudioTrack? = null
                try {
                    track = AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setSampleRate(HZ)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build()
                        )
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(muestras.size * 2)
                        .build()
                    // In MODE_STATIC the whole buffer must be written before play. The buffer size
                    // above is in bytes, so it is twice the sample count.
                    track.write(muestras, 0, muestras.size)
                    track.play()
                    // 260 ms is longer than the 140 ms click, so release waits until playback
                    // finishes.
                    Thread.sleep(260)  // espera a que suene antes de liberar
                } catch (_: Exception) {
                } finally {
                    // Runs even if build or play throws. track stays null if the builder failed.
                    try { track?.release() } catch (_: Exception) {}
                }
            }
            .start()
    }
}
