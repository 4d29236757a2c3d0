/*
 * Binds a start-shift screen to a StartShiftViewModel through Android data binding. Changes to the
 * view model or to its LiveData set bits in mDirtyFlags, and executeBindings later reads those
 * bits to refresh only the views they affect. Twelve LiveData values are observed in slots 0-11,
 * and that slot order must agree between executeBindings, onFieldChange and the onChange handlers.
 * View events go back through small wrapper classes that forward emergency presses, text edits and
 * avatar changes to the view model, while the button click reaches startShift through
 * _internalCallbackOnClick.
 */
package com.lanrinex.pocid.shared.databinding

import android.graphics.Bitmap
import android.util.SparseIntArray
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Space
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.lifecycle.LiveData
import com.seldezo.ui.binding.BindingAdapters
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.click.ClickListener
import com.seldezo.ui.ProgressButton
import com.seldezo.ui.TextViewEx
import com.seldezo.ui.shifts.ShiftManagerImpl
import com.seldezo.ui.shareddevicesplugin.BitmapChangeListener
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile
import com.seldezo.ui.shareddevicesplugin.StartShiftViewModel
import com.seldezo.ui.shareddevicesplugin.TrackingButton

/**
 * mapBindings fills the vararg array with the root ScrollView at index 0 and the views listed in
 * sViewsWithIds at indices 9-11. The other indices are handed to the base class in its own
 * parameter order, and the 12 passed along matches the twelve LiveData slots.
 */
class ActivityStartShiftBindingImpl private constructor(
    component: DataBindingComponent?,
    view: View,
    varargs: Array<Any?>
) : ActivityStartShiftBinding(
    component,
    view,
    12,
    null,
    varargs[8] as ProgressButton?,
    varargs[3] as EditText?,
    varargs[6] as TrackingButton?,
    varargs[7] as Space?,
    varargs[5] as TextViewEx?,
    varargs[4] as TextViewEx?,
    varargs[10] as Guideline?,
    varargs[9] as ConstraintLayout?,
    varargs[2] as StartShiftProfile?,
    varargs[11] as Guideline?,
    null,
    varargs[1] as Toolbar?
), ClickListener.ClickCallback {
    /**
     * Holds the listener given to the bitmap adapter in the previous bind, so the adapter receives
     * both the old and the new listener; it is updated at the end of executeBindings.
     */
    private var mOldViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener: BitmapChangeListener? = null
    /**
     * The wrapper objects are created lazily once and then reused, and each later bind only points
     * them at the current view model.
     */
    private var mViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener: OnBitmapChangeListenerImpl? = null
    private var mViewModelOnEmergencyDownKotlinJvmFunctionsFunction0: Function0Impl1? = null
    private var mViewModelOnEmergencyUpKotlinJvmFunctionsFunction0: Function0Impl? = null
    private var mViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged: OnTextChangedImpl? = null

    // Bits 0-11 track the view model's LiveData fields, 0x1000 the view model itself, 0x2000 the initial bind
    private var mDirtyFlags: Long = -1L
    /**
     * Root view of the layout, taken from index 0 of the mapped views.
     */
    private val mboundView0: ScrollView
    /**
     * The single click callback with id 1, attached to the button during a full invalidate.
     */
    private val mCallback7: View.OnClickListener?

    final override fun _internalCallbackOnClick(sourceId: Int, view: View) {
        // The view model is read at click time, so a click does nothing while none is set;
        // sourceId is not checked.
        val startShiftViewModel = mViewModel
        if (startShiftViewModel != null) {
            startShiftViewModel.startShift()
        }
    }

    /**
     * Applies pending changes in two phases: values are read from the view model for each dirty
     * bit, then written only to the views whose masks match. Every mask also includes 0x3000, so a
     * new view model or a full invalidate refreshes every view.
     */
    override fun executeBindings() {
        // The flags are read and cleared under the lock, so a change arriving during the bind sets
        // a fresh bit and triggers another pass instead of being lost.
        val dirtyFlags: Long = synchronized(this) {
            val flags = mDirtyFlags
            mDirtyFlags = 0L
            flags
        }
        val viewModel = mViewModel
        // These defaults (false, null) are what the views receive when there is no view model.
        var emergencyVisible = false
        var userErrorText: CharSequence? = null
        var titleText: String? = null
        var buttonText: String? = null
        var userNameText: String? = null
        var validUserNameText: String? = null
        var errorVisible = false
        var userHintText: String? = null
        var onEmergencyUp: Function0Impl? = null
        var onEmergencyDown: Function0Impl1? = null
        var showProfile = false
        var onBitmapChanged: OnBitmapChangeListenerImpl? = null
        var connecting = false
        var userBitmap: Bitmap? = null
        var accountNameText: String? = null
        var lightTheme = false
        var onTextChanged: OnTextChangedImpl? = null
        var userPromptText: String? = null
        // 0x3fff covers bits 0-13, and every mask below lies inside it, so an empty flag set reads
        // and writes nothing.
        if (dirtyFlags and 0x3fffL != 0L) {
            // These members are plain values, not LiveData, so they are only re-read when the view
            // model is replaced (0x1000) or everything is invalidated (0x2000).
            if (dirtyFlags and 0x3000L != 0L && viewModel != null) {
                var emergencyUpImpl = mViewModelOnEmergencyUpKotlinJvmFunctionsFunction0
                if (emergencyUpImpl == null) {
                    emergencyUpImpl = Function0Impl()
                    mViewModelOnEmergencyUpKotlinJvmFunctionsFunction0 = emergencyUpImpl
                }
                // setValue returns the wrapper itself when given a non-null model, so
                // onEmergencyUp is non-null here.
                onEmergencyUp = emergencyUpImpl.setValue(viewModel)
                showProfile = viewModel.isFeatureEnabled
                var bitmapChangedImpl = mViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener
                if (bitmapChangedImpl == null) {
                    bitmapChangedImpl = OnBitmapChangeListenerImpl()
                    mViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener = bitmapChangedImpl
                }
                onBitmapChanged = bitmapChangedImpl.setValue(viewModel)
                var textChangedImpl = mViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged
                if (textChangedImpl == null) {
                    textChangedImpl = OnTextChangedImpl()
                    mViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = textChangedImpl
                }
                onTextChanged = textChangedImpl.setValue(viewModel)
                var emergencyDownImpl = mViewModelOnEmergencyDownKotlinJvmFunctionsFunction0
                if (emergencyDownImpl == null) {
                    emergencyDownImpl = Function0Impl1()
                    mViewModelOnEmergencyDownKotlinJvmFunctionsFunction0 = emergencyDownImpl
                }
                onEmergencyDown = emergencyDownImpl.setValue(viewModel)
                emergencyVisible = viewModel.isReconnectAllowed
            }
            // Example: when the button-text LiveData changes, only bit 0x1 is set, so this block
            // and its apply step run while the other slots are skipped.
            if (dirtyFlags and 0x3001L != 0L) {
                val data = viewModel?.getButtonText()
                // Moves the observer in slot 0 to the current LiveData; with a null view model a
                // null is passed and no LiveData is observed in that slot.
                updateLiveDataRegistration(0, data)
                buttonText = data?.value
            }
            if (dirtyFlags and 0x3002L != 0L) {
                val data = viewModel?.getUserError()
                updateLiveDataRegistration(1, data)
                userErrorText = data?.value
            }
            if (dirtyFlags and 0x3004L != 0L) {
                val data = viewModel?.getTip()
                updateLiveDataRegistration(2, data)
                userPromptText = data?.value
            }
            if (dirtyFlags and 0x3008L != 0L) {
                val data = viewModel?.getUserName()
                updateLiveDataRegistration(3, data)
                userNameText = data?.value
            }
            if (dirtyFlags and 0x3010L != 0L) {
                val data = viewModel?.title
                updateLiveDataRegistration(4, data)
                titleText = data?.value
            }
            if (dirtyFlags and 0x3020L != 0L) {
                val data = viewModel?.getAvatar()
                updateLiveDataRegistration(5, data)
                userBitmap = data?.value
            }
            if (dirtyFlags and 0x3040L != 0L) {
                val data = viewModel?.getConnecting()
                updateLiveDataRegistration(6, data)
                // safeUnbox turns a null Boolean into false.
                connecting = ViewDataBinding.safeUnbox(data?.value)
            }
            if (dirtyFlags and 0x3080L != 0L) {
                val data = viewModel?.getAccountName()
                updateLiveDataRegistration(7, data)
                accountNameText = data?.value
            }
            if (dirtyFlags and 0x3100L != 0L) {
                val data = viewModel?.getNameHint()
                updateLiveDataRegistration(8, data)
                userHintText = data?.value
            }
            if (dirtyFlags and 0x3200L != 0L) {
                val data = viewModel?.lightTheme
                updateLiveDataRegistration(9, data)
                lightTheme = ViewDataBinding.safeUnbox(data?.value)
            }
            if (dirtyFlags and 0x3400L != 0L) {
                val data = viewModel?.getValidUserName()
                updateLiveDataRegistration(10, data)
                validUserNameText = data?.value
            }
            if (dirtyFlags and 0x3800L != 0L) {
                val data = viewModel?.getHasUserError()
                updateLiveDataRegistration(11, data)
                errorVisible = ViewDataBinding.safeUnbox(data?.value)
            }
        }
        // Example: the connecting LiveData sets bit 0x40 (slot 6), which disables the button, the
        // text field and the profile and shows progress on the button, and touches nothing else.
        if (dirtyFlags and 0x3040L != 0L) {
            BindingAdapters.setDisabled(button, connecting)
            BindingAdapters.setShowProgress(button, connecting)
            BindingAdapters.setDisabled(editText, connecting)
            BindingAdapters.setDisabled(profile, connecting)
        }
        // Only invalidateAll sets 0x2000, so the click listener and autofocus are applied on full
        // invalidates but not when just the view model changes.
        if (dirtyFlags and 0x2000L != 0L) {
            button.setOnClickListener(mCallback7)
            BindingAdapters.setAutoFocus(editText, true)
        }
        if (dirtyFlags and 0x3001L != 0L) {
            TextViewBindingAdapter.setText(button, buttonText)
        }
        if (dirtyFlags and 0x3100L != 0L) {
            editText.hint = userHintText
        }
        if (dirtyFlags and 0x3008L != 0L) {
            TextViewBindingAdapter.setText(editText, userNameText)
        }
        // Kept in a variable because it gates both the listener updates below and the saving of
        // the old bitmap listener at the end.
        val viewModelChanged = dirtyFlags and 0x3000L
        if (viewModelChanged != 0L) {
            // Only the on-change hook is set; the before and after hooks are null.
            TextViewBindingAdapter.setTextWatcher(editText, null, onTextChanged, null, null)
            BindingAdapters.setVisible(emergency, emergencyVisible)
            // Without a view model the wrappers are null, so empty lambdas make emergency presses
            // do nothing.
            emergency.onDown = onEmergencyDown ?: {}
            emergency.onUp = onEmergencyUp ?: {}
            BindingAdapters.setVisible(emergencySpace, emergencyVisible)
            profile!!.setShowProfile(showProfile)
            // The previous listener is passed along with the new one; mOld… is only overwritten
            // after this call.
            BindingAdapters.setOnBitmapChangeListener(
                profile!!,
                mOldViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener,
                onBitmapChanged
            )
        }
        if (dirtyFlags and 0x3800L != 0L) {
            BindingAdapters.setVisible(error!!, errorVisible)
        }
        if (dirtyFlags and 0x3002L != 0L) {
            TextViewBindingAdapter.setText(error, userErrorText)
        }
        if (dirtyFlags and 0x3004L != 0L) {
            TextViewBindingAdapter.setText(label, userPromptText)
        }
        if (dirtyFlags and 0x3200L != 0L) {
            BindingAdapters.setLightTheme(profile!!, lightTheme)
        }
        if (dirtyFlags and 0x3020L != 0L) {
            BindingAdapters.setBitmap(profile!!, userBitmap)
        }
        if (dirtyFlags and 0x3080L != 0L) {
            profile!!.setAccountName(accountNameText)
        }
        if (dirtyFlags and 0x3400L != 0L) {
            profile!!.setName(validUserNameText)
        }
        if (dirtyFlags and 0x3010L != 0L) {
            toolbar.setTitle(titleText)
        }
        if (viewModelChanged != 0L) {
            // Saved after the adapter call so that the next bind reports this listener as the old
            // one.
            mOldViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener =
                onBitmapChanged
        }
    }

    override fun hasPendingBindings(): Boolean {
        // Any set bit, including bits set during a running bind, counts as pending.
        synchronized(this) { return mDirtyFlags != 0L }
    }

    override fun invalidateAll() {
        // Sets only 0x2000, yet every mask in executeBindings includes that bit, so the next bind
        // refreshes all views and also attaches the click listener.
        synchronized(this) { mDirtyFlags = 8192L }
        requestRebind()
    }

    /**
     * localFieldId is the slot number given to updateLiveDataRegistration, so slots 0-11 must match the order
     * used in executeBindings.
     */
    override fun onFieldChange(
        localFieldId: Int,
        `object`: Any?,
        fieldId: Int
    ): Boolean {
        // Slot numbers are those passed to updateLiveDataRegistration, and each handler sets bit 1
        // shl slot.
        when (localFieldId) {
            0 -> return onChangeViewModelButton(
                `object` as LiveData<String?>?,
                fieldId
            )
            1 -> return onChangeViewModelUserError(
                `object` as LiveData<CharSequence?>?,
                fieldId
            )
            2 -> return onChangeViewModelUserPrompt(
                `object` as LiveData<String?>?,
                fieldId
            )
            3 -> return onChangeViewModelUserName(
                `object` as LiveData<String?>?,
                fieldId
            )
            4 -> return onChangeViewModelTitle(
                `object` as LiveData<String?>?,
                fieldId
            )
            5 -> return onChangeViewModelUserBitmap(
                `object` as LiveData<Bitmap?>?,
                fieldId
            )
            6 -> return onChangeViewModelConnecting(
                `object` as LiveData<Boolean?>?,
                fieldId
            )
            7 -> return onChangeViewModelAccountName(
                `object` as LiveData<String?>?,
                fieldId
            )
            8 -> return onChangeViewModelUserHint(
                `object` as LiveData<String?>?,
                fieldId
            )
            9 -> return onChangeViewModelLightTheme(
                `object` as LiveData<Boolean?>?,
                fieldId
            )
            10 -> return onChangeViewModelValidUserName(
                `object` as LiveData<String?>?,
                fieldId
            )
            11 -> return onChangeViewModelErrorVisible(
                `object` as LiveData<Boolean?>?,
                fieldId
            )
            else -> return false
        }
    }

    private fun onChangeViewModelAccountName(
        liveData: LiveData<String?>?,
        fieldId: Int
    ): Boolean {
        // Only fieldId 0 marks the view dirty; for slot 7 the bit is 1 shl 7 = 128 (0x80), which
        // the 0x3080 mask picks up.
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 128
            return true
        }
    }

    private fun onChangeViewModelButton(
        liveData: LiveData<String?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            // Slot 0 sets bit 0x1, read by the 0x3001 masks.
            mDirtyFlags = mDirtyFlags or 1
            return true
        }
    }

    private fun onChangeViewModelConnecting(
        liveData: LiveData<Boolean?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            // Slot 6 sets 0x40, which drives the disabled and progress state.
            mDirtyFlags = mDirtyFlags or 64
            return true
        }
    }

    private fun onChangeViewModelErrorVisible(
        liveData: LiveData<Boolean?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            // Slot 11 sets 2048 (0x800), matching the 0x3800 mask for the error view's visibility.
            mDirtyFlags = mDirtyFlags or 2048
            return true
        }
    }

    private fun onChangeViewModelLightTheme(
        liveData: LiveData<Boolean?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            // Slot 9 sets 512 (0x200), matching the 0x3200 mask.
            mDirtyFlags = mDirtyFlags or 512
            return true
        }
    }

    private fun onChangeViewModelTitle(
        liveData: LiveData<String?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 16
            return true
        }
    }

    private fun onChangeViewModelUserBitmap(
        liveData: LiveData<Bitmap?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 32
            return true
        }
    }

    private fun onChangeViewModelUserError(
        liveData: LiveData<CharSequence?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            // Slot 1 sets 0x2, used for the error text rather than its visibility.
            mDirtyFlags = mDirtyFlags or 2
            return true
        }
    }

    private fun onChangeViewModelUserHint(
        liveData: LiveData<String?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 256
            return true
        }
    }

    private fun onChangeViewModelUserName(
        liveData: LiveData<String?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 8
            return true
        }
    }

    private fun onChangeViewModelUserPrompt(
        liveData: LiveData<String?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 4
            return true
        }
    }

    private fun onChangeViewModelValidUserName(
        liveData: LiveData<String?>?,
        fieldId: Int
    ): Boolean {
        if (fieldId != 0) {
            return false
        }
        synchronized(this) {
            // Slot 10 sets 1024 (0x400), which updates the name shown on the profile, while slot 3
            // (bit 0x8) fills the text field.
            mDirtyFlags = mDirtyFlags or 1024
            return true
        }
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Only variable id 3 is accepted; that is also the id notified in setViewModel, and every
        // other id returns false.
        if (3 != variableId) {
            return false
        }
        setViewModel(variable as StartShiftViewModel?)
        return true
    }

    override fun setViewModel(startShiftViewModel: StartShiftViewModel?) {
        mViewModel = startShiftViewModel
        // Bit 0x1000 makes the next bind re-read every value and move all twelve LiveData
        // registrations to the new model.
        synchronized(this) { mDirtyFlags = mDirtyFlags or 4096 }
        notifyPropertyChanged(3)
        super.requestRebind()
    }

    /**
     * Forwards emergency release events to the view model it was last given.
     */
    class Function0Impl : Function0<Unit> {
        private var value: StartShiftViewModel? = null
        fun setValue(startShiftViewModel: StartShiftViewModel?): Function0Impl? {
            value = startShiftViewModel
            // Returning null for a null model lets executeBindings fall back to an empty lambda.
            return if (startShiftViewModel == null) null else this
        }

        override fun invoke() {
            // executeBindings only calls setValue with a non-null model, so value is set before
            // this wrapper is handed to the view.
            value!!.onEmergencyUp()
        }
    }

    /**
     * Same pattern as Function0Impl, but for emergency press events.
     */
    class Function0Impl1 : Function0<Unit> {
        private var value: StartShiftViewModel? = null
        fun setValue(startShiftViewModel: StartShiftViewModel?): Function0Impl1? {
            value = startShiftViewModel
            return if (startShiftViewModel == null) null else this
        }

        override fun invoke() {
            value!!.onEmergencyDown()
        }
    }

    /**
     * Forwards avatar changes from the profile view to the view model.
     */
    class OnBitmapChangeListenerImpl : BitmapChangeListener {
        private var value: StartShiftViewModel? = null
        fun setValue(startShiftViewModel: StartShiftViewModel?): OnBitmapChangeListenerImpl? {
            value = startShiftViewModel
            return if (startShiftViewModel == null) null else this
        }

        override fun onBitmapChanged(
            bitmap: Bitmap?,
            saveToGallery: Boolean
        ) {
            // Only the bitmap is passed on; saveToGallery is not used.
            value!!.setAvatar(bitmap)
        }
    }

    /**
     * Forwards each edit of the name field to the view model.
     */
    class OnTextChangedImpl : TextViewBindingAdapter.OnTextChanged {
        private var value: StartShiftViewModel? = null
        fun setValue(startShiftViewModel: StartShiftViewModel?): OnTextChangedImpl? {
            value = startShiftViewModel
            return if (startShiftViewModel == null) null else this
        }

        override fun onTextChanged(
            charSequence: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // A null text is passed on as an empty string, so setUserName never receives null.
            value!!.setUserName(charSequence ?: "")
        }
    }

    companion object {
        private val sIncludes: ViewDataBinding.IncludedLayouts? = null
        /**
         * Views without binding expressions but with ids, mapped to vararg indices 9, 10 and 11.
         */
        private val sViewsWithIds: SparseIntArray? = SparseIntArray().also {
            it.put(R.id.plugInRoot, 9)
            it.put(R.id.left_guideline, 10)
            it.put(R.id.right_guideline, 11)
        }
    }

    /**
     * mapBindings walks the view tree and returns 12 entries, indexed as described for the private
     * constructor.
     */
    constructor(component: DataBindingComponent?, view: View) : this(
        component,
        view,
        ViewDataBinding.mapBindings(component, view, 12, sIncludes, sViewsWithIds)
    )

    init {
        // Clears the tags that mapBindings used to find the views.
        button.setTag(null)
        editText.setTag(null)
        emergency.setTag(null)
        emergencySpace.setTag(null)
        error.setTag(null)
        label.setTag(null)
        val scrollView = varargs[0] as ScrollView
        mboundView0 = scrollView
        scrollView.setTag(null)
        profile!!.setTag(null)
        toolbar.setTag(null)
        setRootTag(view)
        // Created before invalidateAll so the first bind can attach it to the button; id 1 is the
        // sourceId seen in _internalCallbackOnClick.
        mCallback7 = ClickListener(this, 1)
        // Runs last so that the first bind, scheduled through requestRebind, sees every view and
        // callback already set.
        invalidateAll()
    }
}
