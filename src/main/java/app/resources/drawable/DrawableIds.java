/*
 * Holds a flat table of named int constants that other code reads as drawable identifiers,
 * referring to a drawable by a fixed number rather than by its name. Most fields are compile-time
 * constants whose value sits on the declaration. Eight are blank finals whose values are set only
 * in the static initializer at the end of the class. Read in declaration order, with each blank
 * final's assigned value placed at its declared position, the values are distinct and strictly
 * ascending. There are no methods and no state beyond these constants, so no call order matters.
 */
package app.resources.drawable;

/**
 * Every member is a static constant, so callers read fields straight off the class and an instance
 * would carry nothing.
 */
public final class DrawableIds {

    /**
     * Values rise by exactly one from here through abc_vector_test, from 2131230728 to 2131230813,
     * so a value in this run can be checked by position. For example, abc_btn_check_material is
     * fourth, so 2131230728 + 3 = 2131230731.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230728;
    public static final int abc_action_bar_item_background_material = 2131230729;
    public static final int abc_btn_borderless_material = 2131230730;
    public static final int abc_btn_check_material = 2131230731;
    public static final int abc_btn_check_material_anim = 2131230732;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230733;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230734;
    public static final int abc_btn_colored_material = 2131230735;
    public static final int abc_btn_default_mtrl_shape = 2131230736;
    public static final int abc_btn_radio_material = 2131230737;
    public static final int abc_btn_radio_material_anim = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230739;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230740;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230741;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230742;
    public static final int abc_cab_background_internal_bg = 2131230743;
    public static final int abc_cab_background_top_material = 2131230744;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230745;
    public static final int abc_control_background_material = 2131230746;
    public static final int abc_dialog_material_background = 2131230747;
    public static final int abc_edit_text_material = 2131230748;
    public static final int abc_ic_ab_back_material = 2131230749;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230750;
    public static final int abc_ic_clear_material = 2131230751;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230752;
    public static final int abc_ic_go_search_api_material = 2131230753;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230754;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230755;
    public static final int abc_ic_menu_overflow_material = 2131230756;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230757;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230758;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230759;
    public static final int abc_ic_search_api_material = 2131230760;
    public static final int abc_ic_star_black_16dp = 2131230761;
    public static final int abc_ic_star_black_36dp = 2131230762;
    public static final int abc_ic_star_black_48dp = 2131230763;
    public static final int abc_ic_star_half_black_16dp = 2131230764;
    public static final int abc_ic_star_half_black_36dp = 2131230765;
    public static final int abc_ic_star_half_black_48dp = 2131230766;
    public static final int abc_ic_voice_search_api_material = 2131230767;
    public static final int abc_item_background_holo_dark = 2131230768;
    public static final int abc_item_background_holo_light = 2131230769;
    public static final int abc_list_divider_material = 2131230770;
    public static final int abc_list_divider_mtrl_alpha = 2131230771;
    public static final int abc_list_focused_holo = 2131230772;
    public static final int abc_list_longpressed_holo = 2131230773;
    public static final int abc_list_pressed_holo_dark = 2131230774;
    public static final int abc_list_pressed_holo_light = 2131230775;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230776;
    public static final int abc_list_selector_background_transition_holo_light = 2131230777;
    public static final int abc_list_selector_disabled_holo_dark = 2131230778;
    public static final int abc_list_selector_disabled_holo_light = 2131230779;
    public static final int abc_list_selector_holo_dark = 2131230780;
    public static final int abc_list_selector_holo_light = 2131230781;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230782;
    public static final int abc_popup_background_mtrl_mult = 2131230783;
    public static final int abc_ratingbar_indicator_material = 2131230784;
    public static final int abc_ratingbar_material = 2131230785;
    public static final int abc_ratingbar_small_material = 2131230786;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230787;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230788;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230789;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230790;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230791;
    public static final int abc_seekbar_thumb_material = 2131230792;
    public static final int abc_seekbar_tick_mark_material = 2131230793;
    public static final int abc_seekbar_track_material = 2131230794;
    public static final int abc_spinner_mtrl_am_alpha = 2131230795;
    public static final int abc_spinner_textfield_background_material = 2131230796;
    public static final int abc_switch_thumb_material = 2131230797;
    public static final int abc_switch_track_mtrl_alpha = 2131230798;
    public static final int abc_tab_indicator_material = 2131230799;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230800;
    public static final int abc_text_cursor_material = 2131230801;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230802;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230803;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230804;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230805;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230806;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230807;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230808;
    public static final int abc_textfield_default_mtrl_alpha = 2131230809;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230810;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230811;
    public static final int abc_textfield_search_material = 2131230812;
    public static final int abc_vector_test = 2131230813;
    /**
     * The sequence jumps from 2131230813 to 2131230818 here, so the ids are not contiguous across
     * the file. Arithmetic between neighbouring names holds only inside a gap-free run.
     */
    public static final int avd_hide_password = 2131230818;
    public static final int avd_show_password = 2131230819;
    /**
     * Another gap-free run of eight names, 2131230826 through 2131230833, each one above the
     * previous.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230826;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230827;
    public static final int btn_checkbox_unchecked_mtrl = 2131230828;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230829;
    public static final int btn_radio_off_mtrl = 2131230830;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230831;
    public static final int btn_radio_on_mtrl = 2131230832;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230833;
    /**
     * Blank final with no initializer, so Java requires exactly one assignment in the static block
     * below, here 2131230904. Dropping that assignment, or adding a second, fails compilation.
     * Because it is not a compile-time constant, callers read the field at run time, which
     * triggers class initialization, instead of having the value inlined. It also cannot be used
     * as a switch case label.
     */
    public static final int design_bottom_navigation_item_background;
    public static final int design_fab_background = 2131230905;
    public static final int design_ic_visibility = 2131230906;
    public static final int design_ic_visibility_off = 2131230907;
    /**
     * Assigned 2131230908 in the static block, filling the slot between design_ic_visibility_off
     * (2131230907) and design_snackbar_background (2131230909), so the run stays ascending with no
     * hole.
     */
    public static final int design_password_eye;
    public static final int design_snackbar_background = 2131230909;
    /**
     * Values jump from 2131230909 to 2131230983 here, then skip again to 2131230987 and 2131230997
     * on the next lines.
     */
    public static final int ic_clock_black_24dp = 2131230983;
    public static final int ic_keyboard_black_24dp = 2131230987;
    public static final int ic_mtrl_checked_circle = 2131230997;
    public static final int ic_mtrl_chip_checked_black = 2131230998;
    public static final int ic_mtrl_chip_checked_circle = 2131230999;
    public static final int ic_mtrl_chip_close_circle = 2131231000;
    public static final int material_cursor_drawable = 2131231019;
    /**
     * Blank final set to 2131231020 in the static block, one above material_cursor_drawable and
     * one below material_ic_clear_black_24dp.
     */
    public static final int material_ic_calendar_black_24dp;
    public static final int material_ic_clear_black_24dp = 2131231021;
    /**
     * Blank final set to 2131231022, the value between its two neighbours, which alternate with it
     * between initialized and blank declarations.
     */
    public static final int material_ic_edit_black_24dp;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231023;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231024;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231025;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231026;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231027;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231028;
    public static final int mtrl_dialog_background = 2131231033;
    /**
     * This name and the next are consecutive blank finals, assigned 2131231034 and 2131231035,
     * matching their order of declaration.
     */
    public static final int mtrl_dropdown_arrow;
    public static final int mtrl_ic_arrow_drop_down;
    public static final int mtrl_ic_arrow_drop_up = 2131231036;
    /**
     * Blank final set to 2131231037, between mtrl_ic_arrow_drop_up (2131231036) and mtrl_ic_error
     * (2131231038).
     */
    public static final int mtrl_ic_cancel;
    public static final int mtrl_ic_error = 2131231038;
    public static final int mtrl_popupmenu_background = 2131231039;
    public static final int mtrl_popupmenu_background_dark = 2131231040;
    public static final int mtrl_tabs_default_indicator = 2131231041;
    /**
     * The last blank final, set to 2131231042, which links mtrl_tabs_default_indicator
     * (2131231041) to notification_action_background (2131231043).
     */
    public static final int navigation_empty_icon;
    public static final int notification_action_background = 2131231043;
    public static final int notification_bg = 2131231044;
    public static final int notification_bg_low = 2131231045;
    public static final int notification_bg_low_normal = 2131231046;
    public static final int notification_bg_low_pressed = 2131231047;
    public static final int notification_bg_normal = 2131231048;
    public static final int notification_bg_normal_pressed = 2131231049;
    public static final int notification_icon_background = 2131231050;
    /**
     * Gap from 2131231050 to 2131231066 before this entry, so the notification names do not form
     * one unbroken run.
     */
    public static final int notification_template_icon_bg = 2131231066;
    public static final int notification_template_icon_low_bg = 2131231067;
    public static final int notification_tile_bg = 2131231068;
    public static final int notify_panel_notification_icon_bg = 2131231069;
    /**
     * Two more gaps close the table: 2131231069 to 2131231109, then up to 2131231116 for the two
     * tooltip entries.
     */
    public static final int test_custom_background = 2131231109;
    public static final int tooltip_frame_dark = 2131231116;
    public static final int tooltip_frame_light = 2131231117;

    static {
        // Static initializer that runs once, when the class is first initialized, before any
        // outside code can observe these fields. It gives each of the eight blank finals its only
        // assignment. No statement reads another field, so reordering these lines does not change
        // any value.
        design_bottom_navigation_item_background = 2131230904;
        design_password_eye = 2131230908;
        material_ic_calendar_black_24dp = 2131231020;
        material_ic_edit_black_24dp = 2131231022;
        mtrl_dropdown_arrow = 2131231034;
        mtrl_ic_arrow_drop_down = 2131231035;
        mtrl_ic_cancel = 2131231037;
        // Every blank final declared above has a matching line in this block. A new blank final
        // needs its own assignment here, or the class will not compile.
        navigation_empty_icon = 2131231042;
    }
}
