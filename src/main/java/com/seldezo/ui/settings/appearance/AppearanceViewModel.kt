/*
 * Backs the appearance settings screen, exposing LiveData for the language list, theme choice,
 * font booster and orientation lock. The constructor reads four settings from the delegate's
 * client and registers a screen listener. It then calls getClient to fill every list and value
 * before binding the UI values to the settings through converters. Booster state flows from the
 * stored percent into boosterStep, then into boosterStepPending, then into the label text.
 * Observers attached in init are detached in onCleared.
 */
package com.seldezo.ui.settings.appearance

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.session.StringUtils
import settings.SettingEntryLogger
import app.text2.FileEntry
import com.seldezo.ui.settingsmodel.ScreenListener
import com.seldezo.ui.settingsmodel.SettingsViewModel

class AppearanceViewModel(environment: AppearanceSettings) : SettingsViewModel<AppearanceSettings>(environment, true) {
    /**
     * Formats theme values for the analytics logger: true is logged as "White", false as "Black".
     */
    private object ThemeLabelMapper : Function1<Boolean, String?> {
        override fun invoke(v: Boolean): String? = if (v) "White" else "Black"
    }

    /**
     * The environment must be an AppearanceSettingsDelegate, or this cast throws during
     * construction.
     */
    private val languageSetting = (environment as AppearanceSettingsDelegate).client.getLanguage()
    private val themeSetting = environment.client.getLightTheme()
    private val boosterSetting = environment.client.getFontBoost()
    private val orientationSetting = environment.client.getFixedOrientation()
    /**
     * Re-runs updateBooster whenever the booster setting changes; it is attached in init and
     * removed in onCleared.
     */
    private val changeListener = createObserver { onBoosterChanged() }
    private val themeObserver = SettingEntryLogger(environment.analytics, themeSetting).apply { withFormatter(ThemeLabelMapper) }
    private val boosterObserver = SettingEntryLogger(environment.analytics, boosterSetting)
    private val orientationObserver = SettingEntryLogger(environment.analytics, orientationSetting)

    private val optionsTitleSource = MutableLiveData<String>()
    private val languageTitleSource = MutableLiveData<String>()
    private val languagesSource = MutableLiveData<List<String>>()
    private val languagesAvailableSource = MutableLiveData<Boolean>()
    private val themeTitleSource = MutableLiveData<String>()
    private val themeNamesSource = MutableLiveData<List<String>>()
    private val boosterTitleSource = MutableLiveData<String>()
    private val boosterTextSource = MutableLiveData<String>()
    private val boosterEnabledSource = MutableLiveData<Boolean>()
    private val boosterDisabledSource = MutableLiveData<Boolean>()
    private val orientationTitleSource = MutableLiveData<String>()

    val optionsTitle: LiveData<String> = optionsTitleSource
    val languageTitle: LiveData<String> = languageTitleSource
    val languages: LiveData<List<String>> = languagesSource
    val languagesAvailable: LiveData<Boolean> = languagesAvailableSource
    val selectedLanguage = MutableLiveData<Int>()
    val themeTitle: LiveData<String> = themeTitleSource
    val themeNames: LiveData<List<String>> = themeNamesSource
    val themeSelection = MutableLiveData<Int>()
    val boosterTitle: LiveData<String> = boosterTitleSource
    val boosterText: LiveData<String> = boosterTextSource
    val boosterStep = MutableLiveData<Int>()
    /**
     * Receives every boosterStep value (see init); the text shows this value instead of
     * boosterStep while the booster is disabled.
     */
    val boosterStepPending = MutableLiveData<Int>()
    /**
     * At 25 percent per step, the highest step corresponds to 150 percent.
     */
    val maxBoosterStep: Int = 6
    val boosterEnabled: LiveData<Boolean> = boosterEnabledSource
    val boosterDisabled: LiveData<Boolean> = boosterDisabledSource
    val orientationLocked = MutableLiveData<Boolean>()
    val orientationTitle: LiveData<String> = orientationTitleSource

    /**
     * Assigned only by loadLanguages; languageFileAt reads it, so loadLanguages must run before
     * any language conversion.
     */
    private lateinit var languageList: List<FileEntry>

    init {
        // Rebuilds the language list whenever the environment reports new languages.
        environment.addEventListener(object : ScreenListener {
            override fun onLanguagesUpdated() {
                onLanguagesChanged()
            }
        })
        // Must come before the bindings below, so that languageList exists and every value is
        // filled when they start.
        getClient()

        // Stores the file name at the chosen index; a null index throws here.
        observeConfigWithConverter(selectedLanguage, this.languageSetting) { languageFileAt(it!!) }
        // Index 1 is the second name in themeNames, which is stored as true.
        observeConfigWithConverter(themeSelection, this.themeSetting) { it == 1 }
        // The booster setting is stored in percent, the UI works in steps of 25
        observeConfigWithConverter(boosterStep, this.boosterSetting) { it!! * 25 }
        // Changing boosterStep also changes the pending step, and that change refreshes the text
        // on the next line.
        observeLiveData(boosterStep) { boosterStepPending.value = it }
        observeLiveData(boosterStepPending) { onBoosterStepChanged() }
        // Locking stores the current orientation; unlocking stores -1.
        observeConfigWithConverter(orientationLocked, this.orientationSetting) { orientationIfLocked(it!!) }

        boosterSetting.addObserver(changeListener)
        boosterSetting.addObserver(boosterObserver)
        themeSetting.addObserver(themeObserver)
        orientationSetting.addObserver(orientationObserver)
    }

    /**
     * -1 is the unlocked marker that getClient also checks.
     */
    private fun orientationIfLocked(il: Boolean): Int = if (il) environment.getCurrentOrientation() else -1

    /**
     * Bounds-checked, so an index of -1 (no match) or one past the end does not throw.
     */
    private fun languageFileAt(it: Int): String = if (it < 0 || it >= languageList.size) "" else languageList[it].file

    private fun onBoosterChanged() {
        updateBooster()
    }

    private fun onBoosterStepChanged() {
        updateBoosterText()
    }

    private fun onLanguagesChanged() {
        loadLanguages()
    }

    /**
     * The two flags are always exact opposites. The stored percent becomes a step by integer
     * division, so 60 gives step 2.
     */
    private fun updateBooster() {
        val lv = boosterSetting.isLocal
        setIfChanged(boosterEnabledSource, lv)
        setIfChanged(boosterDisabledSource, !lv)
        setIfChanged(boosterStep, boosterSetting.value / 25)
        updateBoosterText()
    }

    private fun updateBoosterText() {
        val bv = boosterDisabledSource.value
        // A null step counts as 0, and step 3 is shown as "+" with 75 formatted as a percent.
        val step = if (bv == true) boosterStepPending.value else boosterStep.value
        val label = "+" + StringUtils.formatPercent((step ?: 0) * 25)
        setIfChanged(boosterTextSource, label)
    }

    private fun loadLanguages() {
        val list = mutableListOf<FileEntry>()
        val strings = environment.getStrings()
        val files = strings?.getFiles() ?: emptyArray()
        // The same list object is filled below, so the search loop sees the complete list.
        languageList = list
        if (files.isNotEmpty()) {
            // The automatic entry takes index 0, so the first file sits at index 1.
            list.add(NamedItem(getString("appearance_language_auto")))
            // Throws if the string source returns any null file.
            list.addAll(files.requireNoNulls())
            val selected = run {
                val language = languageSetting.value
                var idx = -1
                var i = 0
                for (f in languageList) {
                    // Names are compared case-insensitively against the stored language value.
                    if (StringUtils.compareIgnoreCaseNullSafe(f.file, language) == 0) {
                        idx = i
                        break
                    }
                    i++
                }
                // Stays -1 when no entry matches the chosen language.
                idx
            }
            setIfChanged(selectedLanguage, selected)
            languagesAvailableSource.value = true
        } else {
            // With no files, languages is published empty and selectedLanguage keeps its previous
            // value.
            languagesAvailableSource.value = false
        }
        val langs = ArrayList<String>(list.size)
        for (e in list) {
            langs.add(e.name)
        }
        languagesSource.value = langs
    }

    private fun loadThemes() {
        themeNamesSource.value = listOf(getString("appearance_theme_black"), getString("appearance_theme_white"))
        // The order matches themeNames: a true server value selects index 1.
        val selected = if (themeSetting.serverValue) 1 else 0
        setIfChanged(themeSelection, selected)
    }

    override fun loadData() {
        optionsTitleSource.value = getString("options_appearance")
        languageTitleSource.value = getString("appearance_language_title")
        themeTitleSource.value = getString("appearance_theme_title")
        boosterTitleSource.value = getString("appearance_font_booster")
        orientationTitleSource.value = getString("appearance_lock_screen_orientation")
    }

    override fun getClient() {
        loadLanguages()
        loadThemes()
        updateBooster()
        val locked = orientationSetting.serverValue != -1
        orientationLocked.value = locked
        loadData()
    }

    /**
     * Removes exactly the four observers that init added.
     */
    override fun onCleared() {
        super.onCleared()
        boosterSetting.removeObserver(changeListener)
        boosterSetting.removeObserver(boosterObserver)
        themeSetting.removeObserver(themeObserver)
        orientationSetting.removeObserver(orientationObserver)
    }

    /**
     * Refreshes labels, languages and themes; booster and orientation values are left unchanged.
     */
    override fun onForeground() {
        loadData()
        loadLanguages()
        loadThemes()
    }
}
