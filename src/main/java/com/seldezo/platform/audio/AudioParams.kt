/*
 * Describes an audio format; DefaultAudioParams leaves the other values to subclasses but reports
 * frameMillis as -1.
 */
package com.seldezo.platform.audio

interface AudioParams {
    val channelCount: Int
    val sampleRate: Int
    val frameMillis: Int
    val holdMillis: Int

    abstract class DefaultAudioParams : AudioParams {
        override val frameMillis: Int
            get() {
                return -1
            }
    }
}
