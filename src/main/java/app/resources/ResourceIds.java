/*
 * Holds int identifiers for named resources as compile-time constants. Because each is static
 * final with a constant value, Java copies the number into every class that reads it, so changing
 * a value means recompiling those classes. The values are distinct and rise in declaration order,
 * with gaps at several points, so they do not form a dense range.
 */
package app.resources;

public final class ResourceIds {
    /**
     * The abc_ group: entries named for the action bar, action mode, activity chooser, search
     * view, share action provider and toolbar.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    public static final int app_name = 2131820580;
    /**
     * The parrott_ group: button captions for launching an application, mute, speed dial and a
     * third-party application, and menu options for apps, the rennotia app, more features, mute
     * and speed dial, each option with description and selected variants.
     */
    public static final int parrott_button_caption_launch_an_application = 2131820698;
    public static final int parrott_button_caption_mute = 2131820699;
    public static final int parrott_button_caption_speed_dial = 2131820700;
    public static final int parrott_button_caption_third_party_application = 2131820701;
    public static final int parrott_menu_option_apps = 2131820702;
    public static final int parrott_menu_option_rennotia_app = 2131820703;
    public static final int parrott_menu_option_rennotia_more_features = 2131820704;
    public static final int parrott_menu_option_description_apps = 2131820705;
    public static final int parrott_menu_option_description_rennotia_app = 2131820706;
    public static final int parrott_menu_option_description_more_features = 2131820707;
    public static final int parrott_menu_option_description_mute = 2131820708;
    public static final int parrott_menu_option_description_speed_dial = 2131820709;
    public static final int parrott_menu_option_mute = 2131820710;
    public static final int parrott_menu_option_selected_app = 2131820711;
    public static final int parrott_menu_option_selected_rennotia_app = 2131820712;
    public static final int parrott_menu_option_selected_more_features = 2131820713;
    public static final int parrott_menu_option_selected_mute = 2131820714;
    public static final int parrott_menu_option_selected_speed_dial = 2131820715;
    public static final int parrott_menu_option_speed_dial = 2131820716;
    /**
     * The two remaining entries close the list at the highest values.
     */
    public static final int search_menu_title = 2131820723;
    public static final int status_bar_notification_info_overflow = 2131820724;
}
