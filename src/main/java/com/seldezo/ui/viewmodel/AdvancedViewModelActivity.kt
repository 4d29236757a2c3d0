package com.seldezo.ui.viewmodel

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.seldezo.platform.App
import com.seldezo.ui.Clickify
import com.seldezo.ui.LockedTextFormatter
import com.seldezo.ui.ProgressDialogController
import com.seldezo.ui.settingsmodel.SettingsSpinnerAdapter

abstract class AdvancedViewModelActivity : AppCompatActivity() {

	companion object {
		/**
		 * Binds live data containing state to a UI element representing state.
		 * @param stateData The live data provider. Required to have a capability to trigger UI updates.
		 * @param ui The UI element that will represent the state.
		 * */
		@JvmStatic
		@JvmOverloads
		fun bindVisibility(activity: AdvancedViewModelActivity, ui: View, stateData: LiveData<Boolean>? = null) {
			stateData?.observe(activity, ViewStateObserver(0, ui))
		}

		/**
		 * Binds live data containing state to a raw UI element.
		 * @param stateData The live data provider. Required to have the capacity to trigger UI updates.
		 * @param ui The UI element that will represent the state.
		 * @param visibilityData Live data controlling the visibility of the UI element.
		 * @param overrideData Live data that may prohibit changes to the UI data.
		 * @param enableData Not used; the enabled state is not bound here.
		 * */
		@JvmStatic
		@JvmOverloads
		fun bindViewState(activity: AdvancedViewModelActivity, ui: View, stateData: LiveData<String>?,
						  visibilityData: LiveData<Boolean>? = null, overrideData: LiveData<Boolean>? = null,
						  enableData: LiveData<Boolean>? = null) {
			// enableData is not passed on, so the enabled state is driven by overrideData alone.
			activity.bindViewStateData(ui, stateData, null, visibilityData, overrideData, null)
		}

		/**
		 * Binds live data containing checkbox state to the UI element.
		 * @param activity The activity to bind the button to.
		 * @param button The user interface element.
		 * @param checkedData The data that controls the "checked" state of the checkbox.
		 * @param stateData The live data provider containing the text of the checkbox.
		 * @param titleData The live data provider containing the secondary text of the checkbox.
		 * @param overrideData Live data element that can override the enable state of the UI element.
		 * @param enableData Live data element controlling the enabled state of the UI element.
		 * */
		@JvmStatic
		@JvmOverloads
		fun bindCheckBox(activity: AdvancedViewModelActivity, button: CompoundButton, checkedData: MutableLiveData<Boolean>,
						 stateData: LiveData<String>? = null, titleData: LiveData<String>? = null,
						 overrideData: LiveData<Boolean>? = null, enableData: LiveData<Boolean>? = null) {
			stateData?.observe(activity, ButtonTextObserver(button, activity, titleData, overrideData))
			// The title is observed only together with a text source.
			if (stateData != null) titleData?.observe(activity, ButtonTitleObserver(button, activity, stateData, overrideData))
			overrideData?.observe(activity, ButtonStateObserver(button, enableData, stateData, activity, titleData, overrideData))
			enableData?.observe(activity, ButtonEnabledObserver(button, overrideData))
			// This always binds, because checkedData is required. The other bindings are skipped
			// for null arguments.
			checkedData.observe(activity, CheckedStateObserver(button, overrideData, checkedData, null))
		}

		/**
		 * Builds the text of a view from the [format] text and the additional [data] text.
		 * @param activity The activity the view belongs to.
		 * @param view The view to render the text to. The text can be locked.
		 * @param format The main text.
		 * @param data The additional text.
		 * @param lockData The locked state of the [view].
		 * */
		@JvmStatic
		fun formatText(activity: AdvancedViewModelActivity, view: TextView, format: CharSequence?,
					   data: CharSequence?, lockData: Boolean?): CharSequence? {
			// A null format becomes "", and a null lock state counts as unlocked.
			return LockedTextFormatter.buildDescribedText(view, format ?: "", lockData ?: false, data)
		}

		/**
		 * Binds live data containing information about the seek bar. If [previewData] is set, it will control progress
		 * of the seek bar. [stateData] will be updated when the user interacts with the control. You can optionally
		 * set enable or disable state with [overrideData].
		 * @param activity The activity to bind the seek bar to.
		 * @param seekBar The seek bar element.
		 * @param stateData The mutable state provider.
		 * @param previewData Optional interim data to visually represent state. It will be overwritten by the new state
		 * once the user completes UI interactions.
		 * @param max Maximum value of the seek bar
		 * @param overrideData Live data element that can override the enable state of the UI element.
		 * @param enableData Not used; the enabled state is not bound here.
		 * */
		@JvmStatic
		@JvmOverloads
		fun bindSeekBar(activity: AdvancedViewModelActivity, seekBar: SeekBar,
						stateData: MutableLiveData<Int>, previewData: MutableLiveData<Int>?,
						max: Int, overrideData: LiveData<Boolean>? = null,
						enableData: LiveData<Boolean>? = null) {
			// enableData is dropped here, so the seek bar's enabled state depends only on
			// overrideData.
			activity.bindSeekBarValue(seekBar, stateData, previewData, max, overrideData, null)
		}

		/**
		 * Binds live data containing integer data to the spinner index and data adapter to the list of presented elements.
		 * @param activity The activity to bind the spinner to.
		 * @param spinner The spinner element.
		 * @param adapter The spinner adapter.
		 * @param stateData The live data provider that will update the spinner index.
		 * @param valuesData The live data containing elements that represent spinner values.
		 * @param overrideData Live data element that can override the enable state of the UI element.
		 * @param enableData Not used; the enabled state is not bound here.
		 * */
		@JvmStatic
		@JvmOverloads
		fun bindSpinner(activity: AdvancedViewModelActivity, spinner: Spinner, adapter: SettingsSpinnerAdapter,
						stateData: MutableLiveData<Int>, valuesData: LiveData<List<String>>,
						overrideData: LiveData<Boolean>? = null, enableData: LiveData<Boolean>? = null) {
			// enableData is dropped here, so the spinner's enabled state depends on overrideData
			// and on whether values exist.
			activity.bindSpinnerData(spinner, adapter, stateData, valuesData, overrideData, null)
		}

		const val defaultIndex = 0
	}

	/**
	 * This is false when no dialog state exists.
	 */
	protected val isDialogShowing: Boolean
		get() = dialog?.isShowing ?: false

	// The screens bind their own views, so these forms pass this activity to the binders above.

	protected fun bindVisibility(ui: View, stateData: LiveData<Boolean>? = null) =
		Companion.bindVisibility(this, ui, stateData)

	protected fun bindViewState(ui: View, stateData: LiveData<String>?, visibilityData: LiveData<Boolean>? = null,
								overrideData: LiveData<Boolean>? = null, enableData: LiveData<Boolean>? = null) =
		Companion.bindViewState(this, ui, stateData, visibilityData, overrideData, enableData)

	protected fun bindCheckBox(button: CompoundButton, checkedData: MutableLiveData<Boolean>,
							   stateData: LiveData<String>? = null, titleData: LiveData<String>? = null,
							   overrideData: LiveData<Boolean>? = null, enableData: LiveData<Boolean>? = null) =
		Companion.bindCheckBox(this, button, checkedData, stateData, titleData, overrideData, enableData)

	protected fun bindSeekBar(seekBar: SeekBar, stateData: MutableLiveData<Int>, previewData: MutableLiveData<Int>?,
							  max: Int, overrideData: LiveData<Boolean>? = null, enableData: LiveData<Boolean>? = null) =
		Companion.bindSeekBar(this, seekBar, stateData, previewData, max, overrideData, enableData)

	protected fun bindSpinner(spinner: Spinner, adapter: SettingsSpinnerAdapter, stateData: MutableLiveData<Int>,
							  valuesData: LiveData<List<String>>, overrideData: LiveData<Boolean>? = null,
							  enableData: LiveData<Boolean>? = null) =
		Companion.bindSpinner(this, spinner, adapter, stateData, valuesData, overrideData, enableData)

	/**
	 * Dismisses dialog if it exists.
	 * */
	fun dismissDialog() {
		// If called off the main thread, the call is reposted to the UI thread. The rest of the
		// method always runs on the main thread.
		if (this.getMainLooper().getThread().id != Thread.currentThread().id) {
			this.runOnUiThread { dismissDialog() }
			return
		}
		if (!hasDialog()) return
		// onDialogDismissed runs only if the dialog on screen belongs to this state. The state
		// reference is cleared either way.
		if (getCurrentDialog() != null && dialog?.dialog == getCurrentDialog()) {
			onDialogDismissed()
		}
		dialog = null
	}

	/**
	 * Returns LiveData element containing information if the text field is visible or not.
	 * */
	protected fun getTextVisibility(stateData: LiveData<String>): LiveData<Boolean> {
		return stateData.map {
			// Both null and "" hide the view.
			!it.isNullOrEmpty()
		}
	}

	/**
	 * Binds data to a Clickified text view and toggles its visibility.
	 * */
	protected fun bindText(view: View, stateData: LiveData<String>, clickHandler: ((view: TextView, url: String) -> Unit),
						   visibilityData: LiveData<Boolean>) {
			  val typedView = view as TextView
			stateData.observe(this) {
				// Empty text clears the view without creating link spans.
				if (it.isNullOrEmpty()) {
					typedView.text = null
					return@observe
				}
				Clickify.setClickifiedText(typedView, it, null, TextLinkListener(clickHandler, typedView, it))
			}
			visibilityData.observe(this) { typedView.visibility = if (it) View.VISIBLE else View.GONE }
	}

	protected fun bindSeekBarValue(seekBar: SeekBar, stateData: MutableLiveData<Int>, previewData: MutableLiveData<Int>?,
								   max: Int, overrideData: LiveData<Boolean>?,
								   enableData: LiveData<Boolean>?) {
		seekBar.max = max
		// This is null when there is no preview, which sends every change straight to stateData.
		val updatePreview: ((progress: Int) -> Unit)? = previewData?.let { { p -> previewData.value = p } }
		// Update state with progress if not previewing.
		seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			private var tracking = false

			override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
				// While the thumb is dragged and a preview exists, progress goes only to
				// previewData. Every other change, including one made by the observers below, is
				// written to stateData.
				if (tracking && updatePreview != null) {
					updatePreview?.invoke(progress)
				} else {
					stateData.value = progress
				}
			}
			override fun onStartTrackingTouch(seekBar: SeekBar?) {
				tracking = true
			}
			// This commits the final position to stateData once, on release. Without a preview,
			// stateData was already updated on every change, so nothing more is needed.
			override fun onStopTrackingTouch(seekBar: SeekBar?) {
				tracking = false

				if (updatePreview == null || seekBar == null)
					return

				stateData.value = seekBar.progress;
			}
		})
		// observe returns Unit, so the Elvis branch runs only when previewData is null. The seek
		// bar then follows either the preview or the state, never both.
		previewData?.observe(this) { seekBar.progress = it }
				?: stateData.observe(this) { seekBar.progress = it }
		// The seek bar is enabled only when not overridden and enableData is not false. A null
		// enable value counts as enabled.
		overrideData?.observe(this) { state -> seekBar.isEnabled = !state && enableData?.value != false }
		// Mirrors the override rule: an override of true always wins over enableData.
		enableData?.observe(this) { state -> seekBar.isEnabled = state && overrideData?.value != true }
	}

	protected fun bindSpinnerValues(spinner: Spinner, adapter: SettingsSpinnerAdapter, stateData: LiveData<Int>,
									valuesData: LiveData<List<String>>, overrideData: LiveData<Boolean>?,
									enableData: LiveData<Boolean>?, apply: ((index: Int) -> Unit)) {
		spinner.adapter = adapter
		// Do our best to set spinner values.
		valuesData.observe(this) {
			// The listener is removed first so that replacing items and calling setSelection does
			// not report a selection. It is reattached only when real values exist.
			spinner.onItemSelectedListener = null
			// An empty list becomes one blank row, and the spinner is disabled for it.
			val values = if (it.isNotEmpty()) it else arrayListOf("")
			adapter.setItems(values)
			spinner.isEnabled = enableData?.value != false && overrideData?.value != true && it.isNotEmpty()
			// A null state maps to Int.MIN_VALUE. An empty list selects defaultIndex (0).
			spinner.setSelection(if (it.isNotEmpty()) stateData.value
					?: Int.MIN_VALUE else defaultIndex, false)
			if (it.isNotEmpty()) {
				spinner.onItemSelectedListener = SpinnerCallbackListener(apply)
			}
		}
		// When the adapter has no rows, the stored index is ignored and defaultIndex is used.
		stateData.observe(this) { spinner.setSelection(if (adapter.count > 0) stateData.value ?: Int.MIN_VALUE else defaultIndex, false) }
		overrideData?.observe(this) { spinner.isEnabled = !it && enableData?.value != false && !adapter.isEmpty && valuesData.value?.isEmpty() != true }
		enableData?.observe(this) {
			enabled ->
			spinner.isEnabled = enabled && overrideData?.value != true && !adapter.isEmpty
		}
	}

	protected fun bindSpinnerData(spinner: Spinner, adapter: SettingsSpinnerAdapter, stateData: MutableLiveData<Int>,
								  valuesData: LiveData<List<String>>, overrideData: LiveData<Boolean>?,
								  enableData: LiveData<Boolean>?) {
		spinner.adapter = adapter
		// Do our best to set spinner values.
		valuesData.observe(this) {
			spinner.onItemSelectedListener = null
			// An empty list becomes one blank row, and the spinner is disabled for it.
			val values = if (it.isNotEmpty()) it else arrayListOf("")
			adapter.setItems(values)
			spinner.isEnabled = enableData?.value != false && overrideData?.value != true && it.isNotEmpty()
			spinner.setSelection(if (it.isNotEmpty()) stateData.value
					?: Int.MIN_VALUE else defaultIndex, false)
			if (it.isNotEmpty()) {
				// A selection is written back into stateData, which re-runs the observer below
				// with the same index.
				spinner.onItemSelectedListener = SpinnerSelectionListener(stateData)
			}
		}
		// When the adapter has no rows, the stored index is ignored and defaultIndex is used.
		stateData.observe(this) { spinner.setSelection(if (adapter.count > 0) stateData.value ?: Int.MIN_VALUE else defaultIndex, false) }
		overrideData?.observe(this) { spinner.isEnabled = !it && enableData?.value != false && !adapter.isEmpty && valuesData.value?.isEmpty() != true }
		enableData?.observe(this) {
			enabled ->
			spinner.isEnabled = enabled && overrideData?.value != true && !adapter.isEmpty
		}
	}

	/**
	 * Binds LiveData of [MutableLiveData<String>] type with an [android.view.View] UI element that
	 * underlies [android.widget.TextView] type.
	 * */
	protected fun bindViewStateData(ui: View, stateData: LiveData<String>?, additionalData: LiveData<String>?,
									visibilityData: LiveData<Boolean>?, overrideData: LiveData<Boolean>?,
									enableData: LiveData<Boolean>? = null) {
		// Views that are not TextViews are ignored without error.
		val view = ui as? TextView ?: return
		// additionalData is read, not observed. A change to it shows only after stateData or
		// overrideData emits again.
		stateData?.observe(this) { view.text = formatText(this, view, it, additionalData?.value, overrideData?.value) }
		visibilityData?.observe(this) { view.visibility = if (it) View.VISIBLE else View.GONE }
		overrideData?.observe(this) {
			view.isEnabled = !it && enableData?.value != false

			// The text is re-rendered so that lock formatting follows the override state.
			if (stateData != null) view.text = formatText(this, view, stateData.value, additionalData?.value, it)
		}
		enableData?.observe(this) { enabled -> view.isEnabled = enabled && overrideData?.value != true }
	}

	abstract fun hasDialog(): Boolean

	/**
	 * Shows a modal message with an optional icon.
	 * */
	@JvmOverloads
	protected fun showMessage(message: String, icon: Drawable? = null) {
		showDialog(message, icon, null)
	}

	/**
	 * Shows a modal message featuring cancellation handler.
	 * */
	protected fun showMessageWithCancel(message: String, runOnCancel: Runnable?) {
		showDialog(message, null, runOnCancel)
	}

	protected fun showDialog(message: String, icon: Drawable? = null, runOnCancel: Runnable?) {
		if (this.getMainLooper().getThread().id != Thread.currentThread().id) {
			this.runOnUiThread { showDialog(message, icon, runOnCancel) }
			return
		}
		val currentDialog = getCurrentDialog()
		// A new dialog is created only when none is showing. A showing dialog owned by this state
		// is updated in place. A foreign one is handed to onDialogDismissed.
		if (currentDialog == null || !currentDialog.isShowing) {
			val state = DismissableDialogState(runOnCancel)
			dialog = state
			val createdDialog = state.showProgressDialog(this, message, App.getLocalizer().getString("button_cancel"),
					runOnCancel != null, true, null)
			state.setIcon(icon)
			// Back/outside cancel is allowed only when a cancel handler exists.
			createdDialog?.setCancelable(runOnCancel != null)
			onDialogCreated(createdDialog)
			return
		}
		if (currentDialog == dialog?.dialog) {
			dialog?.setMessage(message)
			dialog?.setIcon(icon)
			dialog?.setCancelable(runOnCancel != null)
			dialog?.setRunOnCancel(runOnCancel)
		} else {
			onDialogDismissed()
		}
	}

	/**
	 * Invoked when the current dialog should be dismissed.
	 * */
	abstract fun onDialogDismissed()

	abstract fun onDialogCreated(createdDialog: Dialog?)

	abstract fun getCurrentDialog(): Dialog?

	private var dialog: CancelableDialogState? = null

	protected fun getDialog(): ProgressDialogController?
		{ return dialog }

	private open class CancelableDialogState(private var runOnCancel: Runnable?) : ProgressDialogController() {
		fun getRunOnCancel(): Runnable? { return runOnCancel }
		fun setRunOnCancel(runnable: Runnable?) {
			runOnCancel = runnable
		}
	}

	private open class DismissableDialogState(runOnCancel: Runnable?) : CancelableDialogState(runOnCancel) {
		/**
		 * The handler runs on cancel (back or outside) and on reset (the cancel button), then is
		 * cleared, so it runs at most once per handler set.
		 */
		override fun onCancelled() {
			getRunOnCancel()?.run()
			setRunOnCancel(null)
		}

		override fun reset() {
			getRunOnCancel()?.run()
			setRunOnCancel(null)
		}
	}
}
