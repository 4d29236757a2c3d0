/*
 * Builds encoders and decoders for codec ids 2 and 4, which getStreamName calls "amr" and "opus".
 * openStream takes its format from caller-supplied AudioParams, while getStream reads the
 * ConfigProvider and uses the profile for fallbacks. getChannel builds a decoder and may seek its
 * engine to a configured playback offset. Every other id yields null.
 */
package com.seldezo.platform.audio;

import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ConfigProvider;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.platform.App;

import app.audio.stream.AudioSource;
import app.audio.stream.AudioStream;
import app.audio.stream.AudioStreamManager;
import app.device.EmulatorDetector;
import app.core.audio.AudioRouter;

public class CodecFactory implements AudioStreamManager {
    /**
     * Source of every value read when no AudioParams are given, and of the decoder playback
     * offset.
     */
    private final ConfigProvider settings;

    public CodecFactory(ConfigProvider settings) {
        this.settings = settings;
    }

    @Override
    public AudioSource openStream(int codecId, AudioParams params) {
        // Profile 0 is passed because a non-null params makes buildEncoder skip all profile-based
        // fallbacks.
        return buildEncoder(codecId, 0, params);
    }

    @Override
    public AudioSource getStream(int codecId, int profile) {
        return buildEncoder(codecId, profile, null);
    }

    @Override
    public String getStreamName(int codecId) {
        // Only ids 2 and 4 have names; 3 and every other id give null.
        switch (codecId) {
            case 2:
                return "amr";
            case 3:
            default:
                return null;
            case 4:
                return "opus";
        }
    }

    @Override
    public AudioStream getChannel(int codecId) {
        AudioSourceBase source = null;
        // Id 2 builds an AMR decoder and 4 an Opus decoder; any other id leaves source null and is
        // returned as is.
        if (codecId != 2) {
            if (codecId == 4) {
                source = new DecoderOpus();
            }
        } else {
            source = new DecoderAmr();
        }
        if (source != null) {
            int seek;
            if (this.settings.getPlaybackOffsetEnabled().getValue().booleanValue()) {
                // When enabled, the offset setting is clamped to 0..100 and then applied; e.g. 150
                // becomes 100 and -5 becomes 0, while a disabled setting gives -1 and no seek.
                seek = Math.min(100, Math.max(0, this.settings.getPlaybackOffset().getValue().intValue()));
            } else {
                seek = -1;
            }
            if (seek >= 0) {
                source.engine.seek(seek);
            }
        }
        return source;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getFirstId() {
        return 6;
    }

    @Override
    public int getLastId() {
        return 2;
    }

    /**
     * Returns null for ids other than 2 and 4. With params, the encoder's values come from params;
     * otherwise they come from settings. Either way, the encoder gets the roster's connection
     * state, the active flag, and App's logger and runtime config.
     */
    public AudioSource buildEncoder(int codecId, int profile, AudioParams params) {
        AbstractRecorder recorder = null;
        switch (codecId) {
            case 2:
                if (params != null) {
                    recorder = new EncoderAmr(params);
                } else {
                    recorder = new EncoderAmr();
                    // Frames per packet are clamped to 1..10, so a setting of 0 becomes 1 and 15
                    // becomes 10.
                    recorder.setFramesPerPacket(Math.min(10, Math.max(1, this.settings.getAMRFramesPerPacket().getValue().intValue())));
                    recorder.frameCount = this.settings.getAMRBitrate().getValue().intValue();
                }
                MessageEnvironment roster = App.getRoster();
                // Recording is true only when a roster exists and reports a connection.
                recorder.recording = roster != null && roster.isConnected();
                recorder.active = this.settings.getEncoderActive().getValue().booleanValue();
                break;
            case 4:
                EncoderOpus recorder2 = new EncoderOpus();
                recorder = recorder2;
                if (params != null) {
                    recorder2.setFramesPerPacket(params.getChannelCount());
                    recorder.frameCount = params.getHoldMillis();
                    recorder2.setFrameDuration(params.getFrameMillis());
                    recorder2.setSampleRate(params.getSampleRate());
                } else {
                    int framesPerPacket = this.settings.getOpusFramesPerPacket().getValue().intValue();
                    if (framesPerPacket <= 0) {
                        // A non-positive setting falls back to one frame for profiles 40, 80 and
                        // 100 and to two frames for any other profile.
                        framesPerPacket = (profile == 40 || profile == 80 || profile == 100) ? 1 : 2;
                    }
                    // Clamped to 1..20, e.g. 30 becomes 20.
                    int framesPerPacket2 = Math.min(20, Math.max(1, framesPerPacket));
                    // This frame size caps frames per packet below: with 20 ms frames the cap is
                    // 120 / 20 = 6, so a setting of 10 is cut to 6, and with 60 ms frames it is 2.
                    int frameDuration = this.settings.getOpusFrameSize().getValue().intValue();
                    if (framesPerPacket2 < 1) {
                        framesPerPacket2 = 1;
                    }
                    // A packet holds at most 120 ms of audio
                    recorder2.setFramesPerPacket(Math.min(120 / frameDuration, framesPerPacket2));
                    // The same frame size setting is then applied as the encoder's frame duration.
                    int frameDuration2 = this.settings.getOpusFrameSize().getValue().intValue();
                    recorder2.setFrameDuration(frameDuration2);
                    // Narrowband, meaning 8000 Hz, is forced on an emulator or by the setting;
                    // otherwise it applies only on a Bluetooth route when high-quality Bluetooth
                    // recording is off.
                    boolean useNarrowband = EmulatorDetector.isEmulator() || this.settings.getOpusForceNarrowband().getValue().booleanValue();
                    if (!useNarrowband) {
                        useNarrowband = false;
                        AudioRouter audioRouter = Analytics.getAudioRouter();
                        AudioRouter.Route currentRoute = audioRouter != null ? audioRouter.getRoute() : null;
                        if (currentRoute == AudioRouter.Route.BLUETOOTH) {
                            useNarrowband = !this.settings.getRecordHighQualityBluetooth().getValue().booleanValue();
                        }
                    }
                    int configuredSampleRate = useNarrowband ? 8000 : this.settings.getOpusSampleRate().getValue().intValue();
                    if (configuredSampleRate <= 0) {
                        // A non-positive rate falls back by profile: 20, 40 and 80 give 16000, 100
                        // gives 24000 and any other profile 8000.
                        if (profile != 20 && profile != 40 && profile != 80) {
                            configuredSampleRate = profile != 100 ? 8000 : 24000;
                        }
                        else {
                            configuredSampleRate = 16000;
                        }
                    }
                    // Clamped to 8000..48000, e.g. 96000 becomes 48000 and 4000 becomes 8000.
                    int sr = Math.min(48000, Math.max(8000, configuredSampleRate));
                    recorder2.setSampleRate(sr);
                    // The Opus bitrate setting is stored in frameCount.
                    recorder.frameCount = this.settings.getOpusBitrate().getValue().intValue();
                }
                MessageEnvironment roster2 = App.getRoster();
                recorder.recording = roster2 != null && roster2.isConnected();
                recorder.active = this.settings.getEncoderActive().getValue().booleanValue();
                break;
        }
        if (recorder != null) {
            // Applied to any encoder built above, whichever branch built it.
            recorder.logger = App.getCoreSettings();
            recorder.config = App.getCoreRuntime();
        }
        return recorder;
    }
}
