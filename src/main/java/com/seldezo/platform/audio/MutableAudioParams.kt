/*
 * Settable AudioParams starting at stereo, 8000 Hz, 60 ms frames and holdMillis -1.
 */
package com.seldezo.platform.audio

class MutableAudioParams : AudioParams {
    override var channelCount = 2

    override var holdMillis = -1

    override var frameMillis = 60

    override var sampleRate = 8000
}
