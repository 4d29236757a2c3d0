/*
 * Binds an AddOn to a sliding snackbar layout, showing its title, an optional subtitle and an
 * icon, plus a tap region that starts the add-on's intent. The four child views are looked up once
 * in init and reused on each bind.
 */
package com.seldezo.ui.notifications

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.SlidingLinearLayout
import com.seldezo.ui.addons.AddOn

class SnackbarViewHolder(view: SlidingLinearLayout) {

   private var currentSnackbar: AddOn? = null
   private val layout: SlidingLinearLayout = view
   private val nameView: TextView
   private val infoView: TextView
   private val clickRegion: View
   private val iconView: ImageView

   init {
      this.nameView = (view.findViewById(R.id.snackbar_name) as TextView)
      this.infoView = (view.findViewById(R.id.snackbar_info) as TextView)
      this.clickRegion = view.findViewById(R.id.click_region)
      this.iconView = (view.findViewById(R.id.snackbar_icon) as ImageView)
   }

   /**
    * A null or unavailable add-on hides the layout and binds nothing else; it is still stored as
    * current, so a later bind replaces it.
    */
   fun bind(snackbar: AddOn?) {
      this.currentSnackbar = snackbar
      if (snackbar == null || !snackbar.isAvailable) {
         this.layout.setShown(false, true, null)
         return
      }

      this.nameView.text = snackbar.title
      this.infoView.text = snackbar.subtitle
      val noSubtitle: Boolean = snackbar.subtitle.length == 0

      // Hide the subtitle line when there is no subtitle text
      if (this.infoView.visibility != View.GONE && noSubtitle) {
         this.infoView.visibility = View.GONE
      } else if (this.infoView.visibility != View.VISIBLE && !noSubtitle) {
         this.infoView.visibility = View.VISIBLE
      }

      IconHelper.IconFactory.setIcon(this.iconView, snackbar.buttonText, IconStyle.BLUE)
      // Each bind installs a new listener that captures this add-on, so a tap always opens the
      // most recently bound one.
      this.clickRegion.setOnClickListener {
         layout.context.startActivity(snackbar.createIntent())
      }
      this.layout.setShown(true, true, null)
   }
}
