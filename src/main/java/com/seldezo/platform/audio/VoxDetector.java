/*
 * Voice-operated transmit control. start() opens an encoder stream for a contact, hangs this
 * listener on a decoder made from it, and sets thresholds from config. onData cuts the incoming
 * samples into fixed frames and judges each one by the VAD and an energy score. While idle, it
 * gathers voiced frames; once voice has lasted past activationTime with enough peak level, it
 * pushes the gathered audio into the stream and asks the host to start a Vox transmission. While
 * vox is active, it asks the host to end the message once no voice has held for deactivationTime.
 * All fields are guarded by lock, and host calls run after it is released.
 */
package com.seldezo.platform.audio;

import android.os.SystemClock;

import app.audio.stream.AudioSource;
import app.roster.Contact;
import app.core.audio.AudioRouter;
import app.audio.events.SortableName;
import app.text.TextBuilders;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SeldezoClientHelper;
import com.seldezo.ui.Svc;

import java.util.Arrays;

public class VoxDetector implements AudioEventListener
{
	private short[] frameBuffer;
	private int frameSize;
	private int frameFill;
	/**
	 * Number of silent frames tolerated inside gathered voice before the gathered audio is
	 * dropped.
	 */
	private int maxSilentFrames;
	private int silentFrameCount;
	private Rnn energyMeter;
	private SortableName audioChannel;
	private Contact target;
	private AudioListenerRegistry voxProcessor;
	private AudioSource inputStream;
	private short[] voiceBuffer;
	private final ClientCore host;
	private final Object lock = new Object();
	/**
	 * Minimum decoder buffer size used as the level gate, both to open a transmission and to
	 * sustain one.
	 */
	private int activationLevel;
	private float threshold;
	private int activationTime;
	private int deactivationTime;
	private final WebRtcVad vad = new WebRtcVad();
	private boolean usingBluetooth;
	/**
	 * Time the current run of gathered voice began; 0 means nothing is gathered.
	 */
	private long lastVoiceTime = 0;
	/**
	 * Last time voice sustained a transmission; 0 makes the next non-voice frame end it at once.
	 */
	private long lastTransmitTime = 0;
	private int peakLevel = 0;
	
	public VoxDetector(ClientCore host) 
	{
		this.host = host;
	}

	private boolean isActive() 
	{
		return voxProcessor != null;
	}

	/**
	 * Shared by every lifecycle callback below: tear down, then notify the host with message 140.
	 */
	private void reset() 
	{
		stop();
		TextBuilders.postIntMessage(140, host);
	}
	
	@Override
	public void onStart() 
	{
		reset();
	}

	@Override
	public void onProgress(int value) {
	}

	@Override
	public void onReady() {
	}
	
	@Override
	public void onStop() 
	{
		reset();
	}
	
	@Override
	public void onError() 
	{
		reset();		
	}
	
	public void start(Contact contact, SortableName channel, ConfigStore config) 
	{
		synchronized(lock)
		{
			// Guards against a second start while a processor already exists.
			if (isActive())
				return;
			
			// Initialize processor
			SeldezoBaseApplication.getInstance();
			this.inputStream = SeldezoClientHelper.getClient().getTalkState().createEncoderFor(contact, !contact.isAvailable());
			// With no stream, nothing has been assigned yet, so the detector stays inactive.
			if(this.inputStream == null)
				return;
			this.voxProcessor = this.inputStream.createDecoder(null);
			audioChannel = channel;
			target = contact;
			
			this.voxProcessor.addListener(this);
			AudioRouter audioRouter = Analytics.getAudioRouter();
			// usingBluetooth records that routes were cleared, so stop() knows to restore them.
			if(this.voxProcessor.isActive() && audioRouter != null)
			{
				this.usingBluetooth = true;
				audioRouter.clearRoutes();
				audioRouter.runOnUi(null);
			}

			// Initialize frame buffer and noise gate
			frameSize = this.inputStream.getChannels() / 1000 * 30; // 30 ms of audio data
			frameBuffer = new short[frameSize];
			int frameLength = this.inputStream.getChannels();
			energyMeter = new Rnn(frameLength);
			// Initialize vox sensitivity
			int vs = config.getIntValue("voxSensitivity");
			// Setting 0 is the least sensitive (0.4 and 40) and 3 the most (0.05 and 5); any other
			// value uses 0.2 and 20.
			switch (vs) 
			{
				case 0 :
					threshold = 0.4f;
					activationLevel = 40;
					break;
				case 2 :
					threshold = 0.15f;
					activationLevel = 15;
					break;
				case 3 :
					threshold = 0.05f;
					activationLevel = 5;
					break;
				default : 
					threshold = 0.2f;
					activationLevel = 20;
					break;
			}
			
			activationTime = ImageUtils.clamp(config.getIntValue("voxActivationTime"), 30, 0x7FFFFFFF);
			deactivationTime = ImageUtils.clamp(config.getIntValue("voxDectivationTime"), 30, 0x7FFFFFFF);
			
			double tailPercent;
			switch (vs) 
			{
				case 0 :
					tailPercent = 0.90;
					break;
				case 2 :
					tailPercent = 0.60;
					break;
				case 3 :
					tailPercent = 0.50;
					break;
				default : 
					tailPercent = 0.75;
					break;
			}
			
			// With activationTime 300 and the default tail of 0.75, this gives 300/30 = 10 frames,
			// times 0.25, which is 2.
			maxSilentFrames = (int)(activationTime / 30 * (1 - tailPercent));
			
			vad.setAggressiveness(config.getIntValue("voxVoiceTailoring"));
			
			voxProcessor.configure(frameLength, inputStream.getDelay(), true, inputStream.isReady(), inputStream.isEnabled());
			
			voxProcessor.startCapture();
			
			LogKt.writeVerbose("(VOX) Started in " + ((audioRouter != null && audioRouter.getRoute() == AudioRouter.Route.BLUETOOTH) ? "bluetooth" : "standard") + " mode");
		}
	}
	
	@Override
	public void onData(short[] value)
	{
		// Results are copied out under the lock so that the host callbacks at the end run without
		// holding it.
		AudioSource voiceStream = null;
		SortableName voiceChannel = null;
		Contact voiceTarget = null;
		boolean startTransmit = false;
		boolean stopTransmit = false;
		short[] a = value;
		
		synchronized(lock)
		{
			if (!isActive())
				return;
			
			// While a phone call is on or another talk is busy, the partial frame and gathered
			// voice are dropped, so stale audio never opens a later transmission.
			if (Svc.isInCall()
				|| !host.getTalkState().isIdle())
			{
				Arrays.fill(frameBuffer, (short)0);
				frameFill = 0;
				lastVoiceTime = 0;
				peakLevel = 0;
				silentFrameCount = 0;
				voiceBuffer = null;
				return;				
			}
			
			// Samples may span frame boundaries; frameFill carries a partial frame over to the
			// next call.
			for (int ai = 0; ai < a.length; ai++) 
			{
				frameBuffer[frameFill] = a[ai];
				frameFill++;
				if (frameFill == frameSize) 
				{
					int frameType = vad.processFrame(frameBuffer, frameFill, inputStream.getChannels());
					boolean voiceActive = frameType > 0;
					float energyLevel = energyMeter.getVoiceActivity(frameBuffer);
					// A frame counts as voice only if the VAD flags it and the energy score beats
					// threshold.
					boolean voiceDetected = (voiceActive && (energyLevel > threshold));
					if (host.isVoxActive())
					{
						boolean noSustain = false;
						// Transmitting: each loud voiced frame pushes the sustain time forward,
						// and silence past deactivationTime ends the message.
						if (voiceDetected && (voxProcessor.getBufferSize() > activationLevel)) 
							lastTransmitTime = SystemClock.elapsedRealtime();
						else if (lastTransmitTime == 0)
							noSustain = true;
						else
							noSustain = SystemClock.elapsedRealtime() - lastTransmitTime > deactivationTime;
						if (noSustain)
							stopTransmit = true;
					}
					else
					{
						// Idle: silentFrameCount never resets on voice, so silent frames add up
						// across the whole gathering run.
						silentFrameCount += voiceDetected ? 0 : 1;
						if (!voiceDetected && (silentFrameCount > maxSilentFrames)) 
						{
							lastVoiceTime = 0;
							peakLevel = 0;
							silentFrameCount = 0;
							voiceBuffer = null;
						}
						else
						{
							// Frames within the silence allowance are still appended, so short
							// gaps stay in the transmitted audio.
							if (lastVoiceTime == 0)
								lastVoiceTime = SystemClock.elapsedRealtime();
							peakLevel = Math.max(peakLevel, voxProcessor.getBufferSize());
							if (voiceBuffer == null)
								voiceBuffer = new short[]{};
							voiceBuffer = AudioUtils.concatShorts(voiceBuffer, frameBuffer);
							if ((lastVoiceTime != 0) && ((SystemClock.elapsedRealtime() - lastVoiceTime) > activationTime) && (peakLevel >= activationLevel)) 
							{ 
								startTransmit = true;
								// The samples after this frame are appended too; with a.length
								// 1024 and ai 479, 544 samples follow.
								a = AudioUtils.copyShortRange(a, ai + 1, a.length - ai - 1);
								voiceBuffer = AudioUtils.concatShorts(voiceBuffer, a);
								inputStream.processSamples(voiceBuffer);
								voiceStream = inputStream;
								voiceChannel = audioChannel;
								voiceTarget = target;
								lastTransmitTime = SystemClock.elapsedRealtime();
							}
						}
					}
					Arrays.fill(frameBuffer, (short)0);
					frameFill = 0;
					// Stops framing the rest of this buffer once a start or stop has been decided.
					if (startTransmit || stopTransmit)
						break;
				}
			}
		}
		if (startTransmit) 
		{
			LogKt.writeVerbose("(VOX) Starting transmission");
			host.onContactSelected(ButtonSourceType.Vox, AppGlobals.getPttButtons().getState(), voiceChannel, voiceStream, voiceTarget, null, null);
		}
		else if (stopTransmit)
		{
			LogKt.writeVerbose("(VOX) Ending transmission");
			host.scheduleMessageEnd();
		}
	}
	
	public void stop() 
	{
		synchronized(lock) 
		{
			// Does nothing while vox is transmitting, so the lifecycle callbacks cannot tear down
			// an active send.
			if ((!isActive()) || host.isVoxActive())
				return;

			if (usingBluetooth)
			{
				AudioRouter audioRouter = Analytics.getAudioRouter();
				if(audioRouter != null)
				{
					this.usingBluetooth = false;
					audioRouter.runLater(null);
					audioRouter.notifyRouteChanged();
				}					
			}
			
			if(this.voxProcessor != null)
			{
				this.voxProcessor.stopCapture();
				this.voxProcessor = null;
				LogKt.writeVerbose("(VOX) Stopped");
			}
			
			inputStream = null;
			audioChannel = null;
			target = null;
			frameBuffer = null;
			frameSize = 0;
			frameFill = 0;
			lastVoiceTime = 0;
			lastTransmitTime = 0;
			peakLevel = 0;
			silentFrameCount = 0;
			maxSilentFrames = 0;
			voiceBuffer = null;
			// energyMeter is released last, after the processor has stopped capturing.
			energyMeter.release();
			energyMeter = null;
		}		
	}

	@Override
	public void onEnd() 
	{
	}
}
