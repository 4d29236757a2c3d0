/*
 * Binds a StartShiftViewModel to the views of a start-shift screen under a ScrollView: toolbar,
 * name field, label, error text, profile view, emergency control and a progress button. Every
 * change is recorded as a bit in one Long of dirty flags. A LiveData change or a view-model swap
 * sets a bit and asks for a rebind, and executeBindings then takes and clears the flags and pushes
 * only the values whose bits are set. Small adapter classes wrap the current view model so that
 * text edits, bitmap changes and emergency presses reach it, and each adapter is reused across
 * rebinds. Button clicks return through a ClickListener to _internalCallbackOnClick.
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
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.lifecycle.LiveData
import com.lanrinex.pocid.R
import com.lanrinex.pocid.shared.click.ClickListener
import com.seldezo.ui.ProgressButton
import com.seldezo.ui.TextViewEx
import com.seldezo.ui.binding.BindingAdapters
import com.seldezo.ui.emergency.EmergencyController
import com.seldezo.ui.shareddevicesplugin.BitmapChangeListener
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile
import com.seldezo.ui.shareddevicesplugin.StartShiftViewModel
import com.seldezo.ui.shareddevicesplugin.TrackingButton

/**
 * Uses one Long as a bit set. Bits 0x1 through 0x800 stand for the twelve observed LiveData slots,
 * with slot n using bit 1 shl n. 0x1000 means the view model was replaced, and 0x2000 means a full
 * invalidate. Every mask in executeBindings includes 0x2000, so a full invalidate refreshes
 * everything, and every mask tied to the view model includes 0x1000.
 */
open class ActivityStartShiftBindingLandImpl : ActivityStartShiftBinding, ClickListener.ClickCallback {
    /**
     * Holds the bitmap listener applied on the previous bind, so the adapter can be given both the
     * old and the new listener.
     */
    private var mOldViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener: BitmapChangeListener? = null
    /**
     * This field and the three after it each cache one adapter instance, created on the first bind
     * that has a view model and then re-pointed at the current model on later binds.
     */
    private var mViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener: OnBitmapChangeListenerImpl? = null
    private var mViewModelOnEmergencyDownKotlinJvmFunctionsFunction0: Function0Impl1? = null
    private var mViewModelOnEmergencyUpKotlinJvmFunctionsFunction0: Function0Impl? = null
    private var mViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged: OnTextChangedImpl? = null
    /**
     * Starts with all bits set, but the constructor's invalidateAll replaces this with 0x2000
     * before any bind runs.
     */
    private var mDirtyFlags: Long = -1
    private val mboundView0: ScrollView
    /**
     * Created once in the constructor with source id 1, and attached to the button only on a full
     * invalidate, because it never changes.
     */
    private val mCallback8: View.OnClickListener?

    companion object {
        // Null because this layout has no included layouts.
        private val sIncludes: ViewDataBinding.IncludedLayouts? = null
        // Maps view ids to the binding-array slots 9 to 11, for views that are referenced but have
        // no expressions bound to them.
        private val sViewsWithIds: SparseIntArray = SparseIntArray()

        init {
            sViewsWithIds.put(R.id.plugInRoot, 9)
            sViewsWithIds.put(R.id.boundary, 10)
            sViewsWithIds.put(R.id.space, 11)
        }
    }

    /**
     * mapBindings walks the view tree under root and fills a 12-slot array that the private
     * constructor reads by index.
     */
    constructor(bindingComponent : androidx.databinding.DataBindingComponent?, root : android.view.View ) : this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds)) 
    /**
     * The slot indices here must match the order the superclass constructor expects. Two of its
     * view arguments are passed as null for this layout.
     */
    private constructor(bindingComponent : androidx.databinding.DataBindingComponent?, root : android.view.View, bindings : Array<Any?>)
    : super(bindingComponent, root, 12
        , bindings[10] as View?
        , bindings[8] as ProgressButton?
        , bindings[3] as EditText?
        , bindings[6] as TrackingButton?
        , bindings[7] as Space?
        , bindings[5] as TextViewEx?
        , bindings[4] as TextViewEx?
        , null
        , bindings[9] as ConstraintLayout?
        , bindings[2] as StartShiftProfile?
        , null
        , bindings[11] as Space?
        , bindings[1] as Toolbar?)
    {
        // Clears the tags that mapBindings used to find these views, so the tags do not stay on
        // the views.
        this.button.setTag(null)
        this.editText.setTag(null)
        this.emergency.setTag(null)
        this.emergencySpace.setTag(null)
        this.error.setTag(null)
        this.label.setTag(null)
        this.mboundView0 = bindings[0] as ScrollView
        this.mboundView0.setTag(null)
        this.profile.setTag(null)
        this.toolbar.setTag(null)
        // Attaches this binding to the root view so it can be looked up from that view later.
        setRootTag(root)
        // listeners
        mCallback8 = ClickListener(this, 1)
        // Sets the full-invalidate bit so the first executeBindings fills in every view and the
        // click listener.
        invalidateAll()
    }
    override fun invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x2000 alone already satisfies every mask in
                // executeBindings.
                mDirtyFlags = 0x2000L
        }
        requestRebind()
    }
    /**
     * True while any bit is set, including right after construction, until executeBindings clears
     * the flags.
     */
    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            if (mDirtyFlags != 0.toLong()) {
                return true
            }
        }
        return false
    }
    override fun setVariable(variableId : Int, variable : Any?) : Boolean  {
        var variableSet = true
        when(variableId) {
            // Id 3 is the view-model variable. Any other id returns false, which tells the caller
            // this layout has no such variable.
            3 -> {
                setViewModel(variable as StartShiftViewModel?)
            }
            else -> {
                variableSet = false
            }
        }
        return variableSet
    }

    override fun setViewModel(ViewModel: StartShiftViewModel?) {
        this.mViewModel = ViewModel
        synchronized(this) {
            // Bit 0x1000 is part of every view-model mask, so the next bind re-reads and
            // re-registers all twelve LiveData against the new model.
            mDirtyFlags = mDirtyFlags or 0x1000L
        }
        notifyPropertyChanged(3)
        super.requestRebind()
    }
    /**
     * localFieldId is the slot index given to updateLiveDataRegistration in executeBindings. A
     * true result means the change needs a rebind. Unknown slots return false.
     */
    override fun onFieldChange(localFieldId : Int, `object` : Any, fieldId : Int) : Boolean {
        when (localFieldId) {
            0 -> {
                return onChangeViewModelButton(`object` as LiveData<String>?, fieldId)
            }
            1 -> {
                return onChangeViewModelUserError(`object` as LiveData<CharSequence>?, fieldId)
            }
            2 -> {
                return onChangeViewModelUserPrompt(`object` as LiveData<String>?, fieldId)
            }
            3 -> {
                return onChangeViewModelUserName(`object` as LiveData<String>?, fieldId)
            }
            4 -> {
                return onChangeViewModelTitle(`object` as LiveData<String>?, fieldId)
            }
            5 -> {
                return onChangeViewModelUserBitmap(`object` as LiveData<Bitmap>?, fieldId)
            }
            6 -> {
                return onChangeViewModelConnecting(`object` as LiveData<Boolean>?, fieldId)
            }
            7 -> {
                return onChangeViewModelAccountName(`object` as LiveData<String>?, fieldId)
            }
            8 -> {
                return onChangeViewModelUserHint(`object` as LiveData<String>?, fieldId)
            }
            9 -> {
                return onChangeViewModelLightTheme(`object` as LiveData<Boolean>?, fieldId)
            }
            10 -> {
                return onChangeViewModelValidUserName(`object` as LiveData<String>?, fieldId)
            }
            11 -> {
                return onChangeViewModelErrorVisible(`object` as LiveData<Boolean>?, fieldId)
            }
        }
        return false
    }
    private fun onChangeViewModelButton(ViewModelButton: LiveData<String>?, fieldId: Int): Boolean {
        // Each of these helpers marks its slot dirty only when fieldId is 0, meaning the LiveData
        // value itself changed. Any other fieldId returns false and nothing happens.
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x1L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 1, bit 0x2, feeds the error view's text.
     */
    private fun onChangeViewModelUserError(ViewModelUserError: LiveData<CharSequence>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x2L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 2, bit 0x4, feeds the label from getTip.
     */
    private fun onChangeViewModelUserPrompt(ViewModelUserPrompt: LiveData<String>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x4L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 3, bit 0x8, feeds the edit text's contents.
     */
    private fun onChangeViewModelUserName(ViewModelUserName: LiveData<String>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x8L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 4, bit 0x10, feeds the toolbar title.
     */
    private fun onChangeViewModelTitle(ViewModelTitle: LiveData<String>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x10L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 5, bit 0x20, feeds the bitmap shown by the profile view.
     */
    private fun onChangeViewModelUserBitmap(ViewModelUserBitmap: LiveData<Bitmap>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x20L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 6, bit 0x40, drives the disabled and progress state of several views.
     */
    private fun onChangeViewModelConnecting(ViewModelConnecting: LiveData<Boolean>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x40L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 7, bit 0x80, feeds the profile's account name.
     */
    private fun onChangeViewModelAccountName(ViewModelAccountName: LiveData<String>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x80L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 8, bit 0x100, feeds the edit text's hint.
     */
    private fun onChangeViewModelUserHint(ViewModelUserHint: LiveData<String>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x100L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 9, bit 0x200, feeds the profile's light-theme setting.
     */
    private fun onChangeViewModelLightTheme(ViewModelLightTheme: LiveData<Boolean>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x200L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 10, bit 0x400, feeds the name shown on the profile.
     */
    private fun onChangeViewModelValidUserName(ViewModelValidUserName: LiveData<String>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x400L
                }
                return true
            }
        }
        return false
    }
    /**
     * Slot 11, bit 0x800, drives whether the error view is visible.
     */
    private fun onChangeViewModelErrorVisible(ViewModelErrorVisible: LiveData<Boolean>?, fieldId: Int): Boolean {
        when (fieldId) {
            0 -> {
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x800L
                }
                return true
            }
        }
        return false
    }

    override fun executeBindings(){
        var dataLandButton = 0L
        // Takes the flags and clears them under the lock. A change that arrives during binding
        // then sets fresh bits and causes another pass instead of being lost.
        synchronized(this) {
            dataLandButton = mDirtyFlags
            mDirtyFlags = 0L
        }
        val viewModel = mViewModel
        var ViewModelButtonJavaLangString : String? = null
        var ViewModelUserHintJavaLangString : String? = null
        var ViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged : OnTextChangedImpl? = null
        var ViewModelUserPromptJavaLangString : String? = null
        var ViewModelViewUtilsJavaLangBooleanSafeUnbox : Boolean = false
        var ViewModelOnEmergencyUpKotlinJvmFunctionsFunction0 : Function0Impl? = null
        var ViewModelUserNameJavaLangString : String? = null
        var ViewModelUserErrorJavaLangCharSequence : CharSequence? = null
        var ViewModelUserBitmapAndroidGraphicsBitmap1 : Bitmap? = null
        var ViewModelLightTheme1JavaLangBooleanSafeUnbox : Boolean = false
        var ViewModelTitleJavaLangString : String? = null
        var ViewModelConnecting1JavaLangBooleanSafeUnbox : Boolean = false
        var ViewModelShowProfile : Boolean = false
        var ViewModelOnEmergencyDownKotlinJvmFunctionsFunction0 : Function0Impl1? = null
        var ViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener : OnBitmapChangeListenerImpl? = null
        var ViewModelValidUserName1JavaLangString : String? = null
        var ViewModelEmergencyVisible : Boolean = false
        var ViewModelAccountName1JavaLangString : String? = null
        // The read phase. Example: when only the title LiveData emits, the flags are 0x10. This
        // block runs, the 0x3000 block is skipped, the 0x3010 block reads and re-registers slot 4,
        // and later only toolbar.setTitle is called.
        if ((dataLandButton and 0x3fffL) != 0L) {

                // Runs only on a full invalidate or a view-model swap. With a null model, the
                // listeners stay null and both visibility flags stay false.
                if ((dataLandButton and 0x3000L) != 0L && viewModel != null) {
                        // read viewModel::onEmergencyUp
                        var emergencyUpListener = mViewModelOnEmergencyUpKotlinJvmFunctionsFunction0
                        // Creates the adapter once. setValue returns the same instance, now
                        // pointing at the current model.
                        if (emergencyUpListener == null) {
                            emergencyUpListener = Function0Impl()
                            mViewModelOnEmergencyUpKotlinJvmFunctionsFunction0 = emergencyUpListener
                        }
                        ViewModelOnEmergencyUpKotlinJvmFunctionsFunction0 = emergencyUpListener.setValue(viewModel)
                        // isFeatureEnabled is read as a plain property rather than observed, so it
                        // is picked up again only when bit 0x1000 or 0x2000 is set.
                        ViewModelShowProfile = viewModel.isFeatureEnabled
                        // read viewModel::onBitmapChanged
                        var bitmapListener = mViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener
                        if (bitmapListener == null) {
                            bitmapListener = OnBitmapChangeListenerImpl()
                            mViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener = bitmapListener
                        }
                        ViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener = bitmapListener.setValue(viewModel)
                        // read viewModel::onTextChanged
                        var textListener = mViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged
                        if (textListener == null) {
                            textListener = OnTextChangedImpl()
                            mViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = textListener
                        }
                        ViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = textListener.setValue(viewModel)
                        // read viewModel::onEmergencyDown
                        var emergencyDownListener = mViewModelOnEmergencyDownKotlinJvmFunctionsFunction0
                        if (emergencyDownListener == null) {
                            emergencyDownListener = Function0Impl1()
                            mViewModelOnEmergencyDownKotlinJvmFunctionsFunction0 = emergencyDownListener
                        }
                        ViewModelOnEmergencyDownKotlinJvmFunctionsFunction0 = emergencyDownListener.setValue(viewModel)
                        // Read the same way. It controls whether both the emergency view and its
                        // spacer are visible.
                        ViewModelEmergencyVisible = viewModel.isReconnectAllowed
                }
                if ((dataLandButton and 0x3001L) != 0L) {
                        // read viewModel.getButtonText()
                        val data = viewModel?.getButtonText()
                        // Points observer slot 0 at this LiveData, so its later emissions reach
                        // onFieldChange with localFieldId 0. A value that was never set comes
                        // through as null text.
                        updateLiveDataRegistration(0, data)
                        ViewModelButtonJavaLangString = data?.value
                }
                if ((dataLandButton and 0x3002L) != 0L) {
                        // read viewModel.getUserError()
                        val data = viewModel?.getUserError()
                        updateLiveDataRegistration(1, data)
                        ViewModelUserErrorJavaLangCharSequence = data?.value
                }
                if ((dataLandButton and 0x3004L) != 0L) {
                        // read viewModel.getTip()
                        val data = viewModel?.getTip()
                        updateLiveDataRegistration(2, data)
                        ViewModelUserPromptJavaLangString = data?.value
                }
                if ((dataLandButton and 0x3008L) != 0L) {
                        // read viewModel.getUserName()
                        val data = viewModel?.getUserName()
                        updateLiveDataRegistration(3, data)
                        ViewModelUserNameJavaLangString = data?.value
                }
                if ((dataLandButton and 0x3010L) != 0L) {
                        // read viewModel.title
                        val data = viewModel?.title
                        updateLiveDataRegistration(4, data)
                        ViewModelTitleJavaLangString = data?.value
                }
                if ((dataLandButton and 0x3020L) != 0L) {
                        // read viewModel.getAvatar()
                        val data = viewModel?.getAvatar()
                        updateLiveDataRegistration(5, data)
                        ViewModelUserBitmapAndroidGraphicsBitmap1 = data?.value
                }
                if ((dataLandButton and 0x3040L) != 0L) {
                        // read viewModel.getConnecting()
                        val data = viewModel?.getConnecting()
                        updateLiveDataRegistration(6, data)
                        // A missing Boolean value, or a null view model, counts as false, so the
                        // views come out enabled and without progress.
                        ViewModelConnecting1JavaLangBooleanSafeUnbox = data?.value?:false
                }
                if ((dataLandButton and 0x3080L) != 0L) {
                        // read viewModel.getAccountName()
                        val data = viewModel?.getAccountName()
                        updateLiveDataRegistration(7, data)
                        ViewModelAccountName1JavaLangString = data?.value
                }
                if ((dataLandButton and 0x3100L) != 0L) {
                        // read viewModel.getNameHint()
                        val data = viewModel?.getNameHint()
                        updateLiveDataRegistration(8, data)
                        ViewModelUserHintJavaLangString = data?.value
                }
                if ((dataLandButton and 0x3200L) != 0L) {
                        // read viewModel.lightTheme
                        val data = viewModel?.lightTheme
                        updateLiveDataRegistration(9, data)
                        // Falls back to false in the same way when the model or the value is
                        // missing.
                        ViewModelLightTheme1JavaLangBooleanSafeUnbox = data?.value?:false
                }
                if ((dataLandButton and 0x3400L) != 0L) {
                        // read viewModel.getValidUserName()
                        val data = viewModel?.getValidUserName()
                        updateLiveDataRegistration(10, data)
                        ViewModelValidUserName1JavaLangString = data?.value
                }
                if ((dataLandButton and 0x3800L) != 0L) {
                        // read viewModel.getHasUserError()
                        val data = viewModel?.getHasUserError()
                        updateLiveDataRegistration(11, data)
                        // Falls back to false, which hides the error view.
                        ViewModelViewUtilsJavaLangBooleanSafeUnbox = data?.value?:false
                }
        }
        // While connecting, the button, the name field and the profile are disabled, and the
        // button shows its progress state.
        if ((dataLandButton and 0x3040L) != 0L) {
            BindingAdapters.setDisabled(this.button, ViewModelConnecting1JavaLangBooleanSafeUnbox)
            BindingAdapters.setShowProgress(this.button, ViewModelConnecting1JavaLangBooleanSafeUnbox)
            BindingAdapters.setDisabled(this.editText, ViewModelConnecting1JavaLangBooleanSafeUnbox)
            BindingAdapters.setDisabled(this.profile, ViewModelConnecting1JavaLangBooleanSafeUnbox)
        }
        if ((dataLandButton and 0x2000L) != 0L) {
            this.button.setOnClickListener(mCallback8)
        }
        if ((dataLandButton and 0x3001L) != 0L) {
            TextViewBindingAdapter.setText(this.button, ViewModelButtonJavaLangString)
        }
        if ((dataLandButton and 0x3100L) != 0L) {
            this.editText.setHint(ViewModelUserHintJavaLangString)
        }
        if ((dataLandButton and 0x3008L) != 0L) {
            TextViewBindingAdapter.setText(this.editText, ViewModelUserNameJavaLangString)
        }
        if ((dataLandButton and 0x3000L) != 0L) {
            // Only the on-text-changed hook is installed. The before-change and after-change hooks
            // are passed as null.
            TextViewBindingAdapter.setTextWatcher(this.editText, null, ViewModelOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged, null, null)
            BindingAdapters.setVisible(this.emergency, ViewModelEmergencyVisible)
            // Assigned only when non-null. Without a view model, the emergency view keeps whatever
            // handlers it already had.
            ViewModelOnEmergencyDownKotlinJvmFunctionsFunction0?.let { this.emergency.onDown = it }
            ViewModelOnEmergencyUpKotlinJvmFunctionsFunction0?.let { this.emergency.onUp = it }
            BindingAdapters.setVisible(this.emergencySpace, ViewModelEmergencyVisible)
            this.profile.setShowProfile(ViewModelShowProfile)
            // Gets both the previous and the current listener, so the old one can be replaced on
            // the profile.
            BindingAdapters.setOnBitmapChangeListener(this.profile, mOldViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener, ViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener)
        }
        if ((dataLandButton and 0x3800L) != 0L) {
            // Visibility follows getHasUserError, while the text comes separately from
            // getUserError.
            BindingAdapters.setVisible(this.error, ViewModelViewUtilsJavaLangBooleanSafeUnbox)
        }
        if ((dataLandButton and 0x3002L) != 0L) {
            TextViewBindingAdapter.setText(this.error, ViewModelUserErrorJavaLangCharSequence)
        }
        if ((dataLandButton and 0x3004L) != 0L) {
            TextViewBindingAdapter.setText(this.label, ViewModelUserPromptJavaLangString)
        }
        if ((dataLandButton and 0x3020L) != 0L) {
            // With a null bitmap, null is passed straight to the adapter.
            BindingAdapters.setBitmap(this.profile, ViewModelUserBitmapAndroidGraphicsBitmap1)
        }
        if ((dataLandButton and 0x3200L) != 0L) {
            BindingAdapters.setLightTheme(this.profile, ViewModelLightTheme1JavaLangBooleanSafeUnbox)
        }
        if ((dataLandButton and 0x3080L) != 0L) {
            this.profile.setAccountName(ViewModelAccountName1JavaLangString)
        }
        if ((dataLandButton and 0x3400L) != 0L) {
            this.profile.setName(ViewModelValidUserName1JavaLangString)
        }
        if ((dataLandButton and 0x3010L) != 0L) {
            this.toolbar.setTitle(ViewModelTitleJavaLangString)
        }
        if ((dataLandButton and 0x3000L) != 0L) {
            // remembered so the adapter can swap the old listener for the new one next time
            mOldViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener = ViewModelOnBitmapChangedComSeldezoUiShareddevicespluginOnBitmapChangeListener
        }
    }

    // callback impls
    final override fun _internalCallbackOnClick(sourceId : Int , callbackArg_0: android.view.View) {
        // localize variables for thread safety
        val viewModel = mViewModel
        // The click does nothing unless a view model is bound. sourceId is not checked, since
        // mCallback8 is the only callback created.
        if (viewModel != null) {
            viewModel.startShift()
        }
    }

    /**
     * Backs the emergency view's onUp. invoke calls release on the shared EmergencyController
     * instance.
     */
    open class Function0Impl : () -> Unit {
        private var value: StartShiftViewModel? = null
        /**
         * Returns null for a null model, so the binding treats that as no listener. Otherwise it
         * returns this same instance.
         */
        fun setValue(value : StartShiftViewModel?) : Function0Impl? {
            this.value = value
            return if(value == null) null else this
        }

        override fun invoke() {
            // viewModel::onEmergencyUp
            EmergencyController.instance.release()
        }
    }

    /**
     * Backs onDown. invoke needs setValue to have stored a non-null model first, because the !!
     * throws otherwise.
     */
    open class Function0Impl1 : () -> Unit {
        private var value: StartShiftViewModel? = null
        fun setValue(value : StartShiftViewModel?) : Function0Impl1? {
            this.value = value
            return if(value == null) null else this
        }

        override fun invoke() {
            value!!.onEmergencyDown()
        }
    }

    /**
     * Passes profile bitmap changes to the view model's setAvatar, using the model stored by
     * setValue.
     */
    open class OnBitmapChangeListenerImpl : BitmapChangeListener {
        private var value: StartShiftViewModel? = null
        fun setValue(value : StartShiftViewModel?) : OnBitmapChangeListenerImpl? {
            this.value = value
            return if(value == null) null else this
        }
        /**
         * Only the bitmap is forwarded; the save-to-gallery flag is not passed on.
         */
        override fun onBitmapChanged(bitmap : android.graphics.Bitmap?, saveToGallery : Boolean) {
            value!!.setAvatar(bitmap)
        }
    }

    /**
     * Passes each edit in the name field to the view model.
     */
    open class OnTextChangedImpl : TextViewBindingAdapter.OnTextChanged {
        private var value: StartShiftViewModel? = null
        fun setValue(value : StartShiftViewModel?) : OnTextChangedImpl? {
            this.value = value
            return if(value == null) null else this
        }
        override fun onTextChanged(sequence : CharSequence?, start : Int, before : Int, count : Int) {
            // Sends the whole current text and ignores start, before and count. A null sequence
            // becomes an empty string.
            value!!.setUserName(sequence ?: "")
        }
    }
}
