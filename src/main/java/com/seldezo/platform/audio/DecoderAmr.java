/*
 * Plays "amr" audio through a native decoder. writeBuffer starts a worker thread that opens the
 * decoder, stores its handle in position, configures the playback engine and then reports onResume
 * or onError to the listener. decodeFrame pulls one packet from the listener, decodes it under the
 * object lock and feeds the samples to the optional level meter. stop clears running and the
 * worker, frees the native handle and stops the engine. The shared lock keeps decoding, startup
 * and shutdown from using the handle at the same time.
 */
package com.seldezo.platform.audio;

import app.audio.stream.AudioStreamListener;
import app.core.audio.LevelMeter;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;

public class DecoderAmr extends AudioSourceBase {
   /**
    * A one-byte filler value that getBuffer repeats once per frame.
    */
   private static final byte[] padding = new byte[]{124};
   private boolean muted;

   DecoderAmr() {}

   @Override
   public String getName() {
      return "amr";
   }

   private native int nativeGetSampleRate(int handle);

   private native int nativeStart(int gain);

   private native void nativeStop(int handle);

   @Override
   protected short[] decodeFrame() {
      // The loop runs at most once: a null read returns at once. When running is already false the
      // loop is skipped, and the check below returns null.
      byte[] data = null;
      while(this.running && data == null) {
         AudioStreamListener listener = this.listener;
         if(listener != null) {
            data = listener.onRead(this, this.context);
         } else {
            data = null;
         }

         if(data == null) {
            return null;
         }
      }

      // Decoding holds the same lock that stop() frees the handle under. A stop between the read
      // and this point makes the running check return null instead of decoding with a freed
      // handle.
      synchronized(this) {
         if(!this.running) {
            return null;
         }

         try {
            short[] samples = this.nativeDecode(this.position, data, this.gain);
            LevelMeter meter = this.decoderSession;
            if(meter != null) {
               meter.addSamples(samples);
            }
            return samples;
         } catch (Throwable t) {
            // the failure is reported to the listener below
         }
      }

      // Reached only when nativeDecode or the level meter threw.
      AudioStreamListener listener = this.listener;
      if(listener != null) {
         listener.onError(this, this.context);
      }

      return null;
   }

   @Override
   public void setLooping(boolean muted) {
      this.muted = muted;
   }

   private native short[] nativeDecode(int handle, byte[] data, int gain);

   @Override
   public byte[] getBuffer() {
      // For example, 10 channels gives a 10-byte buffer with every byte set to the padding value;
      // zero or fewer gives null.
      int count = this.channels;
      if(count > 0) {
         byte[] buffer = AudioUtils.allocateBytes(count * padding.length);

         for(int i = 0; i < this.channels; ++i) {
            System.arraycopy(padding, 0, buffer, padding.length * i, padding.length);
         }

         return buffer;
      }

      return null;
   }

   @Override
   public void setTimeout(int timeout) {
      // Each frame is 20 ms. A timeout of 200 gives 10, and anything under 20 gives 0, which makes
      // getBuffer return null.
      this.channels = timeout / 20;
   }

   @Override
   public void stop() {
      // Cleared before the lock is taken, so a decodeFrame waiting on the lock returns null once
      // it gets it.
      this.running = false;
      synchronized(this) {
         // Clearing the worker tells a start that is still in progress to stop its own new handle.
         this.worker = null;

         try {
            this.nativeStop(this.position);
         } catch (Throwable t) {
            LogKt.logError("Failed to stop decoder (amr)", t);
         }

         this.position = 0;
      }
      // The engine is stopped outside the lock.
      this.engine.stop();
   }

   @Override
   public void writeBuffer(byte[] data, int gain, boolean measureLevel) {
      this.gain = gain;
      synchronized(this) {
         Thread worker = this.worker;
         // Only one worker runs at a time; a call while a worker is alive reports onError below.
         if(worker == null || !worker.isAlive()) {
            this.running = true;
            (this.worker = new Thread() {
               @Override
               public void run() {
                  // The stage tells the log whether the failure came from the native start or from
                  // the later setup.
                  int stage = 1;

                  try {
                     int handle = DecoderAmr.this.nativeStart(gain);
                     synchronized(DecoderAmr.this) {
                        // A stop() during the native start cleared the worker: the new decoder is stopped, not played.
                        if(DecoderAmr.this.worker != this) {
                           DecoderAmr.this.nativeStop(handle);
                           return;
                        }
                        DecoderAmr.this.position = handle;
                     }
                     // A handle of zero or less means the native start failed, though it has still
                     // been stored in position.
                     if(handle > 0) {
                        stage = 2;
                        int sampleRate = DecoderAmr.this.nativeGetSampleRate(handle);
                        DecoderAmr.this.decoderSession = measureLevel ? new LevelMeter(sampleRate) : null;
                        // The packet length passed to the engine is channels times 20 ms, so 10
                        // frames gives 200.
                        if(DecoderAmr.this.engine.configure(1, sampleRate, 16, DecoderAmr.this.channels * 20, DecoderAmr.this.muted)) {
                           AudioStreamListener listener = DecoderAmr.this.listener;
                           if(listener != null) {
                              listener.onResume(DecoderAmr.this, DecoderAmr.this.context);
                           }
                           return;
                        }

                        LogKt.logWarning("Failed to start player (amr, " + sampleRate + " Hz; " + DecoderAmr.this.channels
                              + " frames/packet); packet size 20 ms");
                     } else {
                        LogKt.logWarning("Failed to start decoder (amr)");
                     }
                  } catch (Throwable t) {
                     LogKt.logError("Failed to start decoder (amr, stage " + stage + ")", t);
                  }

                  // Every failed path falls through to here.
                  AudioStreamListener listener = DecoderAmr.this.listener;
                  if(listener != null) {
                     listener.onError(DecoderAmr.this, DecoderAmr.this.context);
                  }
               }
            }).start();
            return;
         }
      }

      AudioStreamListener listener = this.listener;
      if(listener != null) {
         listener.onError(this, this.context);
      }
   }
}
