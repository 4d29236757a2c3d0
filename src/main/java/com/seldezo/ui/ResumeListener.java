/*
 * After a permission request returns, shows the microphone permission error only when all four
 * conditions hold: resuming on visible was requested, the activity has a dialog, the details panel
 * is visible, and the record-audio permission is still missing. The request code and result are
 * not read; the permission is checked again instead.
 */
package com.seldezo.ui;

import com.seldezo.core.Permissions;

public final class ResumeListener implements Permissions.PermissionCallback {

     public ResumeListener(DetailsView details, boolean resumeOnVisible, MainActivity activity) {
          this.details = details;
          this.resumeOnVisible = resumeOnVisible;
          this.activity = activity;
     }

     @Override
     public final void onPermissionResult(int requestCode, int result) {
          LoginPanel panel = this.details;
          boolean resumeOnVisible = this.resumeOnVisible;
          MainActivity activity = this.activity;
          if(resumeOnVisible) {
               if(activity.hasDialog()) {
                    if(panel.visible) {
                         if(!Permissions.hasRecordAudioPermission()) {
                              activity.showMicPermissionError();
                         }

                    }
               }
          }
     }

     public final DetailsView details;
     public final boolean resumeOnVisible;
     public final MainActivity activity;
}
