/*
 * Handles a tap on the custom-sound info row. It asks the item to run its file-pick action behind
 * a permission check. If the check fails, permission is requested and the item keeps the action
 * pending.
 */
package com.seldezo.ui.settings.notifications

import android.app.Activity
import android.os.Build
import android.view.View
import com.seldezo.core.Permissions

class CustomSoundClickListener(private val item: CustomSoundItem?, private val holder: CustomSoundInfoViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        class CheckPermission(private val holder: CustomSoundInfoViewHolder) : () -> Boolean {

            override fun invoke(): Boolean {
                val context = holder.itemView.context
                // On Android P and above no storage permission is needed; on older versions the
                // action runs only if permission is already held. Otherwise permission is
                // requested with code 4 when the context is an Activity, and false is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || Permissions.hasStoragePermission()) {
                    return true
                }
                (context as? Activity)?.let {
                    Permissions().requestPermission(it, 4)
                }

                return false
            }
        }

        item?.performWithPermission(CheckPermission(holder))
    }
}
