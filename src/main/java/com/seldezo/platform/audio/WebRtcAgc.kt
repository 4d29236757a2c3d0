/*
 * Applies native automatic gain control to a stream of 16-bit samples and buffers whatever input
 * the native call has not yet consumed. The native instance is created lazily by processAudio and
 * destroyed by flush, after which the next processAudio creates a new one. The same one-element
 * gainState array is passed to every native gain call.
 */
package com.seldezo.platform.audio

import com.seldezo.core.AudioUtils
import kotlin.math.abs

class WebRtcAgc {
    private var handle = 0L
    private var pendingSamples = ShortArray(0)
    private val gainState = IntArray(1)

    private external fun applyGain(
            handle: Long,
            sampleRate: Int,
            samples: ShortArray,
            gainState: IntArray
    ): ShortArray?

    private external fun newAgc(sampleRate: Int, gainLevel: Int): Long

    private external fun destroyAgc(handle: Long)

    val sampleRate: Int
    private val gainLevel: Int

    constructor(sampleRate: Int, gainLevel: Int) {
        this.sampleRate = sampleRate
        this.gainLevel = gainLevel
    }

    fun processAudio(audio: ShortArray): ShortArray {
        if (handle == 0L) {
            // The native side gets the absolute gain level, so -3 and 3 configure the same way; if
            // newAgc returns 0, the input is returned unprocessed.
            handle = newAgc(sampleRate, abs(gainLevel))
        }
        var result: ShortArray? = null
        if (handle != 0L) {
            if (audio.isNotEmpty()) {
                pendingSamples = AudioUtils.concatShorts(pendingSamples, audio) ?: ShortArray(0)
                // The output length is taken as the number of samples consumed, and only the rest
                // stays pending; e.g. 250 pending and 160 returned leaves 90. A null result keeps
                // the whole buffer pending and yields an empty array.
                result = applyGain(handle, sampleRate, pendingSamples, gainState)
                if (result != null) {
                    pendingSamples = AudioUtils.copyShortRange(
                            pendingSamples,
                            result.size,
                            pendingSamples.size - result.size
                    ) ?: ShortArray(0)
                }
                return if (result == null) ShortArray(0) else result
            }
            return audio
        } else {
            return audio
        }
    }

    fun flush(): ShortArray {
        var result = ShortArray(0)
        if (handle == 0L) {
            return ShortArray(0)
        } else {
            while (true) {
                val pend = pendingSamples
                if (pend.isEmpty()) {
                    break
                }
                // A tail shorter than one block is padded with zeros, a block being 80 samples at
                // 8000 Hz and 160 otherwise; e.g. 30 pending at 8000 Hz gets 50 zeros.
                val min = if (sampleRate == 8000) 80 else 160
                if (min > pend.size) {
                    pendingSamples = AudioUtils.concatShorts(pend, ShortArray(min - pend.size)) ?: ShortArray(0)
                }
                val samples = applyGain(handle, sampleRate, pendingSamples, gainState)
                if (samples == null) {
                    // Stopping on a null or empty result ends the loop even when samples stay
                    // pending.
                    break
                }
                if (samples.isEmpty()) {
                    break
                }
                result = AudioUtils.concatShorts(result, samples) ?: ShortArray(0)
                pendingSamples = AudioUtils.copyShortRange(
                        pendingSamples,
                        samples.size,
                        pendingSamples.size - samples.size
                ) ?: ShortArray(0)
            }
            if (handle != 0L) {
                destroyAgc(handle)
                handle = 0L
            }
            return result
        }
    }
}
