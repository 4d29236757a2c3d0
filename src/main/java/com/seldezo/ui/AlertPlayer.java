/*
 * Plays alert sounds, vibrations, spoken contact names and notification events for the ActionSink
 * interface. Most play methods pick a pair of settings entries (an on/off flag and a sound file)
 * and pass them to playAlertIfAllowed. That method checks call, ringer and talk state, vibrates
 * according to the alert type, then tries a cached downloaded file, the configured asset and the
 * default asset in turn. Each source is streamed by playAudioSource, which blocks the caller until
 * its gate is signalled or the player stops; playAlertFile moves that work onto a background task.
 * Separate RateLimiter instances throttle bursts per alert kind, and one lock guards the playing
 * flag and the text-to-speech state.
 */
package com.seldezo.ui;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import app.core.audio.AudioRouter;
import contact.ChannelUser;
import contact.Contact;
import app.audio.events.SortableName;
import settings.SettingEntry;
import app.device.Gate;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.MessageManager;
import com.seldezo.core.ActionSink;
import com.seldezo.core.AlertSettings;
import com.seldezo.core.StateListener;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.FileLock;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TaskScheduler;
import com.seldezo.platform.audio.AudioFrameSource;
import com.seldezo.platform.audio.AudioPlayback;
import com.seldezo.platform.audio.AudioFile;
import com.seldezo.platform.audio.AudioSource;
import com.seldezo.platform.audio.DirectAudioPlayer;
import com.seldezo.platform.audio.WaveFileImpl;
import com.seldezo.platform.audio.WearableAudioPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AlertPlayer implements ActionSink {
   /**
    * True only while playAudioSource has a configured player running; written through setPlaying
    * and read by isPlaying, both under lock.
    */
   private boolean playing;
   /**
    * Created lazily by the first playMessage that has a name to speak, and set back to null if the
    * engine reports an initialization error.
    */
   private TextToSpeech tts;
   /**
    * Set only by the engine's init callback on success; until then playMessage leaves the text in
    * pendingSpeech instead of calling speak.
    */
   private boolean ttsReady;
   /**
    * Text waiting to be spoken, cleared once speak is called; a newer playMessage overwrites it,
    * so only the latest name survives while the engine initializes.
    */
   private String pendingSpeech;
   /**
    * Each limiter keeps its own window, so one alert kind hitting its limit does not block
    * another; rapidRateLimiter is shared by playRapidAlert and playRapidAlertNoDelay, so both draw
    * on one allowance.
    */
   private final RateLimiter alertRateLimiter = new RateLimiter();
   private final RateLimiter autoAlertRateLimiter = new RateLimiter();
   private final RateLimiter secondaryRateLimiter = new RateLimiter();
   private final RateLimiter shortRateLimiter = new RateLimiter();
   private final RateLimiter messageRateLimiter = new RateLimiter();
   private final RateLimiter dispatchRateLimiter = new RateLimiter();
   private final RateLimiter rapidRateLimiter = new RateLimiter();
   /**
    * Guards playing, tts, ttsReady and pendingSpeech, which are touched from the playing thread,
    * callers and the text-to-speech init callback.
    */
   private final Object lock = new Object();
   private final ConfigStore settings;
   /**
    * Receives the notify* calls, each forwarded only when the incoming-notification setting is on.
    */
   private final NotificationToaster events;
   /**
    * Held weakly, so the player does not keep the listener alive; when present it gets onStart and
    * onStop alongside the per-call listener.
    */
   private final WeakReference<StateListener> callbackRef;

   public AlertPlayer(ConfigStore settings, NotificationToaster events, StateListener listener) {
      this.settings = settings;
      this.events = events;
      this.callbackRef = new WeakReference<>(listener);
   }

   /**
    * Returns true only when there is no call, the ringer is on, no interruption filter is set, the
    * talk state is idle and, if checkOutgoing is set, no outgoing message is pending. With no
    * client, the talk-state checks pass.
    */
   private static boolean canPlayAlert(boolean checkOutgoing) {
      ClientCore client = AppGlobals.getClient();
      MessageManager talkState;
      if(client != null) {
         talkState = client.getTalkState();
      } else {
         talkState = null;
      }

      return !Svc.isInCall() && DeviceInfo.isRingerOn() && !DeviceInfo.isInterruptionFilterSet() && (talkState == null || talkState.isIdle())
            && (talkState == null || !checkOutgoing || talkState.getOutgoingMessage() == null);
   }

   /**
    * Builds the files-dir path alert-<name>[-suffix].wav, or returns null when the files dir path
    * is empty. For example, dir /data/files, a lower-case name ring and suffix new give
    * /data/files/alert-ring-new.wav; a null or empty suffix gives /data/files/alert-ring.wav.
    */
   private static String buildAlertFilePath(String name, String suffix) {
      String path = SeldezoBaseApplication.getInstance().getFilesDir().getPath();
      if(ImageUtils.isEmpty(path)) {
         return null;
      }

      // The separator is added only when missing, so /data/files and /data/files/ both yield
      // exactly one between dir and file name.
      String separator = File.separator;
      String base = (!path.endsWith(separator) ? path + separator : path) + "alert-" + ImageUtils.toLowerUs(name);
      return (!ImageUtils.isEmpty(suffix) ? base + "-" + suffix : base) + ".wav";
   }

   /**
    * Streams one source to a player and returns true only if the player accepted the format. It
    * blocks until the gate is signalled or the player stops being ready. The source is always
    * closed, playing reset and onStop delivered in the finally block, even when configure failed
    * and onStart never ran. A null gate is replaced by a private one, so only the player itself
    * can end that playback.
    */
   private boolean playAudioSource(Gate gate, final AudioFile source, int bufferSize, boolean manageAudio, StateListener listener) {
      StateListener finalListener = null;
      boolean played;
      try {
         if(gate == null) {
            gate = new Gate();
         }

         // Bytes per 200 ms chunk
         final int chunkSize = source.getChannelCount() * source.getSampleRate() * 200 / 1000;
         // For example, 2 channels at 16000 Hz give 2*16000*200/1000 = 6400, the amount each read
         // below asks the source for.
         final Gate stopGate = gate;
         // Adapts the file to the player: reads pull chunkSize units from the source, and both
         // flushBuffers and stopBuffering signal the gate, which ends the wait loop further down.
         AudioFrameSource frameSource = new AudioFrameSource() {
            @Override
            public byte[] takeBytes() {
               return source.readBytes(chunkSize);
            }

            @Override
            public void flushBuffers() {
               stopGate.setAndSignal();
            }

            @Override
            public void stopBuffering() {
               stopGate.setAndSignal();
            }

            @Override
            public short[] takeSamples() {
               return source.readPcm(chunkSize);
            }

            @Override
            public void clearBuffers() {
            }
         };
         AudioRouter router = Analytics.getAudioRouter();
         SortableName device;
         // A current router item selects the wearable player for that device; otherwise audio goes
         // through the direct player.
         if(router != null) {
            device = router.getCurrentItem();
         } else {
            device = null;
         }

         AudioPlayback playback;
         if(device == null) {
            playback = new DirectAudioPlayer(frameSource);
         } else {
            playback = new WearableAudioPlayer(frameSource, device);
            // Focus and route handling are skipped for wearable output, so the router calls
            // guarded by manageAudio below never run in that case.
            manageAudio = false;
         }

         // A negative size leaves the player's own default buffer size in place.
         if(bufferSize >= 0) {
            playback.setBufferSize(bufferSize);
         }

         if(manageAudio && router != null) {
            // Wait up to five seconds for the router to signal that the audio route is ready
            Runnable routeReady = new Runnable() {
               @Override
               public void run() {
                  // Notifies on the runnable itself, the same monitor the calling thread waits on
                  // below.
                  synchronized(this) {
                     try {
                        notifyAll();
                     } catch (Throwable ignored) {
                     }
                  }
               }
            };
            // The monitor is taken before posting, so the runnable cannot notify until wait
            // releases it and the signal cannot be missed; wait returns after 5000 ms at most, and
            // interruptions are swallowed.
            synchronized(routeReady) {
               router.runOnUi(routeReady);
               try {
                  routeReady.wait(5000L);
               } catch (Throwable ignored) {
               }
            }
         }

         // If the player rejects the channel count, rate or sample size, nothing plays and played
         // is false, but reset and the finally cleanup still run.
         if(playback.configure(source.getChannelCount(), source.getSampleRate(), source.getSampleSize(), 200, true)) {
            played = true;
            // The flag is set before the callbacks, so isPlaying already reports true inside
            // onStart.
            this.setPlaying(true);
            WeakReference<StateListener> ref = this.callbackRef;
            StateListener callback;
            if(ref != null) {
               callback = ref.get();
            } else {
               callback = null;
            }

            if(callback != null) {
               callback.onStart();
            }

            if(listener != null) {
               listener.onStart();
            }

            if(manageAudio && router != null) {
               router.acquireFocus();
            }

            playback.start();

            // Polls every 200 ms; the loop ends on a gate signal (from a caller or from the player
            // via flush or stop) or when the player is no longer ready.
            while(!gate.isSignaled() && playback.isReady()) {
               gate.waitFor(200L);
            }

            playback.stop();
            if(manageAudio && router != null) {
               router.closeRoute();
            }
         } else {
            played = false;
         }

         // Runs whether or not playback started.
         playback.reset();
         if(manageAudio && router != null) {
            router.runLater(null);
         }
      } finally {
         source.close();
         this.setPlaying(false);
         WeakReference<StateListener> ref = this.callbackRef;
         if(ref != null) {
            finalListener = ref.get();
         }

         if(finalListener != null) {
            finalListener.onStop();
         }

         if(listener != null) {
            listener.onStop();
         }
      }

      return played;
   }

   /**
    * Returns true only when a sound actually played. A null enabled counts as on. A disabled entry
    * without forceVibrate returns false with no vibration. With enabled false and forceVibrate
    * true, the device vibrates and the method still returns false, because the sound branch needs
    * enabled on.
    */
   private boolean playAlertIfAllowed(Gate gate, SettingEntry<Boolean> enabled, SettingEntry<String> file, boolean forceVibrate, boolean manageAudio, ActionSink.AlertType alertType, boolean checkOutgoing, StateListener listener) {
      if(enabled != null && !enabled.getValue().booleanValue() && !forceVibrate) {
         return false;
      }

      boolean blocked = !canPlayAlert(checkOutgoing);
      // Vibrate instead of (or together with) the sound when the sound can't be played
      if(forceVibrate || blocked && (enabled == null || enabled.getValue().booleanValue())) {
         // Ordinals map 1 to tick, 2 to error and 3 to alert, and anything else does not vibrate;
         // the mapping depends on AlertType's declaration order, so reordering that enum changes
         // which vibration plays.
         switch(alertType.ordinal()) {
         case 1:
            VibratorHelper.vibrateTick();
            break;
         case 2:
            VibratorHelper.vibrateError();
            break;
         case 3:
            VibratorHelper.vibrateAlert();
            break;
         default:
         }
      }

      if(!blocked && (enabled == null || enabled.getValue().booleanValue())) {
         // A local entry plays only the default asset, skipping the cache and the user's chosen
         // value.
         if(enabled != null && enabled.isLocal()) {
            return this.playWaveFile(this.settings, gate, file.getDefaultValue(), -1, manageAudio, listener);
         }

         // The fallback order is the cached downloaded file, then the asset named by the current
         // value, then the default asset; the first one that plays ends the chain.
         boolean played = this.playCachedAlert(this.settings, gate, file, -1, manageAudio, listener);
         if(!played) {
            played = this.playWaveFile(this.settings, gate, file.getValue(), -1, manageAudio, listener);
            if(!played) {
               played = this.playWaveFile(this.settings, gate, file.getDefaultValue(), -1, manageAudio, listener);
            }
         }

         return played;
      }

      return false;
   }

   /**
    * A negative bufferSize means the configured size, and a configured negative size plays
    * nothing. It returns false when the asset cannot be opened.
    */
   private boolean playWaveFile(ConfigStore config, Gate gate, String asset, int bufferSize, boolean manageAudio, StateListener listener) {
      int size = bufferSize < 0 ? config.getAudioBufferSize().getValue().intValue() : bufferSize;
      if(size >= 0) {
         WaveFileImpl wave = new WaveFileImpl();
         if(wave.openAsset(SeldezoBaseApplication.getInstance(), asset)) {
            return this.playAudioSource(gate, wave, size, manageAudio, listener);
         }
      }

      return false;
   }

   /**
    * Only synced entries have a cache. A non-empty server value is used directly as the file path.
    * Otherwise the current file is alert-<name>.wav, and a waiting alert-<name>-new.wav may first
    * be promoted over it.
    */
   private boolean playCachedAlert(ConfigStore config, Gate gate, SettingEntry<String> entry, int bufferSize, boolean manageAudio, StateListener listener) {
      String path = null;
      if(entry != null && entry.isSynced()) {
         String serverValue = entry.getServerValue();
         if(!ImageUtils.isEmpty(serverValue)) {
            path = serverValue;
         } else {
            String newPath = buildAlertFilePath(entry.getName(), "new");
            String currentPath = buildAlertFilePath(entry.getName(), null);
            if(newPath != null && currentPath != null) {
               // A freshly downloaded file replaces the current one once nobody holds it
               FileLock fileLock = new FileLock(newPath, 0);
               // If the rename fails after the delete, path stays null and the method returns
               // false, so the caller falls back to the assets.
               if(fileLock.isOpen()) {
                  fileLock.close();
                  FileLock.deleteFile(currentPath);
                  if((new File(newPath)).renameTo(new File(currentPath))) {
                     path = currentPath;
                  }
               } else {
                  // When the lock on the new file is not open, the current file is played as it
                  // is.
                  path = currentPath;
               }
            }
         }
      }

      if(ImageUtils.isEmpty(path)) {
         return false;
      }

      // Unlike playWaveFile, a bufferSize of 0 also falls back to the configured size, and only a
      // size of exactly 0 skips playback. For example, a configured -1 gives size -1, which is not
      // 0, so it plays, and playAudioSource then keeps the player's default buffer.
      int size = bufferSize < 1 ? config.getAudioBufferSize().getValue().intValue() : bufferSize;
      if(size != 0) {
         WaveFileImpl wave = new WaveFileImpl();
         if(wave.openFile(path)) {
            return this.playAudioSource(gate, wave, size, manageAudio, listener);
         }
      }

      return false;
   }

   /**
    * Taken under lock so isPlaying on another thread sees the latest value.
    */
   private void setPlaying(boolean playing) {
      synchronized(this.lock) {
         this.playing = playing;
      }
   }

   @Override
   public boolean playRapidAlert(Gate gate) {
      // Forced vibration follows the incoming-chat vibrate setting; the audio route is not
      // managed, and outgoing messages block the sound.
      return this.rapidRateLimiter.tryAcquire() && this.playAlertIfAllowed(null, this.settings.getIncomingAlertMessage(), this.settings.getFileCallAlert(), this.settings.getIncomingChatMessageVibrate().getValue(), false, ActionSink.AlertType.RAPID, true, null);
   }

   @Override
   public boolean playBeepAlert(Gate gate) {
      // The tick happens before any check, so it fires even when the sound is disabled or blocked.
      VibratorHelper.vibrateTick();
      return this.playAlertIfAllowed(null, this.settings.getAudioPttUp(), this.settings.getFilePttUp(), false, true, ActionSink.AlertType.NONE, true, null);
   }

   @Override
   public boolean playAlertWithCallback(Gate gate, StateListener listener) {
      // The caller's gate is passed through, so the caller can cut the sound short; the listener
      // receives onStart and onStop, and a pending outgoing message does not block the sound.
      VibratorHelper.vibrateTick();
      return this.playAlertIfAllowed(gate, this.settings.getAudioEmergencyOutgoingCountdown(), this.settings.getFileEmergencyOutgoingCountdownStart(), false, true, ActionSink.AlertType.NONE, false, listener);
   }

   @Override
   public void playTestAlert() {
      // Skips canPlayAlert, the settings flag and rate limits, and always plays the default asset
      // of the offline PTT-up entry.
      VibratorHelper.vibrateTick();
      String asset = this.settings.getFilePttUpOffline().getDefaultValue();
      this.playWaveFile(this.settings, null, asset, -1, false, null);
   }

   @Override
   public void playAlertFile(SettingEntry<String> entry) {
      // Runs on the scheduler so the caller never blocks. It tries the cached file and then the
      // entry's value, with no enabled or blocked check and no default-asset fallback. Several
      // preview and play methods route through here.
      TaskScheduler.getInstance().execute(() -> {
         if(!this.playCachedAlert(this.settings, null, entry, -1, true, null)) {
            this.playWaveFile(this.settings, null, entry.getValue(), -1, true, null);
         }
      }, "play alert");
   }

   @Override
   public void playPrimaryAlert() {
      this.playAlertFile(this.settings.getFileCTS());
   }

   @Override
   public void playMessage(Contact contact) {
      synchronized(this.lock) {
         // pendingSpeech becomes the display name for a roster Contact and null otherwise; a null
         // name stops any current speech and speaks nothing.
         if((this.pendingSpeech = contact instanceof app.roster.Contact ? ContactNames.getContactDisplayName((app.roster.Contact)contact) : null) == null) {
            if(this.tts != null && this.tts.isSpeaking()) {
               this.tts.stop();
            }
            return;
         }

         AudioRouter router = Analytics.getAudioRouter();
         HashMap<String, String> params = new HashMap<>();
         if(router != null) {
            // Passes the router's state as the stream type for speech when a router exists.
            params.put("streamType", String.valueOf(router.getState2()));
         }

         TextToSpeech engine = this.tts;
         if(engine == null) {
            // The text is spoken once the engine has finished initializing
            final boolean[] initFailed = new boolean[1];
            // The callback takes the same lock, so if it runs on another thread it waits until
            // created has been stored in tts; initFailed has an effect only when the callback has
            // already run by the time the constructor returns.
            TextToSpeech created = new TextToSpeech(SeldezoBaseApplication.getInstance(), status -> {
               synchronized(this.lock) {
                  // -1 is TextToSpeech.ERROR; on success the waiting text is spoken with queue
                  // mode 0 (QUEUE_FLUSH), which cuts off anything already speaking.
                  if(status == -1) {
                     LogKt.logError("(ALRT) Error initializing TextToSpeech");
                     initFailed[0] = true;
                     this.tts = null;
                  } else {
                     this.ttsReady = true;
                     String text = this.pendingSpeech;
                     if(text != null) {
                        this.tts.speak(text, 0, params);
                        this.pendingSpeech = null;
                     }
                  }
               }
            });
            if(!initFailed[0]) {
               this.tts = created;
            }
            return;
         }

         // Before the engine is ready the text stays in pendingSpeech for the init callback. For
         // example, two calls during initialization leave only the second name, which is spoken
         // once init succeeds.
         if(this.ttsReady) {
            engine.speak(this.pendingSpeech, 0, params);
            this.pendingSpeech = null;
         }
      }
   }

   @Override
   public void notifyLocationEvent(Contact contact, ChannelUser user, String text) {
      // Events are forwarded only when the incoming-notification setting is on; the other notify*
      // methods apply the same check.
      if(!this.settings.getNotificationIncoming().getValue()) {
         return;
      }
      this.events.notifyLocation(contact, user, text);
   }

   @Override
   public void previewNotifyAlert() {
      this.playAlertFile(this.settings.getFileDispatchCallAcceptedAlert());
   }

   @Override
   public void playChannelAlert() {
      this.playAlertFile(this.settings.getFileChannelAlert());
   }

   @Override
   public boolean playSystemAlert() {
      // With a null enabled entry, only call, ringer and talk state can stop this sound; the audio
      // route is managed.
      return this.playAlertIfAllowed(null, null, this.settings.getFileDispatchCallEndedAlert(), false, true, ActionSink.AlertType.NONE, true, null);
   }

   @Override
   public boolean playShortAlert(Gate gate) {
      return this.shortRateLimiter.tryAcquire() && this.playAlertIfAllowed(null, this.settings.getAudioEmergencyOutgoingCountdown(), this.settings.getFileEmergencyOutgoingCountdownMiddle(), this.settings.getIncomingChatMessageVibrate().getValue(), false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public boolean playDispatchAlert(Gate gate) {
      // Throttled by alertRateLimiter, independently of the other limiters.
      return this.alertRateLimiter.tryAcquire() && this.playAlertIfAllowed(null, null, this.settings.getFileDispatchCallReceivedAlert(), this.settings.getIncomingChatMessageVibrate().getValue(), false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public void applyAlertMode(ActionSink.AlertType alertType) {
      // Same ordinal-to-vibration mapping as playAlertIfAllowed, applied with no settings or state
      // checks.
      switch(alertType.ordinal()) {
      case 1:
         VibratorHelper.vibrateTick();
         break;
      case 2:
         VibratorHelper.vibrateError();
         break;
      case 3:
         VibratorHelper.vibrateAlert();
         break;
      default:
      }
   }

   @Override
   public boolean isPlaying() {
      synchronized(this.lock) {
         return this.playing;
      }
   }

   @Override
   public boolean playGenericAlert() {
      // No forced vibration, so the SHORT vibration happens only when the sound is enabled but
      // blocked.
      return this.playAlertIfAllowed(null, this.settings.getAudioError(), this.settings.getFileError(), false, false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public void previewRingtoneAlert() {
      this.playAlertFile(this.settings.getFileCallAlert());
   }

   @Override
   public void notifyAlertEvent(Contact contact, ChannelUser user, String text) {
      if(!this.settings.getNotificationIncoming().getValue()) {
         return;
      }
      this.events.notifyAlert(contact, user, text);
   }

   @Override
   public boolean playRapidAlertNoDelay(Gate gate) {
      // Same entries as playRapidAlert but never forces vibration, and it shares its limiter.
      return this.rapidRateLimiter.tryAcquire() && this.playAlertIfAllowed(null, this.settings.getIncomingAlertMessage(), this.settings.getFileCallAlert(), false, false, ActionSink.AlertType.RAPID, true, null);
   }

   @Override
   public void playAlertQueued() {
      this.playAlertFile(this.settings.getFileError());
   }

   @Override
   public void notifyStateEvent(Contact contact, ChannelUser user) {
      if(!this.settings.getNotificationIncoming().getValue()) {
         return;
      }
      this.events.notifyAudio(contact, user);
   }

   @Override
   public boolean playNotifyAlert(Gate gate) {
      // A null enabled entry, and outgoing messages do not block the sound.
      return this.playAlertIfAllowed(null, null, this.settings.getFileDispatchCallAcceptedAlert(), false, false, ActionSink.AlertType.NONE, false, null);
   }

   @Override
   public boolean playFallbackAlert(Gate gate) {
      // The caller's gate is passed through, so the caller can stop the sound early.
      return this.playAlertIfAllowed(gate, this.settings.getAudioEmergencyOutgoingCountdown(), this.settings.getFileEmergencyOutgoingCountdownEnd(), false, false, ActionSink.AlertType.NONE, false, null);
   }

   @Override
   public boolean playStreamAlert() {
      return this.playAlertIfAllowed(null, this.settings.getAudioIncomingOver(), this.settings.getFileIncomingOver(), false, true, ActionSink.AlertType.NONE, true, null);
   }

   @Override
   public void previewStreamAlert() {
      this.playAlertFile(this.settings.getFileIncomingOver());
   }

   @Override
   public boolean playToneAlert() {
      return this.playAlertIfAllowed(null, null, this.settings.getFileActivateIncoming(), false, true, ActionSink.AlertType.NONE, true, null);
   }

   @Override
   public boolean playSettingsTone(Gate gate) {
      return this.playAlertIfAllowed(null, this.settings.getAudioDefaultContactSelected(), this.settings.getFileDefaultContactSelected(), false, false, ActionSink.AlertType.NONE, false, null);
   }

   @Override
   public boolean playDispatchRapidAlert(Gate gate) {
      return this.dispatchRateLimiter.tryAcquire() && this.playAlertIfAllowed(null, this.settings.getIncomingChannelAlertMessage(), this.settings.getFileChannelAlert(), false, false, ActionSink.AlertType.RAPID, true, null);
   }

   @Override
   public void notifyImageEvent(Contact contact, ChannelUser user) {
      if(!this.settings.getNotificationIncoming().getValue()) {
         return;
      }
      this.events.notifyImage(contact, user);
   }

   @Override
   public void playMissedCallAlert() {
      this.playAlertFile(this.settings.getFileCallAlert());
   }

   @Override
   public boolean playAlertByPreference(Gate gate) {
      // A rejected call neither vibrates nor plays.
      if(!this.autoAlertRateLimiter.tryAcquire()) {
         return false;
      }

      SettingEntry<Boolean> enabled = this.settings.getNewConversationAlertSound();
      String mode = this.settings.getIncomingChatMessageVibrateMode().getValue();
      // A null mode becomes empty and, like any unknown value, maps to -1, which takes the same
      // path as smart.
      if(mode == null) {
         mode = "";
      }

      int modeIndex;
      switch(mode) {
      case "never":
         modeIndex = 0;
         break;
      case "always":
         modeIndex = 1;
         break;
      case "smart":
         modeIndex = 2;
         break;
      default:
         modeIndex = -1;
      }

      // "never" doesn't vibrate, "always" does, anything else vibrates only when the sound won't play
      if(modeIndex != 0) {
         if(modeIndex != 1) {
            // For example, mode smart with the sound enabled but the ringer off makes canPlayAlert
            // false, so the device ticks here; forceVibrate is false below, so any further
            // vibration depends only on the NONE type.
            if(!enabled.getValue().booleanValue() || !canPlayAlert(true)) {
               VibratorHelper.vibrateTick();
            }
         } else {
            VibratorHelper.vibrateTick();
         }
      }

      return this.playAlertIfAllowed(null, enabled, this.settings.getFileNewConversationAlert(), false, false, ActionSink.AlertType.NONE, true, null);
   }

   @Override
   public boolean playRequestedAlert(AlertSettings alertSettings, Gate gate) {
      // A null settings object plays and vibrates nothing; otherwise every choice, including the
      // vibration style and the outgoing check, comes from alertSettings.
      if(alertSettings == null) {
         return false;
      }

      return this.playAlertIfAllowed(null, alertSettings.getSoundEntry(), alertSettings.getSoundFile(), alertSettings.getVibrate(), alertSettings.getManageAudio(), alertSettings.getVibrateStyle(), alertSettings.getCheckOutgoingMessage(), null);
   }

   @Override
   public boolean playPrimaryAlertSound() {
      return this.playAlertIfAllowed(null, this.settings.getAudioCTS(), this.settings.getFileCTS(), false, false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public boolean playAlarm(Gate gate) {
      return this.playAlertIfAllowed(null, this.settings.getAudioEmergencyIncoming(), this.settings.getFileEmergencyIncoming(), false, false, ActionSink.AlertType.NONE, true, null);
   }

   @Override
   public void notifyTextEvent(Contact contact, ChannelUser user, String text) {
      if(!this.settings.getNotificationIncoming().getValue()) {
         return;
      }
      this.events.notifyText(contact, user, text);
   }

   @Override
   public void vibrateForEvent(Gate gate) {
      VibratorHelper.vibrateTick();
   }

   @Override
   public void previewPttAlert() {
      this.playAlertFile(this.settings.getFileIncoming());
   }

   @Override
   public boolean playTextAlert(Gate gate) {
      return this.messageRateLimiter.tryAcquire() && this.playAlertIfAllowed(null, this.settings.getIncomingChatMessage(), this.settings.getFileUserTextMessage(), this.settings.getIncomingChatMessageVibrate().getValue(), false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public boolean playAlternateAlert(Gate gate) {
      // Uses the countdown flag with the channel-text file, and passes the caller's gate.
      return this.playAlertIfAllowed(gate, this.settings.getAudioEmergencyOutgoingCountdown(), this.settings.getFileChannelTextMessage(), false, false, ActionSink.AlertType.NONE, false, null);
   }

   @Override
   public void previewAutoAlert() {
      this.playAlertFile(this.settings.getFileNewConversationAlert());
   }

   @Override
   public void notifyAdhocEvent(Contact contact, String text) {
      if(!this.settings.getNotificationIncoming().getValue()) {
         return;
      }
      this.events.notifyAdhocReceived(contact, text);
   }

   @Override
   public boolean playQuickAlert(Gate gate) {
      // No rate limit applies, unlike the other incoming-message alerts.
      return this.playAlertIfAllowed(null, this.settings.getIncomingImageMessage(), this.settings.getFileImage(), this.settings.getIncomingChatMessageVibrate().getValue(), false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public boolean playSecondaryAlert(Gate gate) {
      // Throttled by secondaryRateLimiter.
      return this.secondaryRateLimiter.tryAcquire() && this.playAlertIfAllowed(null, this.settings.getIncomingLocationMessage(), this.settings.getFileLocation(), this.settings.getIncomingChatMessageVibrate().getValue(), false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public boolean playPttAlert(Gate gate) {
      // Forced vibration follows the vibrate-incoming setting; the caller's gate is passed, and
      // outgoing messages do not block the sound.
      return this.playAlertIfAllowed(gate, this.settings.getAudioIncomingMessage(), this.settings.getFileIncoming(), this.settings.getVibrateIncoming().getValue(), false, ActionSink.AlertType.SHORT, false, null);
   }

   @Override
   public void vibrate() {
      VibratorHelper.vibrateTick();
   }

   @Override
   public boolean playRingtoneAlert() {
      return this.playAlertIfAllowed(null, this.settings.getIncomingCallAlertMessage(), this.settings.getFileCallAlert(), false, false, ActionSink.AlertType.SHORT, true, null);
   }

   @Override
   public void previewAlarm() {
      this.playAlertFile(this.settings.getFileEmergencyIncoming());
   }

   @Override
   public boolean playDefaultAlert() {
      // Plays the offline PTT-up entry with the route managed, and with null enabled it is never
      // switched off by a setting.
      return this.playAlertIfAllowed(null, null, this.settings.getFilePttUpOffline(), false, true, ActionSink.AlertType.NONE, true, null);
   }

   @Override
   public void previewToneAlert() {
      this.playAlertFile(this.settings.getFileDefaultContactSelected());
   }

   // Allows a burst of three plays, then backs off for five seconds
   private static class RateLimiter {
      /**
       * Elapsed-realtime millisecond deadline; a call after it starts a fresh window.
       */
      private long nextAllowedTime;
      /**
       * Calls accepted since the last reset; rejected calls change neither field.
       */
      private long requestCount;

      /**
       * For example, calls at t, t+500, t+900 and t+1200 all pass (counts 0, 1, 2, 3). The call at
       * t+1200 moves the deadline to t+6200, so later calls fail until then. Each accepted call
       * before that moves the deadline 1000 ms on from its own time.
       */
      public boolean tryAcquire() {
         long now = SystemClock.elapsedRealtime();
         if(now > this.nextAllowedTime) {
            this.nextAllowedTime = now + 1000L;
            this.requestCount = 0L;
            return true;
         }

         long count = this.requestCount;
         if(count >= 3L) {
            return false;
         }

         this.nextAllowedTime = now + ((this.requestCount = count + 1L) < 3L ? 1000 : 5000);
         return true;
      }
   }
}
