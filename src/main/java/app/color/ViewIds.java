/*
 * Holds int identifiers as public static final fields of a final class, which other code reads by
 * name; nothing here computes or changes them after the class initializes. Most fields have a
 * literal initializer, so they are constant variables, and the Java compiler copies their values
 * into every class that reads them; a changed value reaches only readers that are recompiled.
 * Nineteen fields are declared blank and assigned in the static block at the end, so readers fetch
 * them at run time and they cannot be switch case labels. The literal values rise strictly in
 * declaration order, and each value set in the static block falls into a gap in that sequence, so
 * no two fields share a value.
 */
package app.color;

/**
 * View ID constants.
 */
public final class ViewIds {

    // Assigned in the static initializer below
    public static final int active_call_channel;
    /**
     * Each blank field in this run must be assigned exactly once in the static block. Java rejects
     * the class if one is never assigned or is assigned twice, so a field added here needs a
     * matching assignment there. Reading one of these fields from another class triggers class
     * initialization first, so the reader always sees the assigned value and never the default
     * zero.
     */
    public static final int active_call_name;
    /**
     * Its value, 2131296362, is one above active_call_name (2131296361), which is one above
     * active_call_channel (2131296360). This adjacency comes only from the literals chosen in the
     * static block. No code derives one field from another, so nothing may compute a neighbour by
     * adding one.
     */
    public static final int active_call_profile;
    /**
     * The value set for this field, 2131296508, opens a run through call_queue_time (2131296513).
     * The whole run lies between buttonPanel (2131296498) and cancel_button (2131296524) in the
     * literal list, so the combined set stays free of duplicates.
     */
    public static final int call_end_button;
    public static final int call_queue_accept_btn;
    public static final int call_queue_level;
    public static final int call_queue_name;
    public static final int call_queue_profile;
    public static final int call_queue_time;
    /**
     * This field is declared before dispatch_actions but assigned after dispatch_queue_root in the
     * static block. Assignment order there has no effect because no assignment reads another
     * field. Only the declaration matters for the exactly-once rule.
     */
    public static final int driver_call_profile;
    public static final int dispatch_actions;
    public static final int dispatch_active_call_root;
    public static final int dispatch_banner_root;
    public static final int dispatch_queue_next;
    public static final int dispatch_queue_pager;
    public static final int dispatch_queue_prev;
    public static final int dispatch_queue_root;
    /**
     * The value assigned to this field, 2131297236, lies far from the other blank fields. It falls
     * between postLayout (2131297230) and progress (2131297347) in the literal list, a gap that no
     * literal field uses.
     */
    public static final int primary_text;
    public static final int secondary_text;
    /**
     * The fields with literals are sorted by character code, so upper-case names such as this one
     * come before every lower-case name. This is also the smallest value in the class, 2131296257.
     * Each later literal value is larger than the one before it.
     */
    public static final int BOTTOM_END =
            2131296257;
    public static final int BOTTOM_START =
            2131296258;
    /**
     * The values jump from BOTTOM_START (2131296258) to this field (2131296264), and the five
     * values between belong to no field in this class. Code must therefore not treat these
     * constants as a dense range or loop over them by adding one.
     */
    public static final int NO_DEBUG =
            2131296264;
    public static final int SHOW_ALL =
            2131296267;
    public static final int SHOW_PATH =
            2131296268;
    public static final int SHOW_PROGRESS =
            2131296269;
    public static final int TOP_END =
            2131296271;
    public static final int TOP_START =
            2131296272;
    public static final int accelerate =
            2131296284;
    public static final int accessibility_action_clickable_span =
            2131296285;
    /**
     * The accessibility_custom_action_ fields are sorted as strings, not by their numeric suffix,
     * and values rise by one in that string order. So _0 is 2131296286, _1 is 2131296287, and _10
     * is 2131296288. Computing _0 + 2 gives 2131296288, which is _10, not _2. Any lookup by suffix
     * has to name each field rather than add an offset.
     */
    public static final int accessibility_custom_action_0 =
            2131296286;
    public static final int accessibility_custom_action_1 =
            2131296287;
    public static final int accessibility_custom_action_10 =
            2131296288;
    public static final int accessibility_custom_action_11 =
            2131296289;
    public static final int accessibility_custom_action_12 =
            2131296290;
    public static final int accessibility_custom_action_13 =
            2131296291;
    public static final int accessibility_custom_action_14 =
            2131296292;
    public static final int accessibility_custom_action_15 =
            2131296293;
    public static final int accessibility_custom_action_16 =
            2131296294;
    public static final int accessibility_custom_action_17 =
            2131296295;
    public static final int accessibility_custom_action_18 =
            2131296296;
    public static final int accessibility_custom_action_19 =
            2131296297;
    /**
     * Suffix 2 sits after _19 (2131296297) in string order, so its value is 2131296298, eleven
     * above _1 rather than one above it. Suffixes 20 to 29 follow it in the same way.
     */
    public static final int accessibility_custom_action_2 =
            2131296298;
    public static final int accessibility_custom_action_20 =
            2131296299;
    public static final int accessibility_custom_action_21 =
            2131296300;
    public static final int accessibility_custom_action_22 =
            2131296301;
    public static final int accessibility_custom_action_23 =
            2131296302;
    public static final int accessibility_custom_action_24 =
            2131296303;
    public static final int accessibility_custom_action_25 =
            2131296304;
    public static final int accessibility_custom_action_26 =
            2131296305;
    public static final int accessibility_custom_action_27 =
            2131296306;
    public static final int accessibility_custom_action_28 =
            2131296307;
    public static final int accessibility_custom_action_29 =
            2131296308;
    /**
     * Suffix 3 follows _29 (2131296308), so its value is 2131296309. Suffixes 30 and 31 come right
     * after it, and suffixes 4 to 9 follow those. The last of these, _9, ends the run at
     * 2131296317.
     */
    public static final int accessibility_custom_action_3 =
            2131296309;
    public static final int accessibility_custom_action_30 =
            2131296310;
    public static final int accessibility_custom_action_31 =
            2131296311;
    public static final int accessibility_custom_action_4 =
            2131296312;
    public static final int accessibility_custom_action_5 =
            2131296313;
    public static final int accessibility_custom_action_6 =
            2131296314;
    public static final int accessibility_custom_action_7 =
            2131296315;
    public static final int accessibility_custom_action_8 =
            2131296316;
    public static final int accessibility_custom_action_9 =
            2131296317;
    /**
     * After accessibility_custom_action_9 (2131296317) the values skip to 2131296325, so the
     * accessibility run and the action_ run are not contiguous. The action_ names that follow then
     * rise by one each, up to action_text (2131296341).
     */
    public static final int action_bar =
            2131296325;
    public static final int action_bar_activity_content =
            2131296326;
    public static final int action_bar_container =
            2131296327;
    public static final int action_bar_root =
            2131296328;
    public static final int action_bar_spinner =
            2131296329;
    public static final int action_bar_subtitle =
            2131296330;
    public static final int action_bar_title =
            2131296331;
    public static final int action_container =
            2131296332;
    public static final int action_context_bar =
            2131296333;
    public static final int action_divider =
            2131296334;
    public static final int action_image =
            2131296335;
    public static final int action_menu_divider =
            2131296336;
    public static final int action_menu_presenter =
            2131296337;
    public static final int action_mode_bar =
            2131296338;
    public static final int action_mode_bar_stub =
            2131296339;
    public static final int action_mode_close_button =
            2131296340;
    public static final int action_text =
            2131296341;
    /**
     * The next literal after this one is activity_chooser_view_content (2131296363). The three
     * active_call_ fields from the static block (2131296360 to 2131296362) fill values between the
     * two, so the ascending list and the static block values interleave here.
     */
    public static final int actions =
            2131296353;
    public static final int activity_chooser_view_content =
            2131296363;
    public static final int add =
            2131296365;
    public static final int alertTitle =
            2131296408;
    public static final int aligned =
            2131296422;
    public static final int animateToEnd =
            2131296431;
    public static final int animateToStart =
            2131296432;
    public static final int asConfigured =
            2131296443;
    public static final int async =
            2131296444;
    public static final int auto =
            2131296445;
    public static final int autoComplete =
            2131296448;
    public static final int autoCompleteToEnd =
            2131296449;
    public static final int autoCompleteToStart =
            2131296450;
    public static final int barrier =
            2131296464;
    public static final int baseline =
            2131296465;
    public static final int blocking =
            2131296475;
    public static final int bottom =
            2131296479;
    public static final int bounce =
            2131296481;
    public static final int buttonPanel =
            2131296498;
    /**
     * Between buttonPanel (2131296498) and this value (2131296524) lie the values assigned to
     * call_end_button and the five call_queue_ fields (2131296508 to 2131296513). A new literal in
     * this range would have to avoid those six values to keep every field distinct.
     */
    public static final int cancel_button =
            2131296524;
    public static final int center =
            2131296528;
    public static final int chain =
            2131296533;
    public static final int checkbox =
            2131296539;
    public static final int checked =
            2131296541;
    public static final int chip =
            2131296542;
    /**
     * The fields chip, chip1, chip2, chip3 and chip_group hold five consecutive values, 2131296542
     * to 2131296546. Here chip + 2 happens to equal chip2, but only because no other name sorts
     * between them. The class does not guarantee this, so code must still name each field.
     */
    public static final int chip1 =
            2131296543;
    public static final int chip2 =
            2131296544;
    public static final int chip3 =
            2131296545;
    public static final int chip_group =
            2131296546;
    public static final int chronometer =
            2131296547;
    public static final int circle_center =
            2131296548;
    public static final int clear_text =
            2131296550;
    public static final int clockwise =
            2131296554;
    public static final int confirm_button =
            2131296560;
    public static final int container =
            2131296591;
    public static final int content =
            2131296592;
    public static final int contentPanel =
            2131296593;
    public static final int contiguous =
            2131296594;
    public static final int coordinator =
            2131296595;
    public static final int cos =
            2131296596;
    public static final int counterclockwise =
            2131296604;
    public static final int custom =
            2131296610;
    public static final int customPanel =
            2131296611;
    public static final int cut =
            2131296613;
    public static final int dataBinding =
            2131296616;
    public static final int date_picker_actions =
            2131296617;
    public static final int decelerate =
            2131296620;
    public static final int decelerateAndComplete =
            2131296621;
    public static final int decor_content_parent =
            2131296623;
    public static final int default_activity_button =
            2131296624;
    public static final int deltaRelative =
            2131296627;
    public static final int design_bottom_sheet =
            2131296631;
    public static final int design_menu_item_action_area =
            2131296632;
    public static final int design_menu_item_action_area_stub =
            2131296633;
    public static final int design_menu_item_text =
            2131296634;
    public static final int design_navigation_view =
            2131296635;
    public static final int dialog_button =
            2131296726;
    /**
     * The static block places dispatch_actions at 2131296733, one above this value (2131296732).
     * The other dispatch_ fields run up to 2131296740, below dragDown (2131296744). Inside that
     * run, 2131296735 is assigned to no field, so the dispatch_ values are not one unbroken range.
     */
    public static final int disjoint =
            2131296732;
    public static final int dragDown =
            2131296744;
    public static final int dragEnd =
            2131296745;
    public static final int dragLeft =
            2131296746;
    public static final int dragRight =
            2131296747;
    public static final int dragStart =
            2131296748;
    public static final int dragUp =
            2131296749;
    /**
     * The value just below, 2131296756, is assigned in the static block to driver_call_profile.
     * That field sorts between dragUp (2131296749) and this one in name order as well, although it
     * is declared and assigned elsewhere.
     */
    public static final int dropdown_menu =
            2131296757;
    public static final int easeIn =
            2131296759;
    public static final int easeInOut =
            2131296760;
    public static final int easeOut =
            2131296761;
    public static final int edit_query =
            2131296764;
    public static final int elastic =
            2131296766;
    public static final int end =
            2131296776;
    public static final int endToStart =
            2131296777;
    public static final int expand_activities_button =
            2131296788;
    public static final int expanded_menu =
            2131296789;
    public static final int fade =
            2131296792;
    public static final int fill =
            2131296797;
    public static final int filled =
            2131296800;
    public static final int fixed =
            2131296812;
    public static final int flip =
            2131296816;
    public static final int floating =
            2131296819;
    public static final int forever =
            2131296824;
    public static final int ghost_view =
            2131296827;
    public static final int ghost_view_holder =
            2131296828;
    public static final int gone =
            2131296829;
    public static final int group_divider =
            2131296833;
    public static final int guideline =
            2131296836;
    public static final int header_title =
            2131296838;
    public static final int home =
            2131296843;
    public static final int honorRequest =
            2131296845;
    public static final int icon =
            2131296847;
    public static final int icon_group =
            2131296849;
    public static final int ignore =
            2131296852;
    public static final int ignoreRequest =
            2131296853;
    public static final int image =
            2131296856;
    public static final int info =
            2131296873;
    public static final int invisible =
            2131296886;
    public static final int inward =
            2131296892;
    public static final int italic =
            2131296893;
    public static final int item_touch_helper_previous_elevation =
            2131296898;
    public static final int jumpToEnd =
            2131296899;
    public static final int jumpToStart =
            2131296900;
    public static final int labelGroup =
            2131296903;
    public static final int labeled =
            2131296904;
    public static final int largeLabel =
            2131296907;
    public static final int layout =
            2131296908;
    public static final int left =
            2131296909;
    public static final int leftToRight =
            2131296911;
    public static final int line1 =
            2131296919;
    public static final int line3 =
            2131296920;
    public static final int linear =
            2131296921;
    public static final int listMode =
            2131296925;
    public static final int list_item =
            2131296926;
    public static final int masked =
            2131296961;
    /**
     * The material_clock_, material_hour_, material_minute_ and material_timepicker_ fields,
     * ending with material_value_index, hold consecutive values from 2131296963 to 2131296981. In
     * this block alphabetical order and numeric order match step by step.
     */
    public static final int material_clock_display =
            2131296963;
    public static final int material_clock_face =
            2131296964;
    public static final int material_clock_hand =
            2131296965;
    public static final int material_clock_period_am_button =
            2131296966;
    public static final int material_clock_period_pm_button =
            2131296967;
    public static final int material_clock_period_toggle =
            2131296968;
    public static final int material_hour_text_input =
            2131296969;
    public static final int material_hour_tv =
            2131296970;
    public static final int material_label =
            2131296971;
    public static final int material_minute_text_input =
            2131296972;
    public static final int material_minute_tv =
            2131296973;
    public static final int material_textinput_timepicker =
            2131296974;
    public static final int material_timepicker_cancel_button =
            2131296975;
    public static final int material_timepicker_container =
            2131296976;
    public static final int material_timepicker_edit_text =
            2131296977;
    public static final int material_timepicker_mode_button =
            2131296978;
    public static final int material_timepicker_ok_button =
            2131296979;
    public static final int material_timepicker_view =
            2131296980;
    public static final int material_value_index =
            2131296981;
    /**
     * The values jump from material_value_index (2131296981) to 2131297004 here, and the menu_
     * fields that follow have gaps between them. For example, menu_change_status is 2131297006
     * while menu_clear_notifications is 2131297012.
     */
    public static final int menu_cancel_reconnect =
            2131297004;
    public static final int menu_cancel_shift =
            2131297005;
    public static final int menu_change_status =
            2131297006;
    public static final int menu_clear_notifications =
            2131297012;
    public static final int menu_end_shift =
            2131297029;
    public static final int menu_exit =
            2131297030;
    public static final int menu_options =
            2131297041;
    public static final int menu_replay_last_message =
            2131297053;
    public static final int menu_sign_out =
            2131297080;
    public static final int message =
            2131297091;
    public static final int middle =
            2131297099;
    public static final int mini =
            2131297101;
    public static final int month_grid =
            2131297102;
    public static final int month_navigation_bar =
            2131297103;
    public static final int month_navigation_fragment_toggle =
            2131297104;
    public static final int month_navigation_next =
            2131297105;
    public static final int month_navigation_previous =
            2131297106;
    public static final int month_title =
            2131297107;
    public static final int motion_base =
            2131297109;
    /**
     * From mtrl_anchor_parent (2131297110) through multiply (2131297133) the values rise by
     * exactly one per field. This matches the string order of the mtrl_ names, where
     * mtrl_calendar_ sorts before mtrl_card_ and mtrl_picker_.
     */
    public static final int mtrl_anchor_parent =
            2131297110;
    public static final int mtrl_calendar_day_selector_frame =
            2131297111;
    public static final int mtrl_calendar_days_of_week =
            2131297112;
    public static final int mtrl_calendar_frame =
            2131297113;
    public static final int mtrl_calendar_main_pane =
            2131297114;
    public static final int mtrl_calendar_months =
            2131297115;
    public static final int mtrl_calendar_selection_frame =
            2131297116;
    public static final int mtrl_calendar_text_input_frame =
            2131297117;
    public static final int mtrl_calendar_year_selector_frame =
            2131297118;
    public static final int mtrl_card_checked_layer_id =
            2131297119;
    public static final int mtrl_child_content_container =
            2131297120;
    public static final int mtrl_internal_children_alpha_tag =
            2131297121;
    public static final int mtrl_motion_snapshot_view =
            2131297122;
    public static final int mtrl_picker_fullscreen =
            2131297123;
    public static final int mtrl_picker_header =
            2131297124;
    public static final int mtrl_picker_header_selection_text =
            2131297125;
    public static final int mtrl_picker_header_title_and_selection =
            2131297126;
    public static final int mtrl_picker_header_toggle =
            2131297127;
    public static final int mtrl_picker_text_input_date =
            2131297128;
    public static final int mtrl_picker_text_input_range_end =
            2131297129;
    public static final int mtrl_picker_text_input_range_start =
            2131297130;
    public static final int mtrl_picker_title_text =
            2131297131;
    public static final int mtrl_view_tag_bottom_padding =
            2131297132;
    public static final int multiply =
            2131297133;
    public static final int navigation_header_container =
            2131297144;
    public static final int none =
            2131297152;
    public static final int normal =
            2131297153;
    public static final int notification_background =
            2131297156;
    public static final int notification_main_column =
            2131297157;
    public static final int notification_main_column_container =
            2131297158;
    public static final int off =
            2131297163;
    public static final int on =
            2131297166;
    public static final int onAttachStateChangeListener =
            2131297167;
    public static final int onDateChanged =
            2131297168;
    public static final int outline =
            2131297185;
    public static final int outward =
            2131297186;
    public static final int packed =
            2131297188;
    public static final int parallax =
            2131297209;
    public static final int parent =
            2131297210;
    public static final int parentPanel =
            2131297211;
    public static final int parentRelative =
            2131297212;
    public static final int parent_matrix =
            2131297213;
    public static final int password_toggle =
            2131297214;
    public static final int path =
            2131297215;
    public static final int pathRelative =
            2131297216;
    public static final int percent =
            2131297218;
    public static final int pin =
            2131297223;
    public static final int position =
            2131297229;
    public static final int postLayout =
            2131297230;
    /**
     * This value, 2131297347, is far above postLayout (2131297230). The blank field primary_text
     * (2131297236) falls inside this gap, so the ascending literal list has no field with that
     * value.
     */
    public static final int progress =
            2131297347;
    public static final int progress_circular =
            2131297348;
    public static final int progress_horizontal =
            2131297349;
    public static final int radio =
            2131297361;
    public static final int rectangles =
            2131297376;
    public static final int reverseSawtooth =
            2131297415;
    public static final int right =
            2131297416;
    public static final int rightToLeft =
            2131297418;
    public static final int right_icon =
            2131297420;
    public static final int right_side =
            2131297421;
    public static final int rounded =
            2131297426;
    public static final int row_index_key =
            2131297427;
    public static final int save_non_transition_alpha =
            2131297431;
    public static final int save_overlay_view =
            2131297432;
    public static final int sawtooth =
            2131297433;
    public static final int scale =
            2131297436;
    public static final int screen =
            2131297441;
    public static final int scrollIndicatorDown =
            2131297443;
    public static final int scrollIndicatorUp =
            2131297444;
    public static final int scrollView =
            2131297445;
    public static final int scrollable =
            2131297446;
    public static final int search_badge =
            2131297449;
    public static final int search_bar =
            2131297450;
    public static final int search_button =
            2131297451;
    public static final int search_close_btn =
            2131297452;
    public static final int search_edit_frame =
            2131297453;
    public static final int search_go_btn =
            2131297454;
    public static final int search_mag_icon =
            2131297455;
    public static final int search_plate =
            2131297456;
    public static final int search_src_text =
            2131297457;
    /**
     * Between this value (2131297460) and select_dialog_listview (2131297463), the static block
     * assigns 2131297461 to secondary_text. Thus 2131297462 belongs to no field, while its
     * neighbours on both sides do.
     */
    public static final int search_voice_btn =
            2131297460;
    public static final int select_dialog_listview =
            2131297463;
    public static final int selected =
            2131297464;
    public static final int selection_type =
            2131297466;
    public static final int shortcut =
            2131297486;
    public static final int sin =
            2131297507;
    public static final int slide =
            2131297510;
    public static final int smallLabel =
            2131297512;
    public static final int snackbar_action =
            2131297514;
    public static final int snackbar_text =
            2131297518;
    public static final int spacer =
            2131297524;
    public static final int spline =
            2131297526;
    public static final int split_action_bar =
            2131297527;
    public static final int spread =
            2131297528;
    public static final int spread_inside =
            2131297529;
    public static final int square =
            2131297530;
    public static final int src_atop =
            2131297531;
    public static final int src_in =
            2131297532;
    public static final int src_over =
            2131297533;
    public static final int standard =
            2131297534;
    public static final int start =
            2131297535;
    public static final int startHorizontal =
            2131297536;
    public static final int startToEnd =
            2131297538;
    public static final int startVertical =
            2131297539;
    public static final int staticLayout =
            2131297541;
    public static final int staticPostLayout =
            2131297542;
    public static final int stop =
            2131297551;
    public static final int stretch =
            2131297552;
    public static final int submenuarrow =
            2131297553;
    public static final int submit_area =
            2131297554;
    public static final int tabMode =
            2131297562;
    /**
     * The tag_ fields hold eight consecutive values, 2131297563 to 2131297570. Their order follows
     * the string order of the rest of each name, so tag_screen_reader_focusable comes after
     * tag_accessibility_pane_title and before tag_transition_group.
     */
    public static final int tag_accessibility_actions =
            2131297563;
    public static final int tag_accessibility_clickable_spans =
            2131297564;
    public static final int tag_accessibility_heading =
            2131297565;
    public static final int tag_accessibility_pane_title =
            2131297566;
    public static final int tag_screen_reader_focusable =
            2131297567;
    public static final int tag_transition_group =
            2131297568;
    public static final int tag_unhandled_key_event_manager =
            2131297569;
    public static final int tag_unhandled_key_listeners =
            2131297570;
    /**
     * The four test_ fields run from 2131297575 to 2131297578. The checkbox pair sorts before the
     * radiobutton pair, and within each pair android sorts before app, which sets which value each
     * name receives.
     */
    public static final int test_checkbox_android_button_tint =
            2131297575;
    public static final int test_checkbox_app_button_tint =
            2131297576;
    public static final int test_radiobutton_android_button_tint =
            2131297577;
    public static final int test_radiobutton_app_button_tint =
            2131297578;
    public static final int text =
            2131297579;
    public static final int text2 =
            2131297581;
    public static final int textSpacerNoButtons =
            2131297584;
    public static final int textSpacerNoTitle =
            2131297585;
    public static final int textWatcher =
            2131297588;
    public static final int text_input_end_icon =
            2131297589;
    public static final int text_input_error_icon =
            2131297590;
    public static final int text_input_start_icon =
            2131297591;
    public static final int textinput_counter =
            2131297595;
    public static final int textinput_error =
            2131297596;
    public static final int textinput_helper_text =
            2131297597;
    public static final int textinput_placeholder =
            2131297598;
    public static final int textinput_prefix_text =
            2131297599;
    public static final int textinput_suffix_text =
            2131297600;
    public static final int time =
            2131297609;
    public static final int title =
            2131297610;
    public static final int titleDividerNoCustom =
            2131297611;
    public static final int title_template =
            2131297613;
    public static final int top =
            2131297618;
    public static final int topPanel =
            2131297620;
    public static final int touch_outside =
            2131297622;
    /**
     * The transition_ fields run from 2131297626 to 2131297630 in string order, so
     * transition_current_scene comes first and transition_transform last. The next literal is
     * triangle, one above the last transition_ value.
     */
    public static final int transition_current_scene =
            2131297626;
    public static final int transition_layout_save =
            2131297627;
    public static final int transition_position =
            2131297628;
    public static final int transition_scene_layoutid_cache =
            2131297629;
    public static final int transition_transform =
            2131297630;
    public static final int triangle =
            2131297631;
    public static final int unchecked =
            2131297636;
    public static final int uniform =
            2131297637;
    public static final int unlabeled =
            2131297638;
    public static final int up =
            2131297639;
    public static final int view_offset_helper =
            2131297648;
    public static final int view_tree_view_model_store_owner =
            2131297650;
    public static final int visible =
            2131297652;
    public static final int withinBounds =
            2131297669;
    public static final int wrap =
            2131297672;
    public static final int wrap_content =
            2131297673;
    /**
     * This is the largest value in the class, 2131297675. Every value fits well inside the
     * positive int range, whose limit is 2147483647, so sums or differences of two of these
     * constants do not overflow an int.
     */
    public static final int zero_corner_chip =
            2131297675;

    static {
        // The static block runs once, when the class is first initialized, and assigns each of the
        // nineteen blank fields. A reader from another class that touches a constant variable does
        // not start this block, because that value was copied into the reader when it was
        // compiled. A reader that touches a blank field does start it.
        active_call_channel = 2131296360;
        active_call_name = 2131296361;
        active_call_profile = 2131296362;
        call_end_button = 2131296508;
        call_queue_accept_btn = 2131296509;
        call_queue_level = 2131296510;
        call_queue_name = 2131296511;
        call_queue_profile = 2131296512;
        call_queue_time = 2131296513;
        // These dispatch_ assignments take the values 2131296733, 2131296734 and then 2131296736
        // to 2131296740. The value 2131296735 goes to no field. Keep the gap in mind before
        // treating the dispatch_ fields as a range.
        dispatch_actions = 2131296733;
        dispatch_active_call_root = 2131296734;
        dispatch_banner_root = 2131296736;
        dispatch_queue_next = 2131296737;
        dispatch_queue_pager = 2131296738;
        dispatch_queue_prev = 2131296739;
        dispatch_queue_root = 2131296740;
        // This assignment comes after the dispatch_ block, although the field is declared before
        // it. The order does not matter, since each assignment is a plain literal and none reads
        // another field.
        driver_call_profile = 2131296756;
        primary_text = 2131297236;
        // The last assignment gives 2131297461, one above search_voice_btn (2131297460). Like
        // every value in this block, it differs from all literal values, because it fills a gap in
        // the ascending literal list.
        secondary_text = 2131297461;
    }
}
