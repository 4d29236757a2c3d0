package com.seldezo.ui;

import android.view.View;

public final class TimedBlockClickListener implements View.OnClickListener {

     public TimedBlockClickListener(ChannelUserMenu adapter, int mode) {
          this.adapter = adapter;
          this.mode = mode;
     }

     @Override
     public final void onClick(View view) {
          ChannelUserMenu adapter = this.adapter;
          int mode = this.mode;
          // The menu is dismissed before the click is handed on, using the mode fixed when this
          // listener was made.
          adapter.dismiss();
          DetailsView.blockMenuUserTimed(adapter.presenter, mode);
     }

     public final ChannelUserMenu adapter;
     public final int mode;
}
