/*
 * Binds one custom-sound file row to its FileItemViewModel. The radio button shows the enabled
 * value, the error line shows the error message, a tap selects the file and a long press starts
 * deletion. bind first applies the current LiveData values directly, then attaches observers tied
 * to the lifecycle owner. unbind removes observers from those same three LiveData, so it has to
 * run before the holder is reused for another item. The companion functions let code outside the
 * class reach the private setters and the popup menu state.
 */
package com.seldezo.ui.settings.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lanrinex.pocid.R
import com.seldezo.core.cache.IconHelper
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.MenuDialog

class CustomSoundHolder(lifecycle: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) : SettingsViewHolder<Any?>(inflater.inflate(R.layout.settings_notifications_custom_sound_item, parent, false)) {
    private val lifecycle: LifecycleOwner
    private val radioButton: RadioButton
    private val titleText: TextView
    private val errorText: TextView
    private var activeMenu: MenuDialog? = null


    init {
        this.lifecycle = lifecycle
        titleText = itemView.findViewById(R.id.text)
        radioButton = itemView.findViewById(R.id.radio)
        errorText = itemView.findViewById(R.id.error_text)

        // The icon is sized from the text size in pixels, so it matches the error font. It is set
        // once here because it does not depend on the bound item.
        errorText.setCompoundDrawables(IconHelper.IconFactory.loadDrawable("ic_error", IconStyle.RED, errorText.textSize.toInt()), null, null, null)
    }

    private fun setErrorText(text: CharSequence?)
    {
        errorText.text = text
        // A null or empty message uses GONE, so the error line takes no space in the row.
        errorText.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }


    private fun setChecked(checked: Boolean?) {
        radioButton.isChecked = (checked == true)
        // INVISIBLE keeps the radio's space, so the title stays aligned whether the row is checked
        // or not. Both null and false count as unchecked and hide it.
        radioButton.visibility = if (radioButton.isChecked) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The cast is non-null, so a null item throws here. removeObservers drops every observer this
     * lifecycle owner has on these LiveData, not only the ones this holder added.
     */
    override fun unbind(item: Any?) {
        val vm = item as FileItemViewModel
        vm.enabled.removeObservers(lifecycle)
        vm.errorMessage.removeObservers(lifecycle)
        vm.deleting.removeObservers(lifecycle)
    }

    override fun bind(item: Any?) {
        // A null item still binds without failing: the listeners do nothing, the radio is hidden,
        // the title and error are cleared and the divider is hidden.
        val vm = item as FileItemViewModel?

        itemView.setOnClickListener(ItemClickListener(vm))

        itemView.setOnLongClickListener(RowLongClickListener(vm))

        setChecked(vm?.enabled?.value)
        vm?.enabled?.observe(lifecycle, SwitchObserver(this))
        titleText.text = vm?.fileName
        setErrorText(vm?.errorMessage?.value)
        vm?.errorMessage?.observe(lifecycle, StringObserver(this))
        setDividerVisible(vm?.lastItem?:false)
        // The deleting flag gets no direct initial read. Its current value reaches FlagObserver
        // through observe once the owner is active, and the observer receives vm so it can build
        // the menu.
        vm?.deleting?.observe(lifecycle, FlagObserver(this, vm))
    }

    class ItemClickListener(private val vm : FileItemViewModel?)
        : View.OnClickListener {
        override fun onClick(v: View?) {
            vm?.select()
        }
    }

    class RowLongClickListener(private val vm: FileItemViewModel?)
        : View.OnLongClickListener {
        override fun onLongClick(v: View?): Boolean {
            vm?.beginDelete()
            // Returning true consumes the long press, so the plain click listener does not also
            // fire and select the file.
            return true
        }
    }

    companion object {
        fun applyChecked(holder: CustomSoundHolder, checked: Boolean?) {
            holder.setChecked(checked)
        }

        fun applyErrorText(holder: CustomSoundHolder, text: CharSequence?) {
            holder.setErrorText(text)
        }

        /**
         * When show is false, any open menu is dismissed and its reference is cleared. When show
         * is true, a new CustomSoundMenuItem is stored and shown in the row's context.
         */
        fun applyMenu(holder: CustomSoundHolder, show: Boolean, text: CharSequence?, vm: FileItemViewModel?) {
            if (!show) {
                holder.activeMenu?.dismissAndClear()
                holder.activeMenu = null
            } else {
                holder.activeMenu = CustomSoundMenuItem(text, vm)
                holder.activeMenu?.showMenu(holder.itemView.context, "", R.layout.menu_check)
            }
        }
    }
}
