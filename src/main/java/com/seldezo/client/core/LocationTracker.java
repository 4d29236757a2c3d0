package com.seldezo.client.core;

import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;
import app.device.BatteryStatus;
import app.device.Clock;
import app.location.LocationError;
import app.location.LocationFix;
import app.location.LocationFixCallback;
import app.session.TimerJob;
import com.seldezo.core.LogWriter;
import com.seldezo.platform.AppGlobals;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Buffers incoming fixes and, at each timer tick, reports the best pending one along with battery,
 * signal and client state. It holds the observer weakly.
 */
public class LocationTracker implements LocationFixCallback {
   private volatile int intervalSeconds;
   private final WeakReference<LocationObserver> listener;
   private final List<LocationFix> pending = new ArrayList<>();
   private LocationFix last = null;
   private long timerId = 0L;
   private boolean lastSent;
   private long lastUpdate;

   public LocationTracker(int intervalSeconds, LocationObserver listener) {
      this.intervalSeconds = intervalSeconds;
      this.listener = new WeakReference<>(listener);
   }

   /**
    * Scans pending fixes from newest to oldest. An older fix replaces the pick only when
    * isBetterThan says so. With nothing pending, the last sent fix is sent again.
    */
   private void sendLocationUpdate() {
      LocationFix fix;
      if (this.pending.isEmpty()) {
         fix = this.last;
      } else {
         List<LocationFix> pending = this.pending;
         fix = pending.get(pending.size() - 1);

         for (int i = this.pending.size() - 2; i >= 0; --i) {
            LocationFix candidate = this.pending.get(i);
            if (candidate.isBetterThan(fix)) {
               fix = candidate;
            }
         }

         this.pending.clear();
         this.last = fix;
      }

      if (fix != null) {
         BatteryStatus battery = BatteryStatus.Companion.fromContext(AppGlobals.getAppContext());
         if (battery != null) {
            fix.setBatteryLevel(battery.getPercent());
            // A full battery leaves the live flag untouched. Otherwise the flag follows charging
            // state.
            if (!battery.isFull()) {
               fix.setLive(battery.isCharging());
            }
         }

         // Only the first cell is used, and it is cast to GSM. Any failure, including a non-GSM
         // cell, just skips the signal strength.
         if (Build.VERSION.SDK_INT >= 17) {
            try {
               List<CellInfo> cells = ((TelephonyManager)AppGlobals.getAppContext().getSystemService("phone")).getAllCellInfo();
               if (cells != null && cells.size() != 0) {
                  fix.setSignalStrength(((CellInfoGsm)cells.get(0)).getCellSignalStrength().getDbm());
               }
            } catch (Throwable e) {
               // signal strength is optional
            }
         }

         ClientCore client = AppGlobals.getClient();
         if (client != null) {
            // Option bits: 4 when the client is active, 2 when data saver is on, 1 while the lazy
            // helper isn't ready.
            int options;
            if (client.isActive()) {
               options = 4;
            } else {
               options = 0;
            }

            if (client.isDataSaverEnabled()) {
               options |= 2;
            }

            fix.setOptions(!AppGlobals.getLazyHelper().isForeground() ? options | 1 : options);
         }

         int none = Clock.NONE;
         long now = SystemClock.elapsedRealtime();
         this.pending.clear();
         LogWriter log = AppGlobals.getCoreSettings();
         // At log level 0 or below, logging is throttled to once per 60 s unless the outcome
         // flips. Example: last log at 100000 ms and now 130000 ms means no log.
         int delaySeconds = log.getLevel() <= 0 ? 60 : 0;
         boolean logNow = this.lastUpdate + delaySeconds * 1000 <= now;
         ClientCore sender = AppGlobals.getClient();
         if (sender != null) {
            final LocationUpdateRequest request = new LocationUpdateRequest(sender, fix);
            request.execute(AppGlobals.getUiRunner(), () -> {
               this.onLocationSent(request, logNow, now, log);
            });
         }

         LocationObserver observer = this.listener.get();
         if (observer != null) {
            observer.onLocationReported(fix);
         }

      }
   }

   /**
    * Keeps a single timer. An interval below 1 disables tracking. The long multiply avoids int
    * overflow.
    */
   private void startTracking() {
      if (this.timerId == 0L && this.intervalSeconds >= 1) {
         this.timerId = AppGlobals.getPowerManagerFactory().get().scheduleTask(this.intervalSeconds * 1000L, this.intervalSeconds * 1000L, new TimerJob(AppGlobals.getUiRunner()) {
            @Override
            public void onTimer(long id) {
               // Ignores callbacks from a timer that has since been cancelled or replaced.
               if (id == LocationTracker.this.timerId) {
                  LocationTracker.this.sendLocationUpdate();
               }
            }
         }, "location tracking");
      }
   }

   private void stopTracking() {
      if (this.timerId != 0L) {
         AppGlobals.getPowerManagerFactory().get().cancelTask(this.timerId);
         this.timerId = 0L;
      }
   }

   public static void cancelTracking(LocationTracker tracker) {
      tracker.stopTracking();
   }

   @Override
   public void onLocation(LocationFix fix) {
      // With no timer running, the first fix is sent at once and then the timer starts. Later
      // fixes wait for the timer.
      this.pending.add(fix);
      if (this.timerId == 0L) {
         this.sendLocationUpdate();
         this.startTracking();
      }

   }

   @Override
   public void onLocationError(LocationError error) {
   }

   public void onLocationSent(LocationUpdateRequest request, boolean logNow, long start, LogWriter log) {
      boolean previous = this.lastSent;
      this.lastSent = !request.failed;
      if (logNow || this.lastSent != previous) {
         this.lastUpdate = start;
         int none = Clock.NONE;
         long elapsed = SystemClock.elapsedRealtime() - start;
         StringBuilder message;
         if (this.lastSent) {
            message = new StringBuilder();
            message.append("(GEO) Sent location update in ");
            message.append(elapsed);
            message.append(" ms (");
            message.append(request.getLocation());
            message.append(")");
            log.logWarning(message.toString());
         } else {
            message = new StringBuilder();
            message.append("(GEO) Failed to send location update in ");
            message.append(elapsed);
            message.append(" ms (");
            message.append(request.getError());
            message.append(")");
            log.logDebug(message.toString());
         }
      }

   }

   /**
    * A changed interval restarts the timer and sends immediately. Setting it below 1 sends once
    * and then stops.
    */
   public void setInterval(int intervalSeconds) {
      if (intervalSeconds != this.intervalSeconds) {
         this.intervalSeconds = intervalSeconds;
         this.stopTracking();
         this.sendLocationUpdate();
         this.startTracking();
      }
   }
}
