/*
 * Setting observer that, on each change, submits a new ServiceStartupAction for the service to the
 * app's UI runner.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import settings.SettingObserver;

public final class ServiceStartupTask implements SettingObserver {
   public final Svc svc;

   @Override
   public final void onChanged() {
      Svc service = this.svc;
      AppGlobals.getUiRunner().submit(new ServiceStartupAction(service));
   }

   public ServiceStartupTask(Svc svc) {
      this.svc = svc;
   }
}
