package com.seldezo.ui.addons.transform

import androidx.lifecycle.MutableLiveData
import com.seldezo.client.core.analytics.AppEvent.TransformerFeature

/**
 * Menu entry with fixed strings, icon color and analytics type. Text, description and enabled
 * state are observable.
 */
internal class TransformFeatureItem(textLocalization: String, descriptionLocalization: String, iconName: String, iconColor: Int, analyticsType: TransformerFeature) {
   private val analyticsType: TransformerFeature
   private val iconColor: Int
   private val description: MutableLiveData<CharSequence>
   private val descriptionLocalization: String
   private val enabled: MutableLiveData<Boolean>
   private val iconName: String
   private val text: MutableLiveData<CharSequence>
   private val textLocalization: String

   init {
      this.textLocalization = textLocalization
      this.descriptionLocalization = descriptionLocalization
      this.iconName = iconName
      this.iconColor = iconColor
      this.analyticsType = analyticsType
      // Text and description start with no value. Enabled starts false, so observers see false
      // before any update.
      this.text = MutableLiveData()
      this.description = MutableLiveData()
      this.enabled = MutableLiveData(false)
   }

   public fun getAnalyticsType(): TransformerFeature {
      return analyticsType
   }

   public fun getDescriptionLocalization(): String {
      return descriptionLocalization
   }

   public fun getDescription(): MutableLiveData<CharSequence> {
      return description
   }

   public fun getIconColor(): Int {
      return iconColor
   }

   public fun getIconName(): String {
      return iconName
   }

   public fun getEnabled(): MutableLiveData<Boolean> {
      return enabled
   }

   public fun getText(): MutableLiveData<CharSequence> {
      return text
   }

   public fun getTextLocalization(): String {
      return textLocalization
   }

   public fun setEnabled(enabled: Boolean) {
      // Skips setValue when the value is unchanged, so observers are not notified of a repeat.
      if (this.enabled.getValue() != enabled) {
         this.enabled.setValue(enabled)
      }
   }

   public fun toggleEnabled() {
      val liveData = this.enabled
      // A null value counts as false, so the first toggle turns the item on. setValue must run on
      // the main thread.
      liveData.setValue(liveData.getValue() != true)
   }
}
