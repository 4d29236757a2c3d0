package app.color;

/**
 * Every field is a distinct int. The values rise strictly in the ordinal (character-code) order of
 * the field names, so the order of the names fixes the order of the numbers. All fields but _K15
 * have constant initializers, which makes them compile-time constants. Classes that read them get
 * the number copied into their own bytecode. A changed value here reaches those classes only when
 * they are recompiled too, and until then they keep the old number.
 */
public final class ColorIds {
    /**
     * This is the lowest value in the class. Everything after it is larger, up to 2131100385 at
     * widget_sending_bk, a spread of 737. Since these are constant variables, any of them can
     * serve as a switch case label or an annotation element value.
     */
    public static final int A0 = 2131099648;
    public static final int K0 = 2131099649;
    public static final int K0a10 = 2131099650;
    public static final int K0a12 = 2131099651;
    public static final int K0a15 = 2131099652;
    public static final int K0a20 = 2131099653;
    public static final int K0a27 = 2131099654;
    public static final int K0a30 = 2131099655;
    public static final int K0a38 = 2131099656;
    public static final int K0a40 = 2131099657;
    public static final int K0a44 = 2131099658;
    public static final int K0a50 = 2131099659;
    public static final int K0a60 = 2131099660;
    public static final int K0a69 = 2131099661;
    public static final int K0a87 = 2131099662;
    public static final int K100 = 2131099663;
    public static final int K100a12 = 2131099664;
    public static final int K100a15 = 2131099665;
    public static final int K100a20 = 2131099666;
    public static final int K100a24 = 2131099667;
    public static final int K100a26 = 2131099668;
    public static final int K100a27 = 2131099669;
    public static final int K100a30 = 2131099670;
    public static final int K100a33 = 2131099671;
    public static final int K100a38 = 2131099672;
    public static final int K100a44 = 2131099673;
    public static final int K100a54 = 2131099674;
    public static final int K100a60 = 2131099675;
    public static final int K100a87 = 2131099676;
    /**
     * The first name with a leading underscore sorts after K100a87 and before every lowercase
     * name. The reason is that '_' (95) falls between the uppercase letters (65 to 90) and the
     * lowercase ones (97 to 122) in character-code order.
     */
    public static final int _B40 = 2131099677;
    public static final int _B50 = 2131099678;
    public static final int _B50a15 = 2131099679;
    public static final int _B50a20 = 2131099680;
    public static final int _B50a30 = 2131099681;
    public static final int _B50a80 = 2131099682;
    public static final int _B60 = 2131099683;
    public static final int _B60a13 = 2131099684;
    public static final int _B60a30 = 2131099685;
    public static final int _B70 = 2131099686;
    public static final int _B70a30 = 2131099687;
    public static final int _B80 = 2131099688;
    public static final int _G50 = 2131099689;
    public static final int _G60 = 2131099690;
    public static final int _G60a80 = 2131099691;
    public static final int _G70 = 2131099692;
    public static final int _G80 = 2131099693;
    public static final int _G80a75 = 2131099694;
    public static final int _G80a80 = 2131099695;
    /**
     * This follows _G80a80 (2131099695) and takes 2131099696 because 'a' sorts before 'b' at the
     * first character where the two names differ.
     */
    public static final int _G80ba30 = 2131099696;
    public static final int _I20a30 = 2131099697;
    public static final int _I50 = 2131099698;
    public static final int _I50a80 = 2131099699;
    public static final int _I60 = 2131099700;
    public static final int _K10 = 2131099701;
    /**
     * A name that is a prefix of another sorts first. _K10 gets 2131099701 and _K10b gets the next
     * number, 2131099702.
     */
    public static final int _K10b = 2131099702;
    public static final int _K13 = 2131099703;
    /**
     * This is a blank final with no initializer, so it is not a constant variable. Its value is
     * not copied into other classes. Reading it from another class triggers initialization of this
     * class, and it cannot be used as a switch case label or annotation element value. The Java
     * compiler demands exactly one assignment to it in a static initializer, so dropping or
     * duplicating the assignment below is a compile error.
     */
    public static final int _K15;
    public static final int _K19 = 2131099705;
    public static final int _K20 = 2131099706;
    public static final int _K20a50 = 2131099707;
    public static final int _K21 = 2131099708;
    public static final int _K27 = 2131099709;
    public static final int _K27a50 = 2131099710;
    public static final int _K33 = 2131099711;
    public static final int _K33a50 = 2131099712;
    public static final int _K34 = 2131099713;
    public static final int _K40a38 = 2131099714;
    public static final int _K50 = 2131099715;
    public static final int _K60 = 2131099716;
    public static final int _K60a80 = 2131099717;
    public static final int _K64 = 2131099718;
    public static final int _K67 = 2131099719;
    public static final int _K68a30 = 2131099720;
    public static final int _K68b = 2131099721;
    public static final int _K73 = 2131099722;
    public static final int _K73a50 = 2131099723;
    public static final int _K80 = 2131099724;
    public static final int _K80a50 = 2131099725;
    public static final int _K82 = 2131099726;
    public static final int _K87 = 2131099727;
    public static final int _K87a50 = 2131099728;
    public static final int _K87b = 2131099729;
    public static final int _K93 = 2131099730;
    public static final int _K93b = 2131099731;
    public static final int _K96 = 2131099732;
    public static final int _K98 = 2131099733;
    public static final int _O50 = 2131099734;
    public static final int _O50a13 = 2131099735;
    public static final int _O50a25 = 2131099736;
    public static final int _O50a30 = 2131099737;
    public static final int _O50a80 = 2131099738;
    public static final int _O78 = 2131099739;
    public static final int _O98 = 2131099740;
    public static final int _R70 = 2131099741;
    public static final int _R81 = 2131099742;
    public static final int _R81a15 = 2131099743;
    public static final int _R81a20 = 2131099744;
    public static final int _R81a80 = 2131099745;
    public static final int _R85 = 2131099746;
    public static final int _R88 = 2131099747;
    public static final int _R94 = 2131099748;
    public static final int _R94a15 = 2131099749;
    public static final int _R94a30 = 2131099750;
    public static final int _R95 = 2131099751;
    public static final int _R95b = 2131099752;
    public static final int _R97 = 2131099753;
    public static final int _R97a30 = 2131099754;
    public static final int _T20 = 2131099755;
    public static final int _T50 = 2131099756;
    public static final int _T50a80 = 2131099757;
    public static final int _T70 = 2131099758;
    public static final int _T70a30 = 2131099759;
    public static final int _Y70a80 = 2131099760;
    public static final int _Y95 = 2131099761;
    public static final int _Y95a30 = 2131099762;
    /**
     * Lowercase names start here. Their values continue upward from _Y95a30 (2131099762) to
     * 2131099763, following the same ordinal order.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099763;
    public static final int abc_background_cache_hint_selector_material_light = 2131099764;
    public static final int abc_btn_colored_borderless_text_material = 2131099765;
    public static final int abc_btn_colored_text_material = 2131099766;
    public static final int abc_color_highlight_material = 2131099767;
    public static final int abc_decor_view_status_guard = 2131099768;
    public static final int abc_decor_view_status_guard_light = 2131099769;
    public static final int abc_hint_foreground_material_dark = 2131099770;
    public static final int abc_hint_foreground_material_light = 2131099771;
    public static final int abc_primary_text_disable_only_material_dark = 2131099772;
    public static final int abc_primary_text_disable_only_material_light = 2131099773;
    public static final int abc_primary_text_material_dark = 2131099774;
    public static final int abc_primary_text_material_light = 2131099775;
    public static final int abc_search_url_text = 2131099776;
    public static final int abc_search_url_text_normal = 2131099777;
    public static final int abc_search_url_text_pressed = 2131099778;
    public static final int abc_search_url_text_selected = 2131099779;
    public static final int abc_secondary_text_material_dark = 2131099780;
    public static final int abc_secondary_text_material_light = 2131099781;
    public static final int abc_tint_btn_checkable = 2131099782;
    public static final int abc_tint_default = 2131099783;
    public static final int abc_tint_edittext = 2131099784;
    public static final int abc_tint_seek_thumb = 2131099785;
    public static final int abc_tint_spinner = 2131099786;
    public static final int abc_tint_switch_track = 2131099787;
    /**
     * In most _dark/_light pairs the _dark entry comes first and the _light entry is one higher,
     * as with 2131099788 and 2131099789 here. Pairs whose names have another name sorting between
     * them are not adjacent.
     */
    public static final int accent_dark = 2131099788;
    public static final int accent_light = 2131099789;
    public static final int accent_material_dark = 2131099790;
    public static final int accent_material_light = 2131099791;
    public static final int action_bar_button_text_disabled_dark = 2131099792;
    public static final int action_bar_button_text_disabled_light = 2131099793;
    public static final int action_bar_button_text_enabled_dark = 2131099794;
    public static final int action_bar_button_text_enabled_light = 2131099795;
    public static final int action_bar_dark = 2131099796;
    public static final int action_bar_light = 2131099797;
    /**
     * The values jump from 2131099797 to 2131099804 here, so no field in this class holds
     * 2131099798 to 2131099803. Strictly rising order is still kept, and so is uniqueness.
     */
    public static final int androidx_core_ripple_material_light = 2131099804;
    public static final int androidx_core_secondary_text_default_material_light = 2131099805;
    public static final int background_floating_material_dark = 2131099806;
    public static final int background_floating_material_light = 2131099807;
    public static final int background_material_dark = 2131099808;
    public static final int background_material_light = 2131099809;
    public static final int banner_background_dark = 2131099810;
    public static final int banner_background_light = 2131099811;
    public static final int banner_icon_background_dark = 2131099812;
    public static final int banner_icon_background_light = 2131099813;
    public static final int banner_text_dark = 2131099814;
    public static final int banner_text_light = 2131099815;
    public static final int bright_foreground_disabled_material_dark = 2131099818;
    public static final int bright_foreground_disabled_material_light = 2131099819;
    public static final int bright_foreground_inverse_material_dark = 2131099820;
    public static final int bright_foreground_inverse_material_light = 2131099821;
    public static final int bright_foreground_material_dark = 2131099822;
    public static final int bright_foreground_material_light = 2131099823;
    public static final int button_background_dark = 2131099824;
    public static final int button_background_light = 2131099825;
    public static final int button_borderless_blue_focused_dark = 2131099826;
    public static final int button_borderless_blue_focused_light = 2131099827;
    public static final int button_borderless_blue_pressed_dark = 2131099828;
    public static final int button_borderless_blue_pressed_light = 2131099829;
    public static final int button_borderless_blue_text_disabled_dark = 2131099831;
    public static final int button_borderless_blue_text_disabled_light = 2131099832;
    public static final int button_borderless_blue_text_normal_dark = 2131099834;
    public static final int button_borderless_blue_text_normal_light = 2131099835;
    public static final int button_borderless_red_focused_dark = 2131099836;
    public static final int button_borderless_red_focused_light = 2131099837;
    public static final int button_borderless_red_pressed_dark = 2131099838;
    public static final int button_borderless_red_pressed_light = 2131099839;
    public static final int button_borderless_red_text_disabled_dark = 2131099841;
    public static final int button_borderless_red_text_disabled_light = 2131099842;
    public static final int button_borderless_red_text_normal_dark = 2131099844;
    public static final int button_borderless_red_text_normal_light = 2131099845;
    public static final int button_filter_normal_dark = 2131099846;
    public static final int button_filter_normal_light = 2131099847;
    public static final int button_filter_selected_dark = 2131099848;
    public static final int button_filter_selected_light = 2131099849;
    public static final int button_filter_text_selected_dark = 2131099852;
    public static final int button_filter_text_selected_light = 2131099853;
    public static final int button_material_dark = 2131099854;
    public static final int button_material_light = 2131099855;
    public static final int button_outline_blue_disabled_dark = 2131099856;
    public static final int button_outline_blue_disabled_light = 2131099857;
    public static final int button_outline_blue_normal_dark = 2131099858;
    public static final int button_outline_blue_normal_light = 2131099859;
    public static final int button_outline_red_disabled_dark = 2131099860;
    public static final int button_outline_red_disabled_light = 2131099861;
    public static final int button_outline_red_normal_dark = 2131099862;
    public static final int button_outline_red_normal_light = 2131099863;
    public static final int button_round_focused_dark = 2131099865;
    public static final int button_round_focused_light = 2131099866;
    public static final int button_round_normal_dark = 2131099868;
    public static final int button_round_normal_light = 2131099869;
    public static final int button_round_pressed_dark = 2131099870;
    public static final int button_round_pressed_light = 2131099871;
    public static final int button_solid_black_disabled_dark = 2131099872;
    public static final int button_solid_black_disabled_light = 2131099873;
    public static final int button_solid_black_focused_dark = 2131099874;
    public static final int button_solid_black_focused_light = 2131099875;
    public static final int button_solid_black_normal_dark = 2131099876;
    public static final int button_solid_black_normal_light = 2131099877;
    public static final int button_solid_black_pressed_dark = 2131099878;
    public static final int button_solid_black_pressed_light = 2131099879;
    public static final int button_solid_black_text_disabled_dark = 2131099881;
    public static final int button_solid_black_text_disabled_light = 2131099882;
    public static final int button_solid_black_text_normal_dark = 2131099884;
    public static final int button_solid_black_text_normal_light = 2131099885;
    public static final int button_solid_blue_disabled_dark = 2131099886;
    public static final int button_solid_blue_disabled_light = 2131099887;
    public static final int button_solid_blue_focused_dark = 2131099888;
    public static final int button_solid_blue_focused_light = 2131099889;
    public static final int button_solid_blue_normal_dark = 2131099890;
    public static final int button_solid_blue_normal_light = 2131099891;
    public static final int button_solid_blue_pressed_dark = 2131099892;
    public static final int button_solid_blue_pressed_light = 2131099893;
    public static final int button_solid_blue_text_disabled_dark = 2131099895;
    public static final int button_solid_blue_text_disabled_light = 2131099896;
    public static final int button_solid_blue_text_normal_dark = 2131099898;
    public static final int button_solid_blue_text_normal_light = 2131099899;
    public static final int button_solid_grey_disabled_dark = 2131099900;
    public static final int button_solid_grey_disabled_light = 2131099901;
    public static final int button_solid_grey_focused_dark = 2131099902;
    public static final int button_solid_grey_focused_light = 2131099903;
    public static final int button_solid_grey_normal_dark = 2131099904;
    public static final int button_solid_grey_normal_light = 2131099905;
    public static final int button_solid_grey_pressed_dark = 2131099906;
    public static final int button_solid_grey_pressed_light = 2131099907;
    public static final int button_solid_grey_text_disabled_dark = 2131099909;
    public static final int button_solid_grey_text_disabled_light = 2131099910;
    public static final int button_solid_grey_text_normal_dark = 2131099912;
    public static final int button_solid_grey_text_normal_light = 2131099913;
    public static final int button_solid_red_disabled_dark = 2131099914;
    public static final int button_solid_red_disabled_light = 2131099915;
    public static final int button_solid_red_focused_dark = 2131099916;
    public static final int button_solid_red_focused_light = 2131099917;
    public static final int button_solid_red_normal_dark = 2131099918;
    public static final int button_solid_red_normal_light = 2131099919;
    public static final int button_solid_red_pressed_dark = 2131099920;
    public static final int button_solid_red_pressed_light = 2131099921;
    public static final int button_solid_red_text_disabled_dark = 2131099923;
    public static final int button_solid_red_text_disabled_light = 2131099924;
    public static final int button_solid_red_text_normal_dark = 2131099926;
    public static final int button_solid_red_text_normal_light = 2131099927;
    public static final int call_alert_channel_color = 2131099928;
    public static final int call_alert_user_color = 2131099929;
    /**
     * cameraTextBack sorts before camera_button_background_dark because 'T' (84) is lower than '_'
     * (95). So mixed-case names are not grouped with their lowercase neighbours by meaning.
     */
    public static final int cameraTextBack = 2131099930;
    public static final int cameraTextFore = 2131099931;
    public static final int camera_button_background_dark = 2131099932;
    public static final int camera_button_background_light = 2131099933;
    public static final int camera_button_icon_dark = 2131099934;
    public static final int camera_button_icon_light = 2131099935;
    public static final int camera_button_shadow = 2131099936;
    public static final int cardview_dark_background = 2131099937;
    public static final int cardview_light_background = 2131099938;
    public static final int cardview_shadow_end_color = 2131099939;
    public static final int cardview_shadow_start_color = 2131099940;
    public static final int checkbox_themeable_attribute_color = 2131099941;
    public static final int chip_button_focused_dark = 2131099942;
    public static final int chip_button_focused_light = 2131099943;
    public static final int chip_button_normal_dark = 2131099944;
    public static final int chip_button_normal_light = 2131099945;
    public static final int chip_button_pressed_dark = 2131099946;
    public static final int chip_button_pressed_light = 2131099947;
    /**
     * The values jump from 2131099947 to 2131099959. Only the rising order and uniqueness hold
     * across such steps, not a step of one.
     */
    public static final int contact_picture_background_dark = 2131099959;
    public static final int contact_picture_background_light = 2131099960;
    public static final int contact_picture_frame_dark = 2131099961;
    public static final int contact_picture_frame_light = 2131099962;
    public static final int counter_dark = 2131099963;
    public static final int counter_light = 2131099964;
    public static final int design_bottom_navigation_shadow_color = 2131099965;
    public static final int design_box_stroke_color = 2131099966;
    public static final int design_dark_default_color_background = 2131099967;
    public static final int design_dark_default_color_error = 2131099968;
    public static final int design_dark_default_color_on_background = 2131099969;
    public static final int design_dark_default_color_on_error = 2131099970;
    public static final int design_dark_default_color_on_primary = 2131099971;
    public static final int design_dark_default_color_on_secondary = 2131099972;
    public static final int design_dark_default_color_on_surface = 2131099973;
    public static final int design_dark_default_color_primary = 2131099974;
    public static final int design_dark_default_color_primary_dark = 2131099975;
    public static final int design_dark_default_color_primary_variant = 2131099976;
    public static final int design_dark_default_color_secondary = 2131099977;
    public static final int design_dark_default_color_secondary_variant = 2131099978;
    public static final int design_dark_default_color_surface = 2131099979;
    public static final int design_default_color_background = 2131099980;
    public static final int design_default_color_error = 2131099981;
    public static final int design_default_color_on_background = 2131099982;
    public static final int design_default_color_on_error = 2131099983;
    public static final int design_default_color_on_primary = 2131099984;
    public static final int design_default_color_on_secondary = 2131099985;
    public static final int design_default_color_on_surface = 2131099986;
    public static final int design_default_color_primary = 2131099987;
    public static final int design_default_color_primary_dark = 2131099988;
    public static final int design_default_color_primary_variant = 2131099989;
    public static final int design_default_color_secondary = 2131099990;
    public static final int design_default_color_secondary_variant = 2131099991;
    public static final int design_default_color_surface = 2131099992;
    public static final int design_error = 2131099993;
    public static final int design_fab_shadow_end_color = 2131099994;
    public static final int design_fab_shadow_mid_color = 2131099995;
    public static final int design_fab_shadow_start_color = 2131099996;
    public static final int design_fab_stroke_end_inner_color = 2131099997;
    public static final int design_fab_stroke_end_outer_color = 2131099998;
    public static final int design_fab_stroke_top_inner_color = 2131099999;
    public static final int design_fab_stroke_top_outer_color = 2131100000;
    public static final int design_icon_tint = 2131100001;
    public static final int design_snackbar_background_color = 2131100002;
    public static final int dialog_background_dark = 2131100003;
    public static final int dialog_background_light = 2131100004;
    public static final int dialog_button_text_dark = 2131100005;
    public static final int dialog_button_text_light = 2131100006;
    public static final int dim_foreground_disabled_material_dark = 2131100007;
    public static final int dim_foreground_disabled_material_light = 2131100008;
    public static final int dim_foreground_material_dark = 2131100009;
    public static final int dim_foreground_material_light = 2131100010;
    public static final int dispatch_background_active_dark = 2131100011;
    public static final int dispatch_background_active_light = 2131100012;
    public static final int dispatch_background_waiting_dark = 2131100013;
    public static final int dispatch_background_waiting_light = 2131100014;
    public static final int dispatch_end_call_text_color_active_dark = 2131100015;
    public static final int dispatch_end_call_text_color_active_light = 2131100016;
    public static final int dispatch_end_call_text_color_waiting_dark = 2131100017;
    public static final int dispatch_end_call_text_color_waiting_light = 2131100018;
    public static final int dispatch_text_color_error_dark = 2131100019;
    public static final int dispatch_text_color_error_light = 2131100020;
    public static final int divider_dark = 2131100021;
    public static final int divider_light = 2131100022;
    public static final int elevation_shadow_dark = 2131100023;
    public static final int elevation_shadow_light = 2131100024;
    public static final int emergency_background_dark = 2131100025;
    public static final int emergency_background_light = 2131100026;
    public static final int emergency_countdown_dark = 2131100027;
    public static final int emergency_countdown_light = 2131100028;
    /**
     * The values jump from 2131100028 to 2131100037 between the emergency_ and error_ entries.
     */
    public static final int error_color_material_dark = 2131100037;
    public static final int error_color_material_light = 2131100038;
    public static final int error_text_color_dark = 2131100039;
    public static final int error_text_color_light = 2131100040;
    public static final int fab_large_focused_dark = 2131100042;
    public static final int fab_large_focused_light = 2131100043;
    public static final int fab_large_normal_dark = 2131100045;
    public static final int fab_large_normal_light = 2131100046;
    public static final int fab_ripple_dark = 2131100047;
    public static final int fab_ripple_light = 2131100048;
    public static final int fab_small_focused_dark = 2131100050;
    public static final int fab_small_focused_light = 2131100051;
    public static final int fab_small_normal_dark = 2131100053;
    public static final int fab_small_normal_light = 2131100054;
    public static final int foreground_material_dark = 2131100055;
    public static final int foreground_material_light = 2131100056;
    public static final int header_dark = 2131100057;
    public static final int header_light = 2131100058;
    public static final int highlighted_text_material_dark = 2131100059;
    public static final int highlighted_text_material_light = 2131100060;
    public static final int ic_appbar_dark = 2131100061;
    public static final int ic_appbar_light = 2131100062;
    public static final int ic_black = 2131100063;
    public static final int ic_blue_dark = 2131100064;
    public static final int ic_blue_light = 2131100065;
    public static final int ic_blue_pastel_dark = 2131100066;
    public static final int ic_blue_pastel_light = 2131100067;
    public static final int ic_dark = 2131100068;
    public static final int ic_green_dark = 2131100069;
    public static final int ic_green_light = 2131100070;
    public static final int ic_grey_dark = 2131100071;
    public static final int ic_grey_light = 2131100072;
    public static final int ic_light = 2131100073;
    public static final int ic_orange_dark = 2131100074;
    public static final int ic_orange_light = 2131100075;
    public static final int ic_orange_pastel_dark = 2131100076;
    public static final int ic_orange_pastel_light = 2131100077;
    public static final int ic_primary_dark = 2131100078;
    public static final int ic_primary_light = 2131100079;
    public static final int ic_purple_dark = 2131100080;
    public static final int ic_purple_light = 2131100081;
    public static final int ic_red_dark = 2131100082;
    public static final int ic_red_light = 2131100083;
    public static final int ic_red_pastel_dark = 2131100084;
    public static final int ic_red_pastel_light = 2131100085;
    public static final int ic_secondary_dark = 2131100086;
    public static final int ic_secondary_light = 2131100087;
    public static final int ic_teal_dark = 2131100088;
    public static final int ic_teal_light = 2131100089;
    public static final int ic_white = 2131100090;
    public static final int list_divider_dark = 2131100091;
    public static final int list_divider_light = 2131100092;
    public static final int list_section_dark = 2131100093;
    public static final int list_section_favorite = 2131100094;
    public static final int list_section_light = 2131100095;
    public static final int list_section_round_dark = 2131100096;
    public static final int list_section_round_light = 2131100097;
    public static final int list_section_round_text_dark = 2131100098;
    public static final int list_section_round_text_light = 2131100099;
    public static final int list_section_text_dark = 2131100100;
    public static final int list_section_text_light = 2131100101;
    public static final int logo_color_dark = 2131100102;
    public static final int logo_color_light = 2131100103;
    public static final int map_circle_fill = 2131100104;
    public static final int map_circle_fill_opaque = 2131100105;
    public static final int material_blue_grey_800 = 2131100106;
    public static final int material_blue_grey_900 = 2131100107;
    public static final int material_blue_grey_950 = 2131100108;
    public static final int material_cursor_color = 2131100109;
    public static final int material_deep_teal_200 = 2131100110;
    public static final int material_deep_teal_500 = 2131100111;
    public static final int material_grey_100 = 2131100112;
    public static final int material_grey_300 = 2131100113;
    /**
     * Ordinal ordering compares digits as characters. "50" sorts after "300" because '5' is
     * greater than '3', so material_grey_50 (2131100114) lies between material_grey_300 and
     * material_grey_600, not before material_grey_100.
     */
    public static final int material_grey_50 = 2131100114;
    public static final int material_grey_600 = 2131100115;
    public static final int material_grey_800 = 2131100116;
    public static final int material_grey_850 = 2131100117;
    public static final int material_grey_900 = 2131100118;
    public static final int material_on_background_disabled = 2131100119;
    public static final int material_on_background_emphasis_high_type = 2131100120;
    public static final int material_on_background_emphasis_medium = 2131100121;
    public static final int material_on_primary_disabled = 2131100122;
    public static final int material_on_primary_emphasis_high_type = 2131100123;
    public static final int material_on_primary_emphasis_medium = 2131100124;
    public static final int material_on_surface_disabled = 2131100125;
    public static final int material_on_surface_emphasis_high_type = 2131100126;
    public static final int material_on_surface_emphasis_medium = 2131100127;
    public static final int material_on_surface_stroke = 2131100128;
    public static final int material_slider_active_tick_marks_color = 2131100129;
    public static final int material_slider_active_track_color = 2131100130;
    public static final int material_slider_halo_color = 2131100131;
    public static final int material_slider_inactive_tick_marks_color = 2131100132;
    public static final int material_slider_inactive_track_color = 2131100133;
    public static final int material_slider_thumb_color = 2131100134;
    public static final int material_timepicker_button_background = 2131100135;
    public static final int material_timepicker_button_stroke = 2131100136;
    public static final int material_timepicker_clock_text_color = 2131100137;
    public static final int material_timepicker_clockface = 2131100138;
    public static final int material_timepicker_modebutton_tint = 2131100139;
    public static final int menu_backdrop = 2131100140;
    public static final int menu_background_dark = 2131100141;
    public static final int menu_background_light = 2131100142;
    public static final int mtrl_bottom_nav_colored_item_tint = 2131100143;
    public static final int mtrl_bottom_nav_colored_ripple_color = 2131100144;
    public static final int mtrl_bottom_nav_item_tint = 2131100145;
    public static final int mtrl_bottom_nav_ripple_color = 2131100146;
    public static final int mtrl_btn_bg_color_selector = 2131100147;
    public static final int mtrl_btn_ripple_color = 2131100148;
    public static final int mtrl_btn_stroke_color_selector = 2131100149;
    public static final int mtrl_btn_text_btn_bg_color_selector = 2131100150;
    public static final int mtrl_btn_text_btn_ripple_color = 2131100151;
    public static final int mtrl_btn_text_color_disabled = 2131100152;
    public static final int mtrl_btn_text_color_selector = 2131100153;
    public static final int mtrl_btn_transparent_bg_color = 2131100154;
    public static final int mtrl_calendar_item_stroke_color = 2131100155;
    public static final int mtrl_calendar_selected_range = 2131100156;
    public static final int mtrl_card_view_foreground = 2131100157;
    public static final int mtrl_card_view_ripple = 2131100158;
    public static final int mtrl_chip_background_color = 2131100159;
    public static final int mtrl_chip_close_icon_tint = 2131100160;
    public static final int mtrl_chip_surface_color = 2131100161;
    public static final int mtrl_chip_text_color = 2131100162;
    public static final int mtrl_choice_chip_background_color = 2131100163;
    public static final int mtrl_choice_chip_ripple_color = 2131100164;
    public static final int mtrl_choice_chip_text_color = 2131100165;
    public static final int mtrl_error = 2131100166;
    public static final int mtrl_fab_bg_color_selector = 2131100167;
    public static final int mtrl_fab_icon_text_color_selector = 2131100168;
    public static final int mtrl_fab_ripple_color = 2131100169;
    public static final int mtrl_filled_background_color = 2131100170;
    public static final int mtrl_filled_icon_tint = 2131100171;
    public static final int mtrl_filled_stroke_color = 2131100172;
    public static final int mtrl_indicator_text_color = 2131100173;
    public static final int mtrl_navigation_item_background_color = 2131100174;
    public static final int mtrl_navigation_item_icon_tint = 2131100175;
    public static final int mtrl_navigation_item_text_color = 2131100176;
    public static final int mtrl_on_primary_text_btn_text_color_selector = 2131100177;
    public static final int mtrl_on_surface_ripple_color = 2131100178;
    public static final int mtrl_outlined_icon_tint = 2131100179;
    public static final int mtrl_outlined_stroke_color = 2131100180;
    public static final int mtrl_popupmenu_overlay_color = 2131100181;
    public static final int mtrl_scrim_color = 2131100182;
    public static final int mtrl_tabs_colored_ripple_color = 2131100183;
    public static final int mtrl_tabs_icon_color_selector = 2131100184;
    public static final int mtrl_tabs_icon_color_selector_colored = 2131100185;
    public static final int mtrl_tabs_legacy_text_color_selector = 2131100186;
    public static final int mtrl_tabs_ripple_color = 2131100187;
    public static final int mtrl_text_btn_text_color_selector = 2131100188;
    public static final int mtrl_textinput_default_box_stroke_color = 2131100189;
    public static final int mtrl_textinput_disabled_color = 2131100190;
    public static final int mtrl_textinput_filled_box_default_background_color = 2131100191;
    public static final int mtrl_textinput_focused_box_stroke_color = 2131100192;
    public static final int mtrl_textinput_hovered_box_stroke_color = 2131100193;
    /**
     * navigation_bar_dark (2131100194) and navigation_bar_light (2131100197) are three apart. The
     * two navigation_bar_divider_ names sort between them and take 2131100195 and 2131100196.
     */
    public static final int navigation_bar_dark = 2131100194;
    public static final int navigation_bar_divider_dark = 2131100195;
    public static final int navigation_bar_divider_light = 2131100196;
    public static final int navigation_bar_light = 2131100197;
    public static final int notification_action_color_filter = 2131100199;
    public static final int notification_color = 2131100200;
    public static final int notification_divider = 2131100201;
    public static final int notification_icon = 2131100202;
    public static final int notification_icon_bg_color = 2131100203;
    public static final int notification_ptt_color_face = 2131100204;
    public static final int notification_ptt_icon = 2131100205;
    public static final int notification_ptt_ring_disabled = 2131100206;
    public static final int notification_ptt_ring_idle = 2131100207;
    public static final int notification_ptt_ring_playing = 2131100208;
    public static final int notification_ptt_ring_recording = 2131100209;
    public static final int popover_annotation_color = 2131100210;
    public static final int possible_result_points = 2131100211;
    public static final int primary_dark_material_dark = 2131100212;
    public static final int primary_dark_material_light = 2131100213;
    public static final int primary_material_dark = 2131100214;
    public static final int primary_material_light = 2131100215;
    public static final int primary_text_default_material_dark = 2131100216;
    public static final int primary_text_default_material_light = 2131100217;
    public static final int primary_text_disabled_material_dark = 2131100218;
    public static final int primary_text_disabled_material_light = 2131100219;
    public static final int profile_foreground = 2131100220;
    public static final int profile_icon_background_1_dark = 2131100221;
    public static final int profile_icon_background_1_light = 2131100222;
    public static final int profile_icon_background_2_dark = 2131100223;
    public static final int profile_icon_background_2_light = 2131100224;
    public static final int profile_icon_background_3_dark = 2131100225;
    public static final int profile_icon_background_3_light = 2131100226;
    public static final int profile_icon_background_4_dark = 2131100227;
    public static final int profile_icon_background_4_light = 2131100228;
    public static final int profile_icon_background_5_dark = 2131100229;
    public static final int profile_icon_background_5_light = 2131100230;
    public static final int profile_icon_background_6_dark = 2131100231;
    public static final int profile_icon_background_6_light = 2131100232;
    public static final int profile_icon_background_7_dark = 2131100233;
    public static final int profile_icon_background_7_light = 2131100234;
    public static final int profile_icon_background_grey_dark = 2131100235;
    public static final int profile_icon_background_grey_light = 2131100236;
    public static final int profile_icon_foreground_1_dark = 2131100237;
    public static final int profile_icon_foreground_1_light = 2131100238;
    public static final int profile_icon_foreground_2_dark = 2131100239;
    public static final int profile_icon_foreground_2_light = 2131100240;
    public static final int profile_icon_foreground_3_dark = 2131100241;
    public static final int profile_icon_foreground_3_light = 2131100242;
    public static final int profile_icon_foreground_4_dark = 2131100243;
    public static final int profile_icon_foreground_4_light = 2131100244;
    public static final int profile_icon_foreground_5_dark = 2131100245;
    public static final int profile_icon_foreground_5_light = 2131100246;
    public static final int profile_icon_foreground_6_dark = 2131100247;
    public static final int profile_icon_foreground_6_light = 2131100248;
    public static final int profile_icon_foreground_7_dark = 2131100249;
    public static final int profile_icon_foreground_7_light = 2131100250;
    public static final int profile_icon_foreground_grey_dark = 2131100251;
    public static final int profile_icon_foreground_grey_light = 2131100252;
    public static final int ptt_button_edge_normal_dark = 2131100253;
    public static final int ptt_button_edge_normal_light = 2131100254;
    public static final int ptt_button_edge_pressed_dark = 2131100255;
    public static final int ptt_button_edge_pressed_light = 2131100256;
    public static final int ptt_button_face_dark = 2131100257;
    public static final int ptt_button_face_focused = 2131100258;
    public static final int ptt_button_face_light = 2131100259;
    public static final int ptt_button_pressed_dark = 2131100260;
    public static final int ptt_button_pressed_light = 2131100261;
    public static final int ptt_button_ring_disabled_dark = 2131100262;
    public static final int ptt_button_ring_disabled_light = 2131100263;
    public static final int ptt_button_ring_ready_dark = 2131100264;
    public static final int ptt_button_ring_ready_light = 2131100265;
    public static final int ptt_button_ring_receiving_dark = 2131100266;
    public static final int ptt_button_ring_receiving_light = 2131100267;
    public static final int ptt_button_ring_sending_dark = 2131100268;
    public static final int ptt_button_ring_sending_light = 2131100269;
    public static final int ptt_button_shadow_normal_dark = 2131100270;
    public static final int ptt_button_shadow_normal_light = 2131100271;
    public static final int ptt_button_shadow_pressed_dark = 2131100272;
    public static final int ptt_button_shadow_pressed_light = 2131100273;
    public static final int ptt_button_signal_level_dark = 2131100274;
    public static final int ptt_button_signal_level_light = 2131100275;
    public static final int ptt_button_volume_indicator_dark = 2131100276;
    public static final int ptt_button_volume_indicator_light = 2131100277;
    public static final int ptt_button_volume_ring_dark = 2131100278;
    public static final int ptt_button_volume_ring_light = 2131100279;
    public static final int ptt_button_volume_text_dark = 2131100280;
    public static final int ptt_button_volume_text_light = 2131100281;
    public static final int radiobutton_themeable_attribute_color = 2131100282;
    public static final int result_view = 2131100283;
    public static final int ripple_material_dark = 2131100284;
    public static final int ripple_material_light = 2131100285;
    public static final int screen_background_dark = 2131100286;
    public static final int screen_background_light = 2131100287;
    public static final int screen_background_weak_dark = 2131100288;
    public static final int screen_background_weak_light = 2131100289;
    public static final int screen_foreground_dark = 2131100290;
    public static final int screen_foreground_light = 2131100291;
    public static final int secondary_text_default_material_dark = 2131100292;
    public static final int secondary_text_default_material_light = 2131100293;
    public static final int secondary_text_disabled_material_dark = 2131100294;
    public static final int secondary_text_disabled_material_light = 2131100295;
    public static final int selector_background_focused_dark = 2131100297;
    public static final int selector_background_focused_light = 2131100298;
    public static final int selector_background_pressed_dark = 2131100300;
    public static final int selector_background_pressed_light = 2131100301;
    public static final int selector_background_selected_dark = 2131100302;
    public static final int selector_background_selected_light = 2131100303;
    public static final int selector_foreground_focused_dark = 2131100305;
    public static final int selector_foreground_focused_light = 2131100306;
    public static final int selector_foreground_pressed_dark = 2131100308;
    public static final int selector_foreground_pressed_light = 2131100309;
    public static final int selector_foreground_selected_dark = 2131100310;
    public static final int selector_foreground_selected_light = 2131100311;
    public static final int status_available_dark = 2131100312;
    public static final int status_available_light = 2131100313;
    public static final int status_busy_dark = 2131100314;
    public static final int status_busy_light = 2131100315;
    public static final int status_offline_dark = 2131100316;
    public static final int status_offline_light = 2131100317;
    public static final int status_solo_dark = 2131100318;
    public static final int status_solo_light = 2131100319;
    public static final int status_text = 2131100320;
    public static final int switch_thumb_disabled_material_dark = 2131100321;
    public static final int switch_thumb_disabled_material_light = 2131100322;
    public static final int switch_thumb_material_dark = 2131100323;
    public static final int switch_thumb_material_light = 2131100324;
    public static final int switch_thumb_normal_material_dark = 2131100325;
    public static final int switch_thumb_normal_material_light = 2131100326;
    public static final int system_bar_dark = 2131100327;
    public static final int system_bar_light = 2131100328;
    public static final int tab_decor_dark = 2131100329;
    public static final int tab_decor_light = 2131100330;
    public static final int tab_flag_dark = 2131100331;
    public static final int tab_flag_light = 2131100332;
    public static final int talk_panel_dark = 2131100333;
    public static final int talk_panel_light = 2131100334;
    public static final int test_mtrl_calendar_day = 2131100335;
    public static final int test_mtrl_calendar_day_selected = 2131100336;
    /**
     * The values jump from 2131100336 to 2131100339 after the test_mtrl_calendar_ entries.
     */
    public static final int text_alert_dark = 2131100339;
    public static final int text_alert_light = 2131100340;
    public static final int text_content_dark = 2131100341;
    public static final int text_content_light = 2131100342;
    public static final int text_link_dark = 2131100343;
    public static final int text_link_light = 2131100344;
    public static final int text_primary_disabled_dark = 2131100346;
    public static final int text_primary_disabled_light = 2131100347;
    public static final int text_primary_enabled_dark = 2131100348;
    public static final int text_primary_enabled_light = 2131100349;
    public static final int text_secondary_disabled_dark = 2131100352;
    public static final int text_secondary_disabled_light = 2131100353;
    public static final int text_secondary_enabled_dark = 2131100354;
    public static final int text_secondary_enabled_light = 2131100355;
    public static final int text_tertiary_dark = 2131100359;
    public static final int text_tertiary_light = 2131100360;
    public static final int toast_back_color_dark = 2131100361;
    public static final int toast_back_color_light = 2131100362;
    public static final int toast_text_color_dark = 2131100363;
    public static final int toast_text_color_light = 2131100364;
    public static final int tooltip_background_dark = 2131100365;
    public static final int tooltip_background_light = 2131100366;
    public static final int transparent = 2131100367;
    public static final int view_background_dark = 2131100368;
    public static final int view_background_light = 2131100369;
    public static final int view_divider_dark = 2131100370;
    public static final int view_divider_light = 2131100371;
    public static final int viewfinder_frame = 2131100372;
    public static final int viewfinder_laser = 2131100373;
    public static final int viewfinder_mask = 2131100374;
    public static final int warning_dark = 2131100375;
    public static final int warning_light = 2131100376;
    /**
     * The values jump from 2131100376 to 2131100379 between the warning_ and widget_ entries.
     */
    public static final int widget_inactive_text = 2131100379;
    public static final int widget_normal_bk = 2131100380;
    public static final int widget_normal_bk_work = 2131100381;
    public static final int widget_normal_text = 2131100382;
    public static final int widget_receiving_bk = 2131100383;
    public static final int widget_secondary_text = 2131100384;
    /**
     * This is the highest value in the class, 737 above A0. It stays far below Integer.MAX_VALUE
     * (2147483647), so none of these values is negative.
     */
    public static final int widget_sending_bk = 2131100385;

    static {
        // Static initialization runs this line the first time the class is initialized. Before
        // that, no code in this class reads _K15, so its default 0 is never observed here. The
        // assigned 2131099704 lies between _K13 (2131099703) and _K19 (2131099705), which keeps
        // the class's values strictly rising and unique.
        _K15 = 2131099704;
    }
}
