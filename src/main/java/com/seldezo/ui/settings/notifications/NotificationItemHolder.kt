/*
 * Binds one notification sound-setting row: a title label, an optional summary line and three icon
 * buttons for vibrate, sound and details, each drawn from a SoundState. Every click goes through
 * one listener class keyed by an int constant, which calls the matching SoundSettingViewModel
 * action. On touchscreens, tapping the whole row also opens the details. bind applies the current
 * values first and then observes the LiveData against the lifecycle owner. unbind removes those
 * observers before reuse. The companion exposes the private views and updaters to the observer
 * classes.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.platform.DeviceInfo

class NotificationItemHolder(lifecycle: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) : SettingsViewHolder<Any?>(inflater.inflate(R.layout.settings_notification_item, parent, false)) {
    private val lifecycle: LifecycleOwner
    private val labelText: TextView
    private val customSoundText: TextView
    private val vibrateButton: ImageView
    private val soundButton: ImageView
    private val detailsButton: ImageView

    init {
        this.lifecycle = lifecycle

        labelText = itemView.findViewById(R.id.setting_label)
        customSoundText = itemView.findViewById(R.id.custom_sound_text)

        vibrateButton = itemView.findViewById(R.id.vibrate_button)
        soundButton = itemView.findViewById(R.id.sound_button)
        detailsButton = itemView.findViewById(R.id.details_button)

        if (DeviceInfo.hasTouchscreen()) // The title row is clickable only on touchscreen devices
            itemView.setOnClickListener(ClickListener(ClickListener.SOUND_SETTING_TITLE, this))

        vibrateButton.setOnClickListener(ClickListener(ClickListener.VIBRATE_BUTTON, this))
        soundButton.setOnClickListener(ClickListener(ClickListener.SOUND_BUTTON, this))
        detailsButton.setOnClickListener(ClickListener(ClickListener.DETAILS_BUTTON, this))
    }

    /**
     * The listeners are created once in init, but each click reads holder.item at click time. That
     * way they act on whichever view model is currently bound, and a null item does nothing.
     */
    internal class ClickListener(val type: Int, val holder: NotificationItemHolder) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The title tap and the details button both launch the sound detail screen. Any type
            // outside 0 to 3 throws NullPointerException.
            when (type)
            {
                DETAILS_BUTTON -> (holder.item as SoundSettingViewModel?)?.launchSoundDetail()
                SOUND_BUTTON -> (holder.item as SoundSettingViewModel?)?.toggleSound()
                VIBRATE_BUTTON -> (holder.item as SoundSettingViewModel?)?.toggleVibrate()
                SOUND_SETTING_TITLE -> (holder.item as SoundSettingViewModel?)?.launchSoundDetail()
                else -> throw NullPointerException()
            }
        }

        companion object {
            internal const val DETAILS_BUTTON = 3
            internal const val SOUND_BUTTON = 2
            internal const val SOUND_SETTING_TITLE = 0
            internal const val VIBRATE_BUTTON = 1
        }
    }

    private fun setCustomText(value: String?)
    {
        customSoundText.text = value

        // Only touch the visibility when it actually changes
        val hidden = value.isNullOrEmpty()
        // With an empty string, hidden is true, so a visible view becomes GONE. With "Chime",
        // hidden is false, so a GONE view becomes VISIBLE.
        if (customSoundText.visibility != View.GONE && hidden)
            customSoundText.visibility = View.GONE
        else if (customSoundText.visibility != View.VISIBLE && !hidden)
            customSoundText.visibility = View.VISIBLE
    }

    private fun updateButton(view: ImageView, state: SoundSettingViewModel.SoundState?) {
        // Only an on state enables the button. An off state stays visible but disabled, with a
        // grey tint.
        view.isEnabled = state?.on == true

        // Null and UnknownState both hide the button with INVISIBLE, which keeps its slot in the
        // layout. The description is cleared so accessibility does not read a stale label.
        if (state != null && state !is SoundSettingViewModel.SoundState.UnknownState) {
            view.visibility = View.VISIBLE
            view.contentDescription = state.label

            if (state.on)
                // The tint style follows the on flag: DEFAULT when on, GREY when off.
                IconHelper.IconFactory.setTintedIcon(view, state.iconName, IconStyle.DEFAULT, 0)
            else
                IconHelper.IconFactory.setTintedIcon(view, state.iconName, IconStyle.GREY, 0)
        } else
        {
            view.visibility = View.INVISIBLE
            view.contentDescription = null
        }
    }

    override fun unbind(item: Any?)
    {
        // The cast is non-null, so a null item throws. All observers this lifecycle owner has on
        // these six LiveData are removed.
        val vm = item as SoundSettingViewModel
        vm.vibrateState.removeObservers(lifecycle)
        vm.soundSummary.removeObservers(lifecycle)
        vm.soundState.removeObservers(lifecycle)
        vm.customState.removeObservers(lifecycle)
        vm.title.removeObservers(lifecycle)
        vm.enabledLiveData.removeObservers(lifecycle)
    }

    override fun bind(item: Any?)
    {
        val vm = item as SoundSettingViewModel?
        setDividerVisible(vm?.showDivider?:false)

        setCustomText(vm?.soundSummary?.value)
        vm?.soundSummary?.observe(lifecycle, ItemObserver(0, this))

        updateButton(vibrateButton, vm?.vibrateState?.value)
        updateButton(soundButton, vm?.soundState?.value)
        // The details button takes its look from customState, not from a separate details state.
        updateButton(detailsButton, vm?.customState?.value)

        vm?.vibrateState?.observe(lifecycle, ButtonObserver(0, this))
        vm?.soundState?.observe(lifecycle, ButtonObserver(1, this))
        vm?.customState?.observe(lifecycle, DetailsObserver(this, vm))
        // The title is not written to labelText here. It only reaches the row through this
        // observer, once observe delivers the current value.
        vm?.title?.observe(lifecycle, ItemObserver(1, this))
        vm?.enabledLiveData?.observe(lifecycle, EnabledObserver(this, vm))
    }

    companion object {
        fun getDetailsButton(holder: NotificationItemHolder): ImageView {
            return holder.detailsButton
        }

        fun getSoundButton(holder: NotificationItemHolder): ImageView {
            return holder.soundButton
        }

        fun getLabelText(holder: NotificationItemHolder): TextView {
            return holder.labelText
        }

        fun getVibrateButton(holder: NotificationItemHolder): ImageView {
            return holder.vibrateButton
        }

        fun applyCustomText(holder: NotificationItemHolder, text: String?) {
            holder.setCustomText(text)
        }

        fun applyButton(holder: NotificationItemHolder, view: ImageView, state: SoundSettingViewModel.SoundState?) {
            holder.updateButton(view, state)
        }
    }
}
