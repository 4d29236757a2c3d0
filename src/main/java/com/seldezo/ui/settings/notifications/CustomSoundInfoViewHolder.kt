/*
 * Shows the custom-sound summary text in a list row and underlines the sound folder path inside
 * it. bind sets the click handler, shows the current summary at once and then observes later
 * changes. unbind removes those observers when the holder is reused.
 */
package com.seldezo.ui.settings.notifications

import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lanrinex.pocid.R

class CustomSoundInfoViewHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) :
        SettingsViewHolder<CustomSoundItem>(
                inflater.inflate(R.layout.settings_notification_custom_sound_info_item, parent, false)) {

    private val textView = itemView.findViewById<TextView>(R.id.text)

    /**
     * A null item clears the text. For text "Copy to Sounds/" with path "Sounds/", indexOf returns
     * 8, so characters 8 to 15 are underlined. Only the first match is underlined.
     */
    fun updateText(text:String?, item:CustomSoundItem?) {
        if (item == null) {
            textView.text = null
            return
        }

        // Underline the sounds path where it appears in the summary
        val startIndex = text?.indexOf(item.path) ?: -1

        // A null text also lands here with -1, which clears the view.
        if (startIndex < 0) {
            textView.text = text
            return
        }

        val spanned = SpannableString(text)
        spanned.setSpan(UnderlineSpan(), startIndex, startIndex + item.path.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        textView.text = spanned
    }

    /**
     * Removes every summary observer registered with this lifecycle owner.
     */
    override fun unbind(item: CustomSoundItem) {
        item.summaryLiveData.removeObservers(lifecycleOwner)
    }

    /**
     * The click listener is set even for a null item, and it does nothing in that case.
     */
    override fun bind(item: CustomSoundItem?) {
        itemView.setOnClickListener(CustomSoundClickListener(item, this))
        updateText(item?.summaryLiveData?.value, item)
        item?.summaryLiveData?.observe(lifecycleOwner, CustomSoundObserver(this, item))
    }
}
