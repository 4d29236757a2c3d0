/*
 * Holds the state of a screen offering four selectable features and a survey. Its texts and work
 * URL are read through getString. loadSurvey fills the survey texts and the feature rows' titles
 * and descriptions from their localization keys. saveSelectedFeatures logs the analytics types of
 * the enabled rows, then calls back. defaultFeatures lives in the companion, so every instance
 * shares the same item objects and their enabled state.
 */
package com.seldezo.ui.addons.transform

import androidx.lifecycle.MutableLiveData
import com.seldezo.client.core.analytics.AppEvent.AppEventFactory
import com.seldezo.client.core.analytics.AppEvent.TransformerFeature
import com.seldezo.core.AppState
import com.seldezo.core.ColorIds
import com.seldezo.core.cache.IconFactory
import com.seldezo.core.cache.IconStyle
import com.seldezo.ui.viewmodel.BaseViewModel

internal class TransformViewModel(environment: TransformModel) : BaseViewModel<TransformModel>(environment) {
    /**
     * Set only by loadSurvey; null before it runs.
     */
    var surveyLinkText: CharSequence? = null
        private set
    val surveySubtitle = MutableLiveData<CharSequence>()
    val workUrl: String = getString("transform_seldezo_work_url")
    val featuresLive = MutableLiveData<List<TransformFeatureItem>>()
    val surveyButtonTitle = MutableLiveData<CharSequence>()

    init {
        featuresLive.value = defaultFeatures
    }

    companion object {
        /**
         * Built once, when the companion is first initialized, so the third icon colour reflects
         * the theme at that moment only.
         */
        val defaultFeatures = listOf(
            TransformFeatureItem(
                "transform_feature_1",
                "transform_feature_1_description",
                "ic_centralized_management",
                IconFactory.getBlueColor(IconStyle.DEFAULT_PASTEL),
                TransformerFeature.CONSOLE
            ),
            TransformFeatureItem(
                "transform_feature_2",
                "transform_feature_2_description",
                "ic_locked",
                IconFactory.getOrangeColor(IconStyle.DEFAULT_PASTEL),
                TransformerFeature.PRIVATE_NETWORK
            ),
            TransformFeatureItem(
                "transform_feature_3",
                "transform_feature_3_description",
                "ic_location",
                AppState.getAppContext().resources.getColor(if (IconFactory.isDarkTheme) ColorIds.ic_purple_light else ColorIds.ic_purple_dark),
                TransformerFeature.LOCATION_TRACKING
            ),
            TransformFeatureItem(
                "transform_feature_4",
                "transform_feature_4_description",
                "ic_alert_message",
                IconFactory.getRedColor(IconStyle.DEFAULT_PASTEL),
                TransformerFeature.EMERGENCY
            ),
        )
    }

    fun loadSurvey() {
        val surveyLink = getString("transform_survey_link_text")
        surveyLinkText = surveyLink

        val surveySubTitle = getString("transform_survey_subtitle")
        // Every occurrence of %link% in the subtitle is replaced by the link text, which is also
        // kept in surveyLinkText.
        setIfChanged(surveySubtitle, surveySubTitle.replace("%link%", surveyLink))

        setIfChanged(surveyButtonTitle, getString("transform_survey_button_title"))

        // Updates the shared defaultFeatures items, which are what featuresLive holds unless it
        // has been given another list.
        defaultFeatures.forEach { feature->
            setIfChanged(feature.getText(), getString(feature.getTextLocalization()))
            setIfChanged(feature.getDescription(), getString(feature.getDescriptionLocalization()))
        }
    }

    fun saveSelectedFeatures(onReady: () -> Unit) {
        // Only items whose enabled value is exactly true are logged, so a null value counts as
        // off. The list is null if featuresLive has no value.
        val feature = featuresLive.value?.filter {
            it.getEnabled().value == true
        }?.map {
            it.getAnalyticsType()
        }

        // If analytics is null nothing is logged, but onReady still runs.
        environment.analytics?.logEvent(AppEventFactory.transformersFeatures(feature))
        onReady()
    }
}
