/*
 * Records audio and encodes it with a native encoder, at 8000 Hz by default. isEnabledFor opens
 * the encoder, keeps its handle in channelCount and configures the recorder. encode passes each
 * block of samples, the handle and gainDb to the native code. stop halts capture, frees the handle
 * and hands any remaining encoded bytes to the sink. Every use of the handle is guarded by the
 * object lock, so encoding and freeing never overlap.
 */
package com.seldezo.platform.audio;

import com.seldezo.client.core.LogKt;

public class EncoderAmr extends AbstractRecorder {
   public EncoderAmr() {
      this.framesPerPacket = 10;
      this.sampleRate = 8000;
      this.frameCount = 0;
   }

   /**
    * Takes frames per packet from getChannelCount and frameCount from getHoldMillis, matching the
    * fields getJitterBuffer stores them in.
    */
   public EncoderAmr(AudioParams params) {
      this.framesPerPacket = 10;
      this.sampleRate = 8000;
      this.frameCount = 0;
      this.setFramesPerPacket(params.getChannelCount());
      this.frameCount = params.getHoldMillis();
   }

   private native int nativeStart(int sampleRate, int framesPerPacket, int frameCount, int mode);

   private native byte[] nativeStop(int handle);

   @Override
   protected synchronized byte[] encode(int offset, short[] samples, int count) {
      // channelCount holds the native encoder handle, not a channel count. Encoding holds the lock that stop() frees
      // the encoder under, so a capture thread that outlives stopCapture's wait finds the handle 0.
      return this.nativeEncode(this.channelCount, samples, this.gainDb);
   }

   private native byte[] nativeEncode(int handle, short[] samples, int gain);

   @Override
   public AudioParams getJitterBuffer() {
      // packetRate and flags are read back through getChannelCount and getHoldMillis; the name is
      // this encoder's toString.
      Options options = new Options(this.toString());
      options.packetRate = this.framesPerPacket;
      options.flags = this.frameCount;
      return options;
   }

   @Override
   public int getId() {
      return 2;
   }

   @Override
   public String getName() {
      return "amr";
   }

   @Override
   public boolean isEnabledFor(int mode, boolean enabled) {
      // The superclass call runs before the lock is taken.
      super.isEnabledFor(mode, enabled);
      synchronized(this) {
         int stage = 1;
         try {
            // Stage 1 fails when the returned handle is zero or less.
            this.channelCount = this.nativeStart(this.sampleRate, this.framesPerPacket, this.frameCount, mode);
            // Used only in the log: a packetMs of 20 gives 50 packets per second, and a zero value
            // is guarded against division.
            int packetMs = this.getBitsPerSample();
            if(this.channelCount <= 0) {
               LogKt.logWarning("Failed to start encoder (amr, stage " + 1 + "; " + this.sampleRate + " Hz; "
                     + (packetMs > 0 ? 1000 / packetMs : 0) + " packets/second); frame size 20 ms");
            } else {
               stage = 2;
               // If stage 2 fails, the handle stays in channelCount, and stop() frees it because
               // it is above zero.
               if(!this.recorder.configure(this.sampleRate, this.getDelay(), enabled, this.active, this.recording)) {
                  LogKt.logWarning("Failed to start encoder (amr, stage " + 2 + "; " + this.sampleRate + " Hz; "
                        + (packetMs > 0 ? 1000 / packetMs : 0) + " packets/second); frame size 20 ms");
               } else {
                  this.applySampleRate();
                  return true;
               }
            }
         } catch (Throwable t) {
            LogKt.logError("Failed to start encoder (amr; stage " + stage + ")", t);
         }
      }

      // Every failure path, including a throw, tells the sink it is ready and returns false.
      this.sink.onReady();
      return false;
   }

   @Override
   public int getBufferSize() {
      return 20;
   }

   @Override
   public void stop() {
      // Capture is stopped before the handle is freed; the lock below covers any capture thread
      // that is still running.
      if(this.recorder != null) {
         this.recorder.stopCapture();
      }

      byte[] tail = null;
      synchronized(this) {
         int handle = this.channelCount;
         if(handle > 0) {
            try {
               tail = this.nativeStop(handle);
            } catch (Throwable t) {
               LogKt.logError("Failed to stop encoder (amr)", t);
            }
            // Reset even if nativeStop threw, so a second stop makes no native call.
            this.channelCount = 0;
         }
      }

      // The tail is sent outside the lock.
      if(tail != null) {
         this.sink.onData(tail, 0, tail.length);
      }
   }

   /**
    * Holds the encoder settings reported by getJitterBuffer; the sample rate is fixed at 8000.
    */
   private static class Options extends AudioParams.DefaultAudioParams {
      private int flags;
      private final String name;
      private int packetRate;

      public Options(String name) {
         this.name = name;
      }

      @Override
      public int getChannelCount() {
         return this.packetRate;
      }

      @Override
      public int getHoldMillis() {
         return this.flags;
      }

      @Override
      public int getSampleRate() {
         return 8000;
      }

      @Override
      public String toString() {
         return this.name;
      }
   }
}
