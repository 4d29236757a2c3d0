/*
 * On any dialog button click, whichever button was pressed, first dismisses and clears the held
 * dialog owner, then finishes the image pick activity.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class FinishDialogListener implements DialogInterface.OnClickListener {

     public FinishDialogListener(ImagePickActivity activity, BaseDialog dialogOwner) {
          this.activity = activity;
          this.dialogOwner = dialogOwner;
     }

     @Override
     public final void onClick(DialogInterface dialog, int which) {
          ImagePickActivity activity = this.activity;
          BaseDialog dialogOwner = this.dialogOwner;
          dialogOwner.dismissAndClear();
          activity.finish();
     }

     public final ImagePickActivity activity;
     public final BaseDialog dialogOwner;
}
