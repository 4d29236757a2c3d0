package com.seldezo.ui;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {

     public ItemClickListener(ContactMenuAdapter2 adapter, int index) {
          this.adapter = adapter;
          this.index = index;
     }

     @Override
     public final void onClick(View view) {
          ContactMenuAdapter2 adapter = this.adapter;
          int index = this.index;
          // The menu is dismissed before the click is handed on, using the index fixed when this
          // listener was made.
          adapter.dismiss();
          DetailsView.blockMenuUserTimed(adapter.presenter, index);
     }

     public final ContactMenuAdapter2 adapter;
     public final int index;
}
