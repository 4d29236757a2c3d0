/*
 * Sets health flag 1024 through RollingLimiter when a contact message plays at low music-stream
 * volume. Each playback either records a rolling event or clears the flag directly. The volume
 * threshold is computed once at construction and then reused for every playback.
 */
package app.callback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.functions.Functions
import android.media.AudioManager
import android.os.Build
import app.health.monitor.BitFlagModifier
import chat.messages.ContactMessage
import com.seldezo.core.Session
import io.reactivex.rxjava3.disposables.Disposable

class AudioVolumeLimiter(
	private val audioManager: AudioManager,
	messagePlayback: Observable<ContactMessage>,
	powerManager: Session
) : RollingLimiter(powerManager, 1, 10800000L, BitFlagModifier(1024L, false)
) {
	/*
	    see RollingLimiter for details on blocking mechanism

	    playback while the music stream volume is below lowVolumeThreshold counts as an event.
	    the threshold lies 3/5 of the stream's volume range below its maximum.
	 */

	private val lowVolumeThreshold : Int
	private val playbackSubscription: Disposable

	init {
		playbackSubscription = messagePlayback.subscribe(object : io.reactivex.rxjava3.functions.Consumer<Any> {
			override fun accept(message: Any) {
				// isLowVolume is true when the volume is at or above the threshold, so such
				// playback clears the flag at once. Only quieter playback is recorded, and with
				// maxEvents of 1 a single one sets the flag.
				if(isLowVolume(this@AudioVolumeLimiter)) onAllowed() else recordEvent()
			}
		}, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION)

		val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
		val volumeRange = maxVolume-(if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0)
		// Integer arithmetic multiplies before dividing. With max 15 and min 0 the range is 15,
		// 15*3/5 is 9 and the threshold is 6. Before Android P the minimum is taken as 0.
		lowVolumeThreshold = maxVolume - (volumeRange * 3/5)
	}

	override fun onAllowed() {
		subject.onNext(BitFlagModifier(1024L, false))
	}

	override fun onBlocked() {
		subject.onNext(BitFlagModifier(1024L, true))
	}

	override fun stop() {
		super.stop()
		playbackSubscription.dispose()
	}

	companion object {
		private fun isLowVolume(limiter : AudioVolumeLimiter) : Boolean = limiter.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >= limiter.lowVolumeThreshold
	}
}
