/*
 * Wraps a native sample-rate converter whose integer handle is created in the constructor. convert
 * sends only non-empty arrays to native processing and returns null or empty input unchanged, and
 * close releases the handle and sets it to 0.
 */
package com.seldezo.platform.audio

class AudioConverter(inRate: Int, outRate: Int) {

    private external fun process(hPtr: Int, inSamples: ShortArray): ShortArray

    private external fun newInstance(inRate: Int, outRate: Int): Int

    private external fun deleteInstance(hPtr: Int): Int

    private var hPtr: Int = 0

    init {
        hPtr = newInstance(inRate, outRate)
    }

    fun close() {
        deleteInstance(hPtr)
        hPtr = 0
    }

    fun convert(samples: ShortArray?): ShortArray? {
        if (samples?.isEmpty() == false) {
            return process(hPtr, samples)
        }
        return samples
    }
}
