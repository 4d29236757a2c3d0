/*
 * Builds the history settings screen. It gets a SettingsHistoryModel, binds the layout and each
 * view's text, visibility and enabled state to the model's LiveData, and attaches function objects
 * to the three spinners and a click listener to the clear button. The companion helpers ask the
 * model to apply a selection; when the model returns false, they show a confirmation dialog whose
 * buttons reach the model again through getModel. Clearing all history goes through a yes/no
 * dialog and reloads the screen on the UI thread once the model reports completion. Analytics
 * registration follows the resume/pause cycle.
 */
package com.seldezo.ui.settings.history

import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.analytics.trackScreen
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.ViewIds
import com.lanrinex.pocid.shared.databinding.ActivitySettingsHistoryBinding
import com.seldezo.client.core.ClientState
import com.seldezo.core.cache.IconHelper
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.SpinnerEx
import com.seldezo.ui.ListViews
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.settingsmodel.SettingsSpinnerAdapter

class SettingsHistoryActivity : SeldezoActivity() {
    /**
     * This is set only in onCreate, so reading it earlier, including through ctx.model in the
     * companion, throws UninitializedPropertyAccessException.
     */
    private lateinit var model: SettingsHistoryModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the activity as owner, ViewModelProvider hands back the same model instance after a
        // configuration change, so selections and state survive rotation.
        model = ViewModelProvider(this, ViewModelFactory())[SettingsHistoryModel::class.java]
        // The model is given to the binding right after inflation, so layout expressions can read
        // it before the manual bindings below run.
        DataBindingUtil.setContentView<ActivitySettingsHistoryBinding>(this, R.layout.activity_settings_history).model = model

        model.titleLive.observe(this, TitleObserver(this))

        val error = findViewById<LinearLayout>(ViewIds.error)
        // The error block's visibility follows model.availableLive.
        bindVisibility(error, model.availableLive)

        val errorTitle = findViewById<TextView>(ViewIds.errorTitle)
        // Both the text and the visibility come from unavailableMessageLive, so the title's
        // display follows that single value.
        bindViewState(errorTitle, model.unavailableMessageLive, null, getTextVisibility(model.unavailableMessageLive))

        val errorDescription = findViewById<TextView>(ViewIds.errorDescription)
        bindViewState(errorDescription, model.permissionMessageLive, null, getTextVisibility(model.permissionMessageLive))

        val errorLink = findViewById<TextView>(ViewIds.errorLink)
        bindText(errorLink, model.permissionLinkLive, LinkClickHandler(this), getTextVisibility(model.permissionLinkLive))

        val retentionTitle = findViewById<TextView>(ViewIds.retentionTitle)
        // The title uses the same visible and enabled LiveData as the retention spinner, so the
        // label and the spinner appear and enable together.
        bindViewStateData(retentionTitle, model.autoDeleteLabelLive, null, null, model.retentionVisibleLive, model.retentionEnabledLive)

        val retention = findViewById<SpinnerEx>(ViewIds.retention)
        // Each spinner gets its own SettingsSpinnerAdapter; the three adapters are not shared.
        bindSpinnerValues(retention, SettingsSpinnerAdapter(this), model.retentionIndexLive, model.retentionOptionsLive, model.retentionVisibleLive, model.retentionEnabledLive, AttemptSetRetentionFunction(this))

        val retentionInfo = findViewById<TextView>(ViewIds.retentionInfo)
        bindViewState(retentionInfo, model.retentionDescriptionLive)

        val voiceSizeTitle = findViewById<TextView>(ViewIds.voiceSizeTitle)
        bindViewStateData(voiceSizeTitle, model.voiceSizeTitleLive, null, null, model.voiceSizeVisibleLive, model.voiceSizeEnabledLive)

        val voiceSize = findViewById<SpinnerEx>(ViewIds.voiceSize)
        bindSpinnerValues(voiceSize, SettingsSpinnerAdapter(this), model.voiceSizeIndexLive, model.voiceSizeOptionsLive, model.voiceSizeVisibleLive, model.voiceSizeEnabledLive, AttemptSetVoiceSizeFunction(this))

        val imageSizeTitle = findViewById<TextView>(ViewIds.imageSizeTitle)
        bindViewStateData(imageSizeTitle, model.imageCountTitleLive, null, null, model.imageCountVisibleLive, model.imageCountEnabledLive)

        val imageSize = findViewById<SpinnerEx>(ViewIds.imageSize)
        bindSpinnerValues(imageSize, SettingsSpinnerAdapter(this), model.imageCountIndexLive, model.imageCountOptionsLive, model.imageCountVisibleLive, model.imageCountEnabledLive, AttemptSetImageSizeFunction(this))

        val clear = findViewById<Button>(ViewIds.clear)
        // Unlike the other titles, the clear button gets historyDisabledLive in the fourth
        // argument position and no visibility LiveData, while clearEnabledLive drives its enabled
        // state.
        bindViewStateData(clear, model.clearTitleLive, null, model.historyDisabledLive, null, model.clearEnabledLive)
        // The drawable goes in the start slot, so it follows layout direction. Its normal and
        // disabled tints are chosen from the light or dark color resources according to
        // isLightTheme().
        TextViewCompat.setCompoundDrawablesRelative(clear,  IconHelper.iconWithTint("ic_delete", resources.getColor(if (isLightTheme()) R.color.button_outline_blue_normal_light else R.color.button_outline_blue_normal_dark), 0, 0, 0, 0, resources.getColor(if (isLightTheme()) R.color.button_outline_blue_disabled_light else R.color.button_outline_blue_disabled_dark), 0), null, null, null)
        clear.setOnClickListener(ClickListener(this))
    }

    override fun onPause() {
        super.onPause()
        // This pairs with registerAnalytics in onResume, so the model is registered only while the
        // screen is in the foreground.
        model.unregisterAnalytics()
    }

    override fun onResume() {
        super.onResume()
        model.registerAnalytics()
        // The screen view is tracked on every resume, including a return from another activity.
        ClientState.getAnalytics().trackScreen("/Settings/History")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true reports that up navigation was handled after finishing this activity.
        finish()
        return true
    }

    private fun showClearAllDialog() {
        // The dialog is skipped when hasDialog() is false or the activity is finishing, so no
        // dialog window is opened on an activity that is closing.
        if (!hasDialog() || isFinishing) {
            return
        }

        val strings = AppGlobals.getStrings()
        val message = strings.getString("options_history_confirm_clear_all");
        val dialog = BaseDialog(true, true, true)
        dialog.setIcon(alertIcon)
        dialog.setMessage(message)
        // The dialog is created and passed to onDialogCreated before its buttons are set and
        // before showDialog runs, and the code keeps that order.
        onDialogCreated(dialog.createDialogWithView(this, null, null, false))
        dialog.setPositiveButton(strings.getString("button_yes"), DeleteClickListener(dialog, this))
        dialog.setNegativeButton(strings.getString("button_no"), CancelClickListener(dialog))
        dialog.showDialog()
    }

    /**
     * A yes press first dismisses the dialog, then shows the deleting status, then starts
     * clearHistory with a completion callback.
     */
    private class DeleteClickListener(private val dialog: BaseDialog, private val activity: SettingsHistoryActivity): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // this.dialog is the BaseDialog field; the dialog parameter is the platform
            // DialogInterface and is not used.
            this.dialog.dismissAndClear()
            showStatusMessage(activity, AppGlobals.getStrings().getString("options_history_deleting"))
            activity.model.clearHistory({
                // Posting to the UI runner runs ReloadRunnable on the UI thread, whatever
                // thread invokes the completion callback.
                AppGlobals.getUiRunner().post(ReloadRunnable(activity))
            })
        }
    }

    /**
     * Cancelling only dismisses the dialog and leaves the model untouched.
     */
    private class CancelClickListener(private val dialog: BaseDialog): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            this.dialog.dismissAndClear()
        }
    }

    companion object {
        fun handleStorageAction(ctx: SettingsHistoryActivity, view: TextView, text: String) {
            // The action depends on the current stateLive value. Any other state, or null, does
            // nothing.
            when (ctx.model.stateLive.value) {
                StorageState.NO_STORAGE_PERMISSION -> ctx.requestDefaultAccess(null)
                StorageState.NO_STORAGE_PERMISSION_SILENT -> {
                    // If no activity is visible, it returns without opening the app settings.
                    val activity = SeldezoActivity.getVisibleActivity() ?: return
                    ListViews.openAppSettingsForPackage(activity, activity.packageName)
                }
                else -> {}
            }
        }

        fun requestClearAll(ctx: SettingsHistoryActivity) {
            ctx.showClearAllDialog()
        }

        fun showConfirmDelete(ctx: SettingsHistoryActivity, value: Int) {
            // selectRetention returning true means the value was taken with no confirmation. Only
            // a false result builds the dialog, whose message and title are read from the model's
            // current LiveData values and may be null.
            if (!ctx.model.selectRetention(value)) {
                val dialog = RetentionSyncAction(ctx)
                val strings = AppGlobals.getStrings()
                dialog.setMessage(ctx.model.retentionDetailLive.value)
                dialog.setIcon(ctx.alertIcon)
                ctx.onDialogCreated(dialog.createDialogWithView(ctx, ctx.model.retentionLabelLive.value, null, false))
                // Type 0 (Delete) syncs retention from the selected index; type 1 (Cancel) reverts
                // the index.
                dialog.setPositiveButton(strings.getString("details_history_button_delete"), HistoryDeleteClickListener(0, ctx, dialog))
                // Both buttons share the same RetentionSyncAction, so either one dismisses that
                // dialog after calling the model.
                dialog.setNegativeButton(strings.getString("button_cancel"), HistoryDeleteClickListener(1, ctx, dialog))
                dialog.showDialog()
            }
        }

        /**
         * This dialog has only an OK button, handled by ClearDialogListener. Unlike the retention
         * and image dialogs, none of its buttons calls the model from this file.
         */
        fun showConfirmReduceVoice(ctx: SettingsHistoryActivity, value: Int) {
            if (!ctx.model.selectVoiceSize(value)) {
                val dialog = VoiceSizeSyncAction(ctx)
                val strings = AppGlobals.getStrings()
                dialog.setMessage(strings.getString("options_history_confirm_reduce_voice"))
                dialog.setIcon(ctx.alertIcon)
                ctx.onDialogCreated(dialog.createDialogWithView(ctx, null, null, false))
                dialog.setPositiveButton(strings.getString("button_ok"), ClearDialogListener(dialog))
                dialog.showDialog()
            }
        }

        fun showConfirmReduceImage(ctx: SettingsHistoryActivity, value: Int) {
            // As with retention, a false result from selectImageCount brings up the yes/no dialog.
            // Yes maps to HistoryDialogClickListener type 0 and No to type 1.
            if (!ctx.model.selectImageCount(value)) {
                val dialog = ImageCountSyncAction(ctx)
                val strings = AppGlobals.getStrings()
                dialog.setMessage(strings.getString("options_history_confirm_reduce_image"))
                dialog.setIcon(ctx.alertIcon)
                ctx.onDialogCreated(dialog.createDialogWithView(ctx, null, null, false))
                dialog.setPositiveButton(strings.getString("button_yes"), HistoryDialogClickListener(0, ctx, dialog))
                dialog.setNegativeButton(strings.getString("button_no"), HistoryDialogClickListener(1, ctx, dialog))
                dialog.showDialog()
            }
        }

        fun showStatusMessage(ctx: SettingsHistoryActivity, text: String?) {
            // A null text is replaced, so showMessage always receives a non-null String.
            ctx.showMessage(text ?: "")
        }

        /**
         * This exposes the private model to listener classes outside the activity, such as
         * HistoryDeleteClickListener and HistoryDialogClickListener. It is valid only after
         * onCreate has run.
         */
        fun getModel(ctx: SettingsHistoryActivity) = ctx.model

        fun goBack(ctx: SettingsHistoryActivity) {
            // This only dismisses the current dialog and does not finish the activity;
            // onSupportNavigateUp does that.
            ctx.dismissDialog()
        }
    }
}
