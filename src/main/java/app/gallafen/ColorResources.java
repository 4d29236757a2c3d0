/*
 * Holds named int ids as static final int fields of one final class with no methods, and sets one
 * field in a static initializer. Every value shares the upper 16 bits 0x7f06, and the values rise
 * with declaration order, which follows the character-code order of the names. All fields but
 * new_conversations_notification_color are constant variables that javac copies into each class
 * that reads them. That one field is a blank final set by the static block, so it is read at run
 * time, and its first read makes the class initialize and run that block.
 */
package app.gallafen;

/** Color resource ids. */
public final class ColorResources {

    /**
     * A0 holds the lowest value, 0x7f060000, whose low 16 bits are zero. The declaration order is
     * plain character-code order. Uppercase letters (A is 65, K is 75) come before the underscore
     * (95), which comes before lowercase letters (a is 97). So A0 comes first, then the K names,
     * then the _ names, then the lowercase names, and the values climb in that same order. Because
     * the initializer is a constant, javac copies 0x7f060000 into every compiled class that reads
     * A0, and editing it here changes those callers only after they are recompiled.
     */
    public static final int A0 = 0x7f060000;

    /**
     * The K names sort one character at a time, not by the numbers their digits spell. K0
     * (0x7f060001) comes before K0a10 (0x7f060002) because a name that is a prefix of another
     * sorts first.
     */
    public static final int K0 = 0x7f060001;

    /**
     * K0a10 through K0a87 are thirteen names filling 0x7f060002 to 0x7f06000e without a gap,
     * ordered by the text after the a.
     */
    public static final int K0a10 = 0x7f060002;

    public static final int K0a12 = 0x7f060003;

    public static final int K0a15 = 0x7f060004;

    public static final int K0a20 = 0x7f060005;

    public static final int K0a27 = 0x7f060006;

    public static final int K0a30 = 0x7f060007;

    public static final int K0a38 = 0x7f060008;

    public static final int K0a40 = 0x7f060009;

    public static final int K0a44 = 0x7f06000a;

    public static final int K0a50 = 0x7f06000b;

    public static final int K0a60 = 0x7f06000c;

    public static final int K0a69 = 0x7f06000d;

    public static final int K0a87 = 0x7f06000e;

    /**
     * K100 differs from K0a87 at the second character, where '1' follows '0', so it takes the next
     * value, 0x7f06000f. Its low bits are fifteen, which makes it the sixteenth entry, after A0
     * and the fourteen entries K0 through K0a87. Counting positions like this works only while the
     * values have no holes, which holds up to here but not further down.
     */
    public static final int K100 = 0x7f06000f;

    /**
     * The K100 family is K100 plus thirteen suffixed names, 0x7f06000f to 0x7f06001c, the same
     * count as the K0 family. The suffix sets differ, though: there is a K0a10 but no K100a10, and
     * a K100a24 but no K0a24.
     */
    public static final int K100a12 = 0x7f060010;

    public static final int K100a15 = 0x7f060011;

    public static final int K100a20 = 0x7f060012;

    public static final int K100a24 = 0x7f060013;

    public static final int K100a26 = 0x7f060014;

    public static final int K100a27 = 0x7f060015;

    public static final int K100a30 = 0x7f060016;

    public static final int K100a33 = 0x7f060017;

    public static final int K100a38 = 0x7f060018;

    public static final int K100a44 = 0x7f060019;

    public static final int K100a54 = 0x7f06001a;

    public static final int K100a60 = 0x7f06001b;

    public static final int K100a87 = 0x7f06001c;

    /**
     * _B40 starts the names that begin with an underscore. The underscore sorts after every
     * uppercase letter and before every lowercase letter, so this whole group sits between K100a87
     * (0x7f06001c) and abc_background_cache_hint_selector_material_dark (0x7f060073).
     */
    public static final int _B40 = 0x7f06001d;

    public static final int _B50 = 0x7f06001e;

    public static final int _B50a15 = 0x7f06001f;

    public static final int _B50a20 = 0x7f060020;

    public static final int _B50a30 = 0x7f060021;

    public static final int _B50a80 = 0x7f060022;

    public static final int _B60 = 0x7f060023;

    public static final int _B60a13 = 0x7f060024;

    public static final int _B60a30 = 0x7f060025;

    public static final int _B70 = 0x7f060026;

    public static final int _B70a30 = 0x7f060027;

    public static final int _B80 = 0x7f060028;

    public static final int _G50 = 0x7f060029;

    public static final int _G60 = 0x7f06002a;

    public static final int _G60a80 = 0x7f06002b;

    public static final int _G70 = 0x7f06002c;

    public static final int _G80 = 0x7f06002d;

    public static final int _G80a75 = 0x7f06002e;

    public static final int _G80a80 = 0x7f06002f;

    /**
     * _G80ba30 follows _G80a80 (0x7f06002f) because at the fifth character 'b' sorts after 'a', so
     * it gets 0x7f060030. A name with letters after its digits sorts by those letters, not by the
     * numbers inside them.
     */
    public static final int _G80ba30 = 0x7f060030;

    public static final int _I20a30 = 0x7f060031;

    public static final int _I50 = 0x7f060032;

    public static final int _I50a80 = 0x7f060033;

    public static final int _I60 = 0x7f060034;

    /**
     * _K10 (0x7f060035) and _K10b (0x7f060036) show the prefix rule again: the shorter name comes
     * first, and the one with an extra letter takes the next value.
     */
    public static final int _K10 = 0x7f060035;

    public static final int _K10b = 0x7f060036;

    public static final int _K13 = 0x7f060037;

    public static final int _K15 = 0x7f060038;

    public static final int _K19 = 0x7f060039;

    public static final int _K20 = 0x7f06003a;

    public static final int _K20a50 = 0x7f06003b;

    public static final int _K21 = 0x7f06003c;

    public static final int _K27 = 0x7f06003d;

    public static final int _K27a50 = 0x7f06003e;

    public static final int _K33 = 0x7f06003f;

    public static final int _K33a50 = 0x7f060040;

    public static final int _K34 = 0x7f060041;

    /**
     * _K40a38 (0x7f060042) falls between _K34 and _K50 because its third character '4' lies
     * between '3' and '5'. The a38 suffix plays no part in that position.
     */
    public static final int _K40a38 = 0x7f060042;

    public static final int _K50 = 0x7f060043;

    public static final int _K60 = 0x7f060044;

    public static final int _K60a80 = 0x7f060045;

    public static final int _K64 = 0x7f060046;

    public static final int _K67 = 0x7f060047;

    public static final int _K68a30 = 0x7f060048;

    /**
     * _K68b at 0x7f060049 comes right after _K68a30 at 0x7f060048, since 'b' follows 'a' at the
     * fifth character.
     */
    public static final int _K68b = 0x7f060049;

    public static final int _K73 = 0x7f06004a;

    public static final int _K73a50 = 0x7f06004b;

    public static final int _K80 = 0x7f06004c;

    public static final int _K80a50 = 0x7f06004d;

    public static final int _K82 = 0x7f06004e;

    public static final int _K87 = 0x7f06004f;

    public static final int _K87a50 = 0x7f060050;

    public static final int _K87b = 0x7f060051;

    public static final int _K93 = 0x7f060052;

    public static final int _K93b = 0x7f060053;

    public static final int _K96 = 0x7f060054;

    public static final int _K98 = 0x7f060055;

    /**
     * _O50 opens the _O names at 0x7f060056, directly after _K98 at 0x7f060055. The group letters
     * sort alphabetically, so _B, _G, _I, _K, _O, _R, _T and _Y appear in that order.
     */
    public static final int _O50 = 0x7f060056;

    public static final int _O50a13 = 0x7f060057;

    public static final int _O50a25 = 0x7f060058;

    public static final int _O50a30 = 0x7f060059;

    public static final int _O50a80 = 0x7f06005a;

    public static final int _O78 = 0x7f06005b;

    public static final int _O98 = 0x7f06005c;

    /**
     * _R70 through _R97a30 are fourteen names on fourteen consecutive values, 0x7f06005d to
     * 0x7f06006a.
     */
    public static final int _R70 = 0x7f06005d;

    public static final int _R81 = 0x7f06005e;

    public static final int _R81a15 = 0x7f06005f;

    public static final int _R81a20 = 0x7f060060;

    public static final int _R81a80 = 0x7f060061;

    public static final int _R85 = 0x7f060062;

    public static final int _R88 = 0x7f060063;

    public static final int _R94 = 0x7f060064;

    public static final int _R94a15 = 0x7f060065;

    public static final int _R94a30 = 0x7f060066;

    public static final int _R95 = 0x7f060067;

    public static final int _R95b = 0x7f060068;

    public static final int _R97 = 0x7f060069;

    public static final int _R97a30 = 0x7f06006a;

    public static final int _T20 = 0x7f06006b;

    public static final int _T50 = 0x7f06006c;

    public static final int _T50a80 = 0x7f06006d;

    public static final int _T70 = 0x7f06006e;

    public static final int _T70a30 = 0x7f06006f;

    public static final int _Y70a80 = 0x7f060070;

    public static final int _Y95 = 0x7f060071;

    /**
     * _Y95a30 at 0x7f060072 is the last underscore name, and the lowercase names begin at the next
     * value, 0x7f060073.
     */
    public static final int _Y95a30 = 0x7f060072;

    /**
     * From here on the names start with a lowercase letter. The values keep rising by exactly one
     * as far as action_bar_light at 0x7f060095.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7f060073;

    public static final int abc_background_cache_hint_selector_material_light = 0x7f060074;

    public static final int abc_btn_colored_borderless_text_material = 0x7f060075;

    public static final int abc_btn_colored_text_material = 0x7f060076;

    public static final int abc_color_highlight_material = 0x7f060077;

    public static final int abc_decor_view_status_guard = 0x7f060078;

    public static final int abc_decor_view_status_guard_light = 0x7f060079;

    public static final int abc_hint_foreground_material_dark = 0x7f06007a;

    public static final int abc_hint_foreground_material_light = 0x7f06007b;

    public static final int abc_primary_text_disable_only_material_dark = 0x7f06007c;

    public static final int abc_primary_text_disable_only_material_light = 0x7f06007d;

    public static final int abc_primary_text_material_dark = 0x7f06007e;

    public static final int abc_primary_text_material_light = 0x7f06007f;

    /**
     * abc_search_url_text (0x7f060080) precedes abc_search_url_text_normal, _pressed and _selected
     * (0x7f060081 to 0x7f060083). The bare name is a prefix of the others, and the suffixes then
     * order as n, p, s.
     */
    public static final int abc_search_url_text = 0x7f060080;

    public static final int abc_search_url_text_normal = 0x7f060081;

    public static final int abc_search_url_text_pressed = 0x7f060082;

    public static final int abc_search_url_text_selected = 0x7f060083;

    public static final int abc_secondary_text_material_dark = 0x7f060084;

    public static final int abc_secondary_text_material_light = 0x7f060085;

    public static final int abc_tint_btn_checkable = 0x7f060086;

    public static final int abc_tint_default = 0x7f060087;

    public static final int abc_tint_edittext = 0x7f060088;

    public static final int abc_tint_seek_thumb = 0x7f060089;

    public static final int abc_tint_spinner = 0x7f06008a;

    public static final int abc_tint_switch_track = 0x7f06008b;

    /**
     * Many lowercase names come in pairs ending in _dark and _light. Within a pair the _dark
     * member comes first because 'd' sorts before 'l', so accent_dark gets 0x7f06008c and
     * accent_light the next value, 0x7f06008d.
     */
    public static final int accent_dark = 0x7f06008c;

    public static final int accent_light = 0x7f06008d;

    public static final int accent_material_dark = 0x7f06008e;

    public static final int accent_material_light = 0x7f06008f;

    public static final int action_bar_button_text_disabled_dark = 0x7f060090;

    public static final int action_bar_button_text_disabled_light = 0x7f060091;

    public static final int action_bar_button_text_enabled_dark = 0x7f060092;

    public static final int action_bar_button_text_enabled_light = 0x7f060093;

    public static final int action_bar_dark = 0x7f060094;

    public static final int action_bar_light = 0x7f060095;

    /**
     * androidx_core_ripple_material_light takes 0x7f06009c although action_bar_light holds
     * 0x7f060095. No field here holds any of the six values 0x7f060096 to 0x7f06009b. From this
     * point the values are not contiguous, so an id cannot be found by adding an offset to a
     * neighbour's value, and a name's position does not give its value.
     */
    public static final int androidx_core_ripple_material_light = 0x7f06009c;

    public static final int androidx_core_secondary_text_default_material_light = 0x7f06009d;

    public static final int background_floating_material_dark = 0x7f06009e;

    public static final int background_floating_material_light = 0x7f06009f;

    public static final int background_material_dark = 0x7f0600a0;

    public static final int background_material_light = 0x7f0600a1;

    public static final int banner_background_dark = 0x7f0600a2;

    public static final int banner_background_light = 0x7f0600a3;

    public static final int banner_icon_background_dark = 0x7f0600a4;

    public static final int banner_icon_background_light = 0x7f0600a5;

    public static final int banner_text_dark = 0x7f0600a6;

    public static final int banner_text_light = 0x7f0600a7;

    /**
     * bright_foreground_disabled_material_dark is 0x7f0600aa while banner_text_light is
     * 0x7f0600a7, a step of three rather than one.
     */
    public static final int bright_foreground_disabled_material_dark = 0x7f0600aa;

    public static final int bright_foreground_disabled_material_light = 0x7f0600ab;

    public static final int bright_foreground_inverse_material_dark = 0x7f0600ac;

    public static final int bright_foreground_inverse_material_light = 0x7f0600ad;

    public static final int bright_foreground_material_dark = 0x7f0600ae;

    public static final int bright_foreground_material_light = 0x7f0600af;

    public static final int button_background_dark = 0x7f0600b0;

    public static final int button_background_light = 0x7f0600b1;

    public static final int button_borderless_blue_focused_dark = 0x7f0600b2;

    public static final int button_borderless_blue_focused_light = 0x7f0600b3;

    public static final int button_borderless_blue_pressed_dark = 0x7f0600b4;

    public static final int button_borderless_blue_pressed_light = 0x7f0600b5;

    /**
     * Inside the button_borderless_blue series the step is not uniform. pressed_light is
     * 0x7f0600b5, text_disabled_dark is 0x7f0600b7 and text_normal_dark is 0x7f0600ba, so
     * 0x7f0600b6 and 0x7f0600b9 belong to no field here. The button_borderless_red series below
     * repeats the same spacing.
     */
    public static final int button_borderless_blue_text_disabled_dark = 0x7f0600b7;

    public static final int button_borderless_blue_text_disabled_light = 0x7f0600b8;

    public static final int button_borderless_blue_text_normal_dark = 0x7f0600ba;

    public static final int button_borderless_blue_text_normal_light = 0x7f0600bb;

    public static final int button_borderless_red_focused_dark = 0x7f0600bc;

    public static final int button_borderless_red_focused_light = 0x7f0600bd;

    public static final int button_borderless_red_pressed_dark = 0x7f0600be;

    public static final int button_borderless_red_pressed_light = 0x7f0600bf;

    public static final int button_borderless_red_text_disabled_dark = 0x7f0600c1;

    public static final int button_borderless_red_text_disabled_light = 0x7f0600c2;

    public static final int button_borderless_red_text_normal_dark = 0x7f0600c4;

    public static final int button_borderless_red_text_normal_light = 0x7f0600c5;

    public static final int button_filter_normal_dark = 0x7f0600c6;

    public static final int button_filter_normal_light = 0x7f0600c7;

    public static final int button_filter_selected_dark = 0x7f0600c8;

    public static final int button_filter_selected_light = 0x7f0600c9;

    /**
     * button_filter_text_selected_dark jumps to 0x7f0600cc from button_filter_selected_light at
     * 0x7f0600c9.
     */
    public static final int button_filter_text_selected_dark = 0x7f0600cc;

    public static final int button_filter_text_selected_light = 0x7f0600cd;

    public static final int button_material_dark = 0x7f0600ce;

    public static final int button_material_light = 0x7f0600cf;

    public static final int button_outline_blue_disabled_dark = 0x7f0600d0;

    public static final int button_outline_blue_disabled_light = 0x7f0600d1;

    public static final int button_outline_blue_normal_dark = 0x7f0600d2;

    public static final int button_outline_blue_normal_light = 0x7f0600d3;

    public static final int button_outline_red_disabled_dark = 0x7f0600d4;

    public static final int button_outline_red_disabled_light = 0x7f0600d5;

    public static final int button_outline_red_normal_dark = 0x7f0600d6;

    public static final int button_outline_red_normal_light = 0x7f0600d7;

    /**
     * button_round_focused_dark at 0x7f0600d9 follows button_outline_red_normal_light at
     * 0x7f0600d7. button_round_normal_dark at 0x7f0600dc likewise follows focused_light at
     * 0x7f0600da after a one-value step.
     */
    public static final int button_round_focused_dark = 0x7f0600d9;

    public static final int button_round_focused_light = 0x7f0600da;

    public static final int button_round_normal_dark = 0x7f0600dc;

    public static final int button_round_normal_light = 0x7f0600dd;

    public static final int button_round_pressed_dark = 0x7f0600de;

    public static final int button_round_pressed_light = 0x7f0600df;

    /**
     * The button_solid_black, _blue, _grey and _red series share one layout. The disabled,
     * focused, normal and pressed pairs sit on consecutive values, and then one value is skipped
     * before text_disabled and another before text_normal. For black that gives pressed_light
     * 0x7f0600e7, text_disabled_dark 0x7f0600e9, text_disabled_light 0x7f0600ea and
     * text_normal_dark 0x7f0600ec.
     */
    public static final int button_solid_black_disabled_dark = 0x7f0600e0;

    public static final int button_solid_black_disabled_light = 0x7f0600e1;

    public static final int button_solid_black_focused_dark = 0x7f0600e2;

    public static final int button_solid_black_focused_light = 0x7f0600e3;

    public static final int button_solid_black_normal_dark = 0x7f0600e4;

    public static final int button_solid_black_normal_light = 0x7f0600e5;

    public static final int button_solid_black_pressed_dark = 0x7f0600e6;

    public static final int button_solid_black_pressed_light = 0x7f0600e7;

    public static final int button_solid_black_text_disabled_dark = 0x7f0600e9;

    public static final int button_solid_black_text_disabled_light = 0x7f0600ea;

    public static final int button_solid_black_text_normal_dark = 0x7f0600ec;

    public static final int button_solid_black_text_normal_light = 0x7f0600ed;

    public static final int button_solid_blue_disabled_dark = 0x7f0600ee;

    public static final int button_solid_blue_disabled_light = 0x7f0600ef;

    public static final int button_solid_blue_focused_dark = 0x7f0600f0;

    public static final int button_solid_blue_focused_light = 0x7f0600f1;

    public static final int button_solid_blue_normal_dark = 0x7f0600f2;

    public static final int button_solid_blue_normal_light = 0x7f0600f3;

    public static final int button_solid_blue_pressed_dark = 0x7f0600f4;

    public static final int button_solid_blue_pressed_light = 0x7f0600f5;

    public static final int button_solid_blue_text_disabled_dark = 0x7f0600f7;

    public static final int button_solid_blue_text_disabled_light = 0x7f0600f8;

    public static final int button_solid_blue_text_normal_dark = 0x7f0600fa;

    public static final int button_solid_blue_text_normal_light = 0x7f0600fb;

    public static final int button_solid_grey_disabled_dark = 0x7f0600fc;

    public static final int button_solid_grey_disabled_light = 0x7f0600fd;

    public static final int button_solid_grey_focused_dark = 0x7f0600fe;

    public static final int button_solid_grey_focused_light = 0x7f0600ff;

    public static final int button_solid_grey_normal_dark = 0x7f060100;

    public static final int button_solid_grey_normal_light = 0x7f060101;

    public static final int button_solid_grey_pressed_dark = 0x7f060102;

    public static final int button_solid_grey_pressed_light = 0x7f060103;

    public static final int button_solid_grey_text_disabled_dark = 0x7f060105;

    public static final int button_solid_grey_text_disabled_light = 0x7f060106;

    public static final int button_solid_grey_text_normal_dark = 0x7f060108;

    public static final int button_solid_grey_text_normal_light = 0x7f060109;

    public static final int button_solid_red_disabled_dark = 0x7f06010a;

    public static final int button_solid_red_disabled_light = 0x7f06010b;

    public static final int button_solid_red_focused_dark = 0x7f06010c;

    public static final int button_solid_red_focused_light = 0x7f06010d;

    public static final int button_solid_red_normal_dark = 0x7f06010e;

    public static final int button_solid_red_normal_light = 0x7f06010f;

    public static final int button_solid_red_pressed_dark = 0x7f060110;

    public static final int button_solid_red_pressed_light = 0x7f060111;

    public static final int button_solid_red_text_disabled_dark = 0x7f060113;

    public static final int button_solid_red_text_disabled_light = 0x7f060114;

    public static final int button_solid_red_text_normal_dark = 0x7f060116;

    public static final int button_solid_red_text_normal_light = 0x7f060117;

    /**
     * call_alert_channel_color and call_alert_user_color take 0x7f060118 and 0x7f060119, since 'c'
     * in channel sorts before 'u' in user.
     */
    public static final int call_alert_channel_color = 0x7f060118;

    public static final int call_alert_user_color = 0x7f060119;

    /**
     * cameraTextBack and cameraTextFore (0x7f06011a, 0x7f06011b) sort before
     * camera_button_background_dark (0x7f06011c) because uppercase 'T' (84) is below the
     * underscore (95). The ordering compares character codes and is not case-insensitive.
     */
    public static final int cameraTextBack = 0x7f06011a;

    public static final int cameraTextFore = 0x7f06011b;

    public static final int camera_button_background_dark = 0x7f06011c;

    public static final int camera_button_background_light = 0x7f06011d;

    public static final int camera_button_icon_dark = 0x7f06011e;

    public static final int camera_button_icon_light = 0x7f06011f;

    public static final int camera_button_shadow = 0x7f060120;

    public static final int cardview_dark_background = 0x7f060121;

    public static final int cardview_light_background = 0x7f060122;

    public static final int cardview_shadow_end_color = 0x7f060123;

    public static final int cardview_shadow_start_color = 0x7f060124;

    public static final int checkbox_themeable_attribute_color = 0x7f060125;

    public static final int chip_button_focused_dark = 0x7f060126;

    public static final int chip_button_focused_light = 0x7f060127;

    public static final int chip_button_normal_dark = 0x7f060128;

    public static final int chip_button_normal_light = 0x7f060129;

    public static final int chip_button_pressed_dark = 0x7f06012a;

    public static final int chip_button_pressed_light = 0x7f06012b;

    /**
     * contact_picture_background_dark at 0x7f060137 follows chip_button_pressed_light at
     * 0x7f06012b, leaving eleven values, 0x7f06012c to 0x7f060136, that no field here holds.
     */
    public static final int contact_picture_background_dark = 0x7f060137;

    public static final int contact_picture_background_light = 0x7f060138;

    public static final int contact_picture_frame_dark = 0x7f060139;

    public static final int contact_picture_frame_light = 0x7f06013a;

    public static final int counter_dark = 0x7f06013b;

    public static final int counter_light = 0x7f06013c;

    public static final int design_bottom_navigation_shadow_color = 0x7f06013d;

    public static final int design_box_stroke_color = 0x7f06013e;

    /**
     * The design_dark_default names (0x7f06013f to 0x7f06014b) come before the design_default
     * names because at the ninth character the 'a' of dark sorts before the 'e' of default. Each
     * of the thirteen has a same-suffix design_default counterpart exactly thirteen values later.
     * For example, design_dark_default_color_error is 0x7f060140 and design_default_color_error is
     * 0x7f06014d.
     */
    public static final int design_dark_default_color_background = 0x7f06013f;

    public static final int design_dark_default_color_error = 0x7f060140;

    public static final int design_dark_default_color_on_background = 0x7f060141;

    public static final int design_dark_default_color_on_error = 0x7f060142;

    public static final int design_dark_default_color_on_primary = 0x7f060143;

    public static final int design_dark_default_color_on_secondary = 0x7f060144;

    public static final int design_dark_default_color_on_surface = 0x7f060145;

    public static final int design_dark_default_color_primary = 0x7f060146;

    public static final int design_dark_default_color_primary_dark = 0x7f060147;

    public static final int design_dark_default_color_primary_variant = 0x7f060148;

    public static final int design_dark_default_color_secondary = 0x7f060149;

    public static final int design_dark_default_color_secondary_variant = 0x7f06014a;

    public static final int design_dark_default_color_surface = 0x7f06014b;

    public static final int design_default_color_background = 0x7f06014c;

    public static final int design_default_color_error = 0x7f06014d;

    public static final int design_default_color_on_background = 0x7f06014e;

    public static final int design_default_color_on_error = 0x7f06014f;

    public static final int design_default_color_on_primary = 0x7f060150;

    public static final int design_default_color_on_secondary = 0x7f060151;

    public static final int design_default_color_on_surface = 0x7f060152;

    public static final int design_default_color_primary = 0x7f060153;

    public static final int design_default_color_primary_dark = 0x7f060154;

    public static final int design_default_color_primary_variant = 0x7f060155;

    public static final int design_default_color_secondary = 0x7f060156;

    public static final int design_default_color_secondary_variant = 0x7f060157;

    public static final int design_default_color_surface = 0x7f060158;

    /**
     * design_error (0x7f060159) follows design_default_color_surface (0x7f060158) because 'e'
     * sorts after 'd' at the eighth character.
     */
    public static final int design_error = 0x7f060159;

    public static final int design_fab_shadow_end_color = 0x7f06015a;

    public static final int design_fab_shadow_mid_color = 0x7f06015b;

    public static final int design_fab_shadow_start_color = 0x7f06015c;

    public static final int design_fab_stroke_end_inner_color = 0x7f06015d;

    public static final int design_fab_stroke_end_outer_color = 0x7f06015e;

    public static final int design_fab_stroke_top_inner_color = 0x7f06015f;

    public static final int design_fab_stroke_top_outer_color = 0x7f060160;

    public static final int design_icon_tint = 0x7f060161;

    public static final int design_snackbar_background_color = 0x7f060162;

    public static final int dialog_background_dark = 0x7f060163;

    public static final int dialog_background_light = 0x7f060164;

    public static final int dialog_button_text_dark = 0x7f060165;

    public static final int dialog_button_text_light = 0x7f060166;

    public static final int dim_foreground_disabled_material_dark = 0x7f060167;

    public static final int dim_foreground_disabled_material_light = 0x7f060168;

    public static final int dim_foreground_material_dark = 0x7f060169;

    public static final int dim_foreground_material_light = 0x7f06016a;

    public static final int dispatch_background_active_dark = 0x7f06016b;

    public static final int dispatch_background_active_light = 0x7f06016c;

    public static final int dispatch_background_waiting_dark = 0x7f06016d;

    public static final int dispatch_background_waiting_light = 0x7f06016e;

    /**
     * dispatch_text_color_error_dark is 0x7f060173, after dispatch_background_waiting_light at
     * 0x7f06016e. None of the four values between them belongs to a field here.
     */
    public static final int dispatch_text_color_error_dark = 0x7f060173;

    public static final int dispatch_text_color_error_light = 0x7f060174;

    public static final int divider_dark = 0x7f060175;

    public static final int divider_light = 0x7f060176;

    public static final int elevation_shadow_dark = 0x7f060177;

    public static final int elevation_shadow_light = 0x7f060178;

    public static final int emergency_background_dark = 0x7f060179;

    public static final int emergency_background_light = 0x7f06017a;

    public static final int emergency_countdown_dark = 0x7f06017b;

    public static final int emergency_countdown_light = 0x7f06017c;

    /**
     * error_color_material_dark at 0x7f060185 follows emergency_countdown_light at 0x7f06017c, and
     * no field here takes the eight values between them.
     */
    public static final int error_color_material_dark = 0x7f060185;

    public static final int error_color_material_light = 0x7f060186;

    public static final int error_text_color_dark = 0x7f060187;

    public static final int error_text_color_light = 0x7f060188;

    /**
     * The fab_large and fab_small names skip one value before each focused pair and each normal
     * pair. As a result, 0x7f060189, 0x7f06018c, 0x7f060191 and 0x7f060194 are held by no field
     * here.
     */
    public static final int fab_large_focused_dark = 0x7f06018a;

    public static final int fab_large_focused_light = 0x7f06018b;

    public static final int fab_large_normal_dark = 0x7f06018d;

    public static final int fab_large_normal_light = 0x7f06018e;

    public static final int fab_ripple_dark = 0x7f06018f;

    public static final int fab_ripple_light = 0x7f060190;

    public static final int fab_small_focused_dark = 0x7f060192;

    public static final int fab_small_focused_light = 0x7f060193;

    public static final int fab_small_normal_dark = 0x7f060195;

    public static final int fab_small_normal_light = 0x7f060196;

    public static final int foreground_material_dark = 0x7f060197;

    public static final int foreground_material_light = 0x7f060198;

    public static final int header_dark = 0x7f060199;

    public static final int header_light = 0x7f06019a;

    public static final int highlighted_text_material_dark = 0x7f06019b;

    public static final int highlighted_text_material_light = 0x7f06019c;

    public static final int ic_appbar_dark = 0x7f06019d;

    public static final int ic_appbar_light = 0x7f06019e;

    /**
     * ic_black, ic_dark, ic_light and ic_white have no _dark/_light partner and sort among the
     * other ic_ names by their letters. For instance, ic_dark (0x7f0601a4) sits between
     * ic_blue_pastel_light and ic_green_dark.
     */
    public static final int ic_black = 0x7f06019f;

    public static final int ic_blue_dark = 0x7f0601a0;

    public static final int ic_blue_light = 0x7f0601a1;

    public static final int ic_blue_pastel_dark = 0x7f0601a2;

    public static final int ic_blue_pastel_light = 0x7f0601a3;

    public static final int ic_dark = 0x7f0601a4;

    public static final int ic_green_dark = 0x7f0601a5;

    public static final int ic_green_light = 0x7f0601a6;

    public static final int ic_grey_dark = 0x7f0601a7;

    public static final int ic_grey_light = 0x7f0601a8;

    public static final int ic_light = 0x7f0601a9;

    public static final int ic_orange_dark = 0x7f0601aa;

    public static final int ic_orange_light = 0x7f0601ab;

    public static final int ic_orange_pastel_dark = 0x7f0601ac;

    public static final int ic_orange_pastel_light = 0x7f0601ad;

    public static final int ic_primary_dark = 0x7f0601ae;

    public static final int ic_primary_light = 0x7f0601af;

    public static final int ic_purple_dark = 0x7f0601b0;

    public static final int ic_purple_light = 0x7f0601b1;

    public static final int ic_red_dark = 0x7f0601b2;

    public static final int ic_red_light = 0x7f0601b3;

    public static final int ic_red_pastel_dark = 0x7f0601b4;

    public static final int ic_red_pastel_light = 0x7f0601b5;

    public static final int ic_secondary_dark = 0x7f0601b6;

    public static final int ic_secondary_light = 0x7f0601b7;

    public static final int ic_teal_dark = 0x7f0601b8;

    public static final int ic_teal_light = 0x7f0601b9;

    public static final int ic_white = 0x7f0601ba;

    public static final int list_divider_dark = 0x7f0601bb;

    public static final int list_divider_light = 0x7f0601bc;

    public static final int list_section_dark = 0x7f0601bd;

    /**
     * list_section_favorite (0x7f0601be) sits between list_section_dark and list_section_light
     * because 'f' falls between 'd' and 'l'. The two members of a _dark/_light pair are therefore
     * not always adjacent.
     */
    public static final int list_section_favorite = 0x7f0601be;

    public static final int list_section_light = 0x7f0601bf;

    public static final int list_section_round_dark = 0x7f0601c0;

    public static final int list_section_round_light = 0x7f0601c1;

    public static final int list_section_round_text_dark = 0x7f0601c2;

    public static final int list_section_round_text_light = 0x7f0601c3;

    public static final int list_section_text_dark = 0x7f0601c4;

    public static final int list_section_text_light = 0x7f0601c5;

    public static final int logo_color_dark = 0x7f0601c6;

    public static final int logo_color_light = 0x7f0601c7;

    public static final int map_circle_fill = 0x7f0601c8;

    public static final int map_circle_fill_opaque = 0x7f0601c9;

    /**
     * material_blue_grey_800, 900 and 950 take three consecutive values, 0x7f0601ca to 0x7f0601cc.
     */
    public static final int material_blue_grey_800 = 0x7f0601ca;

    public static final int material_blue_grey_900 = 0x7f0601cb;

    public static final int material_blue_grey_950 = 0x7f0601cc;

    public static final int material_cursor_color = 0x7f0601cd;

    public static final int material_deep_teal_200 = 0x7f0601ce;

    public static final int material_deep_teal_500 = 0x7f0601cf;

    public static final int material_grey_100 = 0x7f0601d0;

    public static final int material_grey_300 = 0x7f0601d1;

    /**
     * material_grey_50 (0x7f0601d2) comes after material_grey_300 (0x7f0601d1) and before
     * material_grey_600. The comparison sets '5' against '3' and '6', not the numbers 50, 300 and
     * 600.
     */
    public static final int material_grey_50 = 0x7f0601d2;

    public static final int material_grey_600 = 0x7f0601d3;

    public static final int material_grey_800 = 0x7f0601d4;

    public static final int material_grey_850 = 0x7f0601d5;

    public static final int material_grey_900 = 0x7f0601d6;

    public static final int material_on_background_disabled = 0x7f0601d7;

    public static final int material_on_background_emphasis_high_type = 0x7f0601d8;

    public static final int material_on_background_emphasis_medium = 0x7f0601d9;

    public static final int material_on_primary_disabled = 0x7f0601da;

    public static final int material_on_primary_emphasis_high_type = 0x7f0601db;

    public static final int material_on_primary_emphasis_medium = 0x7f0601dc;

    public static final int material_on_surface_disabled = 0x7f0601dd;

    public static final int material_on_surface_emphasis_high_type = 0x7f0601de;

    public static final int material_on_surface_emphasis_medium = 0x7f0601df;

    public static final int material_on_surface_stroke = 0x7f0601e0;

    public static final int material_slider_active_tick_marks_color = 0x7f0601e1;

    public static final int material_slider_active_track_color = 0x7f0601e2;

    public static final int material_slider_halo_color = 0x7f0601e3;

    public static final int material_slider_inactive_tick_marks_color = 0x7f0601e4;

    public static final int material_slider_inactive_track_color = 0x7f0601e5;

    public static final int material_slider_thumb_color = 0x7f0601e6;

    public static final int material_timepicker_button_background = 0x7f0601e7;

    public static final int material_timepicker_button_stroke = 0x7f0601e8;

    public static final int material_timepicker_clock_text_color = 0x7f0601e9;

    public static final int material_timepicker_clockface = 0x7f0601ea;

    public static final int material_timepicker_modebutton_tint = 0x7f0601eb;

    public static final int menu_backdrop = 0x7f0601ec;

    public static final int menu_background_dark = 0x7f0601ed;

    public static final int menu_background_light = 0x7f0601ee;

    /**
     * The mtrl_ names are fifty-one fields filling fifty-one consecutive values, 0x7f0601ef to
     * 0x7f060221, without a gap.
     */
    public static final int mtrl_bottom_nav_colored_item_tint = 0x7f0601ef;

    public static final int mtrl_bottom_nav_colored_ripple_color = 0x7f0601f0;

    public static final int mtrl_bottom_nav_item_tint = 0x7f0601f1;

    public static final int mtrl_bottom_nav_ripple_color = 0x7f0601f2;

    public static final int mtrl_btn_bg_color_selector = 0x7f0601f3;

    public static final int mtrl_btn_ripple_color = 0x7f0601f4;

    public static final int mtrl_btn_stroke_color_selector = 0x7f0601f5;

    public static final int mtrl_btn_text_btn_bg_color_selector = 0x7f0601f6;

    public static final int mtrl_btn_text_btn_ripple_color = 0x7f0601f7;

    public static final int mtrl_btn_text_color_disabled = 0x7f0601f8;

    public static final int mtrl_btn_text_color_selector = 0x7f0601f9;

    public static final int mtrl_btn_transparent_bg_color = 0x7f0601fa;

    public static final int mtrl_calendar_item_stroke_color = 0x7f0601fb;

    public static final int mtrl_calendar_selected_range = 0x7f0601fc;

    public static final int mtrl_card_view_foreground = 0x7f0601fd;

    public static final int mtrl_card_view_ripple = 0x7f0601fe;

    public static final int mtrl_chip_background_color = 0x7f0601ff;

    public static final int mtrl_chip_close_icon_tint = 0x7f060200;

    public static final int mtrl_chip_surface_color = 0x7f060201;

    public static final int mtrl_chip_text_color = 0x7f060202;

    public static final int mtrl_choice_chip_background_color = 0x7f060203;

    public static final int mtrl_choice_chip_ripple_color = 0x7f060204;

    public static final int mtrl_choice_chip_text_color = 0x7f060205;

    public static final int mtrl_error = 0x7f060206;

    public static final int mtrl_fab_bg_color_selector = 0x7f060207;

    public static final int mtrl_fab_icon_text_color_selector = 0x7f060208;

    public static final int mtrl_fab_ripple_color = 0x7f060209;

    public static final int mtrl_filled_background_color = 0x7f06020a;

    public static final int mtrl_filled_icon_tint = 0x7f06020b;

    public static final int mtrl_filled_stroke_color = 0x7f06020c;

    public static final int mtrl_indicator_text_color = 0x7f06020d;

    public static final int mtrl_navigation_item_background_color = 0x7f06020e;

    public static final int mtrl_navigation_item_icon_tint = 0x7f06020f;

    public static final int mtrl_navigation_item_text_color = 0x7f060210;

    public static final int mtrl_on_primary_text_btn_text_color_selector = 0x7f060211;

    public static final int mtrl_on_surface_ripple_color = 0x7f060212;

    public static final int mtrl_outlined_icon_tint = 0x7f060213;

    public static final int mtrl_outlined_stroke_color = 0x7f060214;

    public static final int mtrl_popupmenu_overlay_color = 0x7f060215;

    public static final int mtrl_scrim_color = 0x7f060216;

    public static final int mtrl_tabs_colored_ripple_color = 0x7f060217;

    public static final int mtrl_tabs_icon_color_selector = 0x7f060218;

    public static final int mtrl_tabs_icon_color_selector_colored = 0x7f060219;

    public static final int mtrl_tabs_legacy_text_color_selector = 0x7f06021a;

    public static final int mtrl_tabs_ripple_color = 0x7f06021b;

    public static final int mtrl_text_btn_text_color_selector = 0x7f06021c;

    public static final int mtrl_textinput_default_box_stroke_color = 0x7f06021d;

    public static final int mtrl_textinput_disabled_color = 0x7f06021e;

    public static final int mtrl_textinput_filled_box_default_background_color = 0x7f06021f;

    public static final int mtrl_textinput_focused_box_stroke_color = 0x7f060220;

    public static final int mtrl_textinput_hovered_box_stroke_color = 0x7f060221;

    /**
     * navigation_bar_divider_dark and _light (0x7f060223, 0x7f060224) sit between
     * navigation_bar_dark (0x7f060222) and navigation_bar_light (0x7f060225). After the shared
     * text, 'd' sorts before 'l', and in dark versus divider 'a' sorts before 'i'.
     */
    public static final int navigation_bar_dark = 0x7f060222;

    public static final int navigation_bar_divider_dark = 0x7f060223;

    public static final int navigation_bar_divider_light = 0x7f060224;

    public static final int navigation_bar_light = 0x7f060225;

    /**
     * Unlike every other field here, this one is a blank final: it has no initializer and is set
     * once in the static block at the end. It is therefore not a constant variable. javac does not
     * copy its value into callers, it cannot serve as a switch case label or an annotation value,
     * and reading it triggers class initialization, which runs that block first. Its value,
     * 0x7f060226, fits the ordering between navigation_bar_light (0x7f060225) and
     * notification_action_color_filter (0x7f060227).
     */
    public static final int new_conversations_notification_color;

    public static final int notification_action_color_filter = 0x7f060227;

    public static final int notification_color = 0x7f060228;

    public static final int notification_divider = 0x7f060229;

    public static final int notification_icon = 0x7f06022a;

    public static final int notification_icon_bg_color = 0x7f06022b;

    public static final int notification_ptt_color_face = 0x7f06022c;

    public static final int notification_ptt_icon = 0x7f06022d;

    public static final int notification_ptt_ring_disabled = 0x7f06022e;

    public static final int notification_ptt_ring_idle = 0x7f06022f;

    public static final int notification_ptt_ring_playing = 0x7f060230;

    public static final int notification_ptt_ring_recording = 0x7f060231;

    public static final int popover_annotation_color = 0x7f060232;

    public static final int possible_result_points = 0x7f060233;

    public static final int primary_dark_material_dark = 0x7f060234;

    public static final int primary_dark_material_light = 0x7f060235;

    public static final int primary_material_dark = 0x7f060236;

    public static final int primary_material_light = 0x7f060237;

    public static final int primary_text_default_material_dark = 0x7f060238;

    public static final int primary_text_default_material_light = 0x7f060239;

    public static final int primary_text_disabled_material_dark = 0x7f06023a;

    public static final int primary_text_disabled_material_light = 0x7f06023b;

    public static final int profile_foreground = 0x7f06023c;

    /**
     * The profile_icon_background names are numbered 1 to 7 and then grey. Digits sort before
     * letters, so the seven numbered pairs fill 0x7f06023d to 0x7f06024a and the grey pair follows
     * at 0x7f06024b and 0x7f06024c.
     */
    public static final int profile_icon_background_1_dark = 0x7f06023d;

    public static final int profile_icon_background_1_light = 0x7f06023e;

    public static final int profile_icon_background_2_dark = 0x7f06023f;

    public static final int profile_icon_background_2_light = 0x7f060240;

    public static final int profile_icon_background_3_dark = 0x7f060241;

    public static final int profile_icon_background_3_light = 0x7f060242;

    public static final int profile_icon_background_4_dark = 0x7f060243;

    public static final int profile_icon_background_4_light = 0x7f060244;

    public static final int profile_icon_background_5_dark = 0x7f060245;

    public static final int profile_icon_background_5_light = 0x7f060246;

    public static final int profile_icon_background_6_dark = 0x7f060247;

    public static final int profile_icon_background_6_light = 0x7f060248;

    public static final int profile_icon_background_7_dark = 0x7f060249;

    public static final int profile_icon_background_7_light = 0x7f06024a;

    public static final int profile_icon_background_grey_dark = 0x7f06024b;

    public static final int profile_icon_background_grey_light = 0x7f06024c;

    /**
     * Each profile_icon_foreground name is exactly 0x10 above the profile_icon_background name
     * with the same suffix, because both sets have sixteen members in the same order. For example,
     * profile_icon_background_3_dark is 0x7f060241 and profile_icon_foreground_3_dark is
     * 0x7f060251.
     */
    public static final int profile_icon_foreground_1_dark = 0x7f06024d;

    public static final int profile_icon_foreground_1_light = 0x7f06024e;

    public static final int profile_icon_foreground_2_dark = 0x7f06024f;

    public static final int profile_icon_foreground_2_light = 0x7f060250;

    public static final int profile_icon_foreground_3_dark = 0x7f060251;

    public static final int profile_icon_foreground_3_light = 0x7f060252;

    public static final int profile_icon_foreground_4_dark = 0x7f060253;

    public static final int profile_icon_foreground_4_light = 0x7f060254;

    public static final int profile_icon_foreground_5_dark = 0x7f060255;

    public static final int profile_icon_foreground_5_light = 0x7f060256;

    public static final int profile_icon_foreground_6_dark = 0x7f060257;

    public static final int profile_icon_foreground_6_light = 0x7f060258;

    public static final int profile_icon_foreground_7_dark = 0x7f060259;

    public static final int profile_icon_foreground_7_light = 0x7f06025a;

    public static final int profile_icon_foreground_grey_dark = 0x7f06025b;

    public static final int profile_icon_foreground_grey_light = 0x7f06025c;

    public static final int ptt_button_edge_normal_dark = 0x7f06025d;

    public static final int ptt_button_edge_normal_light = 0x7f06025e;

    public static final int ptt_button_edge_pressed_dark = 0x7f06025f;

    public static final int ptt_button_edge_pressed_light = 0x7f060260;

    public static final int ptt_button_face_dark = 0x7f060261;

    /**
     * ptt_button_face_focused at 0x7f060262 lies between ptt_button_face_dark and
     * ptt_button_face_light because 'f' falls between 'd' and 'l', which splits the face pair by
     * one value.
     */
    public static final int ptt_button_face_focused = 0x7f060262;

    public static final int ptt_button_face_light = 0x7f060263;

    public static final int ptt_button_pressed_dark = 0x7f060264;

    public static final int ptt_button_pressed_light = 0x7f060265;

    public static final int ptt_button_ring_disabled_dark = 0x7f060266;

    public static final int ptt_button_ring_disabled_light = 0x7f060267;

    public static final int ptt_button_ring_ready_dark = 0x7f060268;

    public static final int ptt_button_ring_ready_light = 0x7f060269;

    public static final int ptt_button_ring_receiving_dark = 0x7f06026a;

    public static final int ptt_button_ring_receiving_light = 0x7f06026b;

    public static final int ptt_button_ring_sending_dark = 0x7f06026c;

    public static final int ptt_button_ring_sending_light = 0x7f06026d;

    public static final int ptt_button_shadow_normal_dark = 0x7f06026e;

    public static final int ptt_button_shadow_normal_light = 0x7f06026f;

    public static final int ptt_button_shadow_pressed_dark = 0x7f060270;

    public static final int ptt_button_shadow_pressed_light = 0x7f060271;

    public static final int ptt_button_signal_level_dark = 0x7f060272;

    public static final int ptt_button_signal_level_light = 0x7f060273;

    public static final int ptt_button_volume_indicator_dark = 0x7f060274;

    public static final int ptt_button_volume_indicator_light = 0x7f060275;

    public static final int ptt_button_volume_ring_dark = 0x7f060276;

    public static final int ptt_button_volume_ring_light = 0x7f060277;

    public static final int ptt_button_volume_text_dark = 0x7f060278;

    public static final int ptt_button_volume_text_light = 0x7f060279;

    public static final int radiobutton_themeable_attribute_color = 0x7f06027a;

    public static final int result_view = 0x7f06027b;

    public static final int ripple_material_dark = 0x7f06027c;

    public static final int ripple_material_light = 0x7f06027d;

    public static final int screen_background_dark = 0x7f06027e;

    public static final int screen_background_light = 0x7f06027f;

    public static final int screen_background_weak_dark = 0x7f060280;

    public static final int screen_background_weak_light = 0x7f060281;

    public static final int screen_foreground_dark = 0x7f060282;

    public static final int screen_foreground_light = 0x7f060283;

    public static final int secondary_text_default_material_dark = 0x7f060284;

    public static final int secondary_text_default_material_light = 0x7f060285;

    public static final int secondary_text_disabled_material_dark = 0x7f060286;

    public static final int secondary_text_disabled_material_light = 0x7f060287;

    /**
     * selector_background_focused_dark (0x7f060289) follows secondary_text_disabled_material_light
     * (0x7f060287). The same one-value step appears before selector_background_pressed_dark
     * (0x7f06028c), selector_foreground_focused_dark (0x7f060291) and
     * selector_foreground_pressed_dark (0x7f060294).
     */
    public static final int selector_background_focused_dark = 0x7f060289;

    public static final int selector_background_focused_light = 0x7f06028a;

    public static final int selector_background_pressed_dark = 0x7f06028c;

    public static final int selector_background_pressed_light = 0x7f06028d;

    public static final int selector_background_selected_dark = 0x7f06028e;

    public static final int selector_background_selected_light = 0x7f06028f;

    public static final int selector_foreground_focused_dark = 0x7f060291;

    public static final int selector_foreground_focused_light = 0x7f060292;

    public static final int selector_foreground_pressed_dark = 0x7f060294;

    public static final int selector_foreground_pressed_light = 0x7f060295;

    public static final int selector_foreground_selected_dark = 0x7f060296;

    public static final int selector_foreground_selected_light = 0x7f060297;

    public static final int status_available_dark = 0x7f060298;

    public static final int status_available_light = 0x7f060299;

    public static final int status_busy_dark = 0x7f06029a;

    public static final int status_busy_light = 0x7f06029b;

    public static final int status_offline_dark = 0x7f06029c;

    public static final int status_offline_light = 0x7f06029d;

    public static final int status_solo_dark = 0x7f06029e;

    public static final int status_solo_light = 0x7f06029f;

    /**
     * status_text (0x7f0602a0) has no _dark/_light partner and follows the four status pairs,
     * which fill eight values from 0x7f060298 to 0x7f06029f.
     */
    public static final int status_text = 0x7f0602a0;

    public static final int switch_thumb_disabled_material_dark = 0x7f0602a1;

    public static final int switch_thumb_disabled_material_light = 0x7f0602a2;

    public static final int switch_thumb_material_dark = 0x7f0602a3;

    public static final int switch_thumb_material_light = 0x7f0602a4;

    public static final int switch_thumb_normal_material_dark = 0x7f0602a5;

    public static final int switch_thumb_normal_material_light = 0x7f0602a6;

    public static final int system_bar_dark = 0x7f0602a7;

    public static final int system_bar_light = 0x7f0602a8;

    public static final int tab_decor_dark = 0x7f0602a9;

    public static final int tab_decor_light = 0x7f0602aa;

    public static final int tab_flag_dark = 0x7f0602ab;

    public static final int tab_flag_light = 0x7f0602ac;

    public static final int talk_panel_dark = 0x7f0602ad;

    public static final int talk_panel_light = 0x7f0602ae;

    /**
     * test_mtrl_calendar_day (0x7f0602af) precedes test_mtrl_calendar_day_selected (0x7f0602b0)
     * under the prefix rule. text_alert_dark then jumps to 0x7f0602b3.
     */
    public static final int test_mtrl_calendar_day = 0x7f0602af;

    public static final int test_mtrl_calendar_day_selected = 0x7f0602b0;

    public static final int text_alert_dark = 0x7f0602b3;

    public static final int text_alert_light = 0x7f0602b4;

    public static final int text_content_dark = 0x7f0602b5;

    public static final int text_content_light = 0x7f0602b6;

    public static final int text_link_dark = 0x7f0602b7;

    public static final int text_link_light = 0x7f0602b8;

    /**
     * text_primary_disabled_dark at 0x7f0602ba follows text_link_light at 0x7f0602b8, a step of
     * two.
     */
    public static final int text_primary_disabled_dark = 0x7f0602ba;

    public static final int text_primary_disabled_light = 0x7f0602bb;

    public static final int text_primary_enabled_dark = 0x7f0602bc;

    public static final int text_primary_enabled_light = 0x7f0602bd;

    /**
     * text_secondary_disabled_dark at 0x7f0602c0 follows text_primary_enabled_light at 0x7f0602bd,
     * a step of three.
     */
    public static final int text_secondary_disabled_dark = 0x7f0602c0;

    public static final int text_secondary_disabled_light = 0x7f0602c1;

    public static final int text_secondary_enabled_dark = 0x7f0602c2;

    public static final int text_secondary_enabled_light = 0x7f0602c3;

    /**
     * text_tertiary_dark at 0x7f0602c7 follows text_secondary_enabled_light at 0x7f0602c3. The
     * three values between them make this the widest step among the text_ names.
     */
    public static final int text_tertiary_dark = 0x7f0602c7;

    public static final int text_tertiary_light = 0x7f0602c8;

    public static final int toast_back_color_dark = 0x7f0602c9;

    public static final int toast_back_color_light = 0x7f0602ca;

    public static final int toast_text_color_dark = 0x7f0602cb;

    public static final int toast_text_color_light = 0x7f0602cc;

    public static final int tooltip_background_dark = 0x7f0602cd;

    public static final int tooltip_background_light = 0x7f0602ce;

    /**
     * transparent (0x7f0602cf) has no _dark/_light partner and sits between
     * tooltip_background_light and view_background_dark by its letters.
     */
    public static final int transparent = 0x7f0602cf;

    public static final int view_background_dark = 0x7f0602d0;

    public static final int view_background_light = 0x7f0602d1;

    public static final int view_divider_dark = 0x7f0602d2;

    public static final int view_divider_light = 0x7f0602d3;

    /**
     * viewfinder_frame, viewfinder_laser and viewfinder_mask take three consecutive values,
     * 0x7f0602d4 to 0x7f0602d6, ordered by the word after the underscore.
     */
    public static final int viewfinder_frame = 0x7f0602d4;

    public static final int viewfinder_laser = 0x7f0602d5;

    public static final int viewfinder_mask = 0x7f0602d6;

    public static final int warning_dark = 0x7f0602d7;

    public static final int warning_light = 0x7f0602d8;

    /**
     * widget_inactive_text at 0x7f0602db follows warning_light at 0x7f0602d8, and no field here
     * takes the two values between them.
     */
    public static final int widget_inactive_text = 0x7f0602db;

    public static final int widget_normal_bk = 0x7f0602dc;

    /**
     * widget_normal_bk_work (0x7f0602dd) comes right after widget_normal_bk under the prefix rule.
     * It comes before widget_normal_text because 'b' sorts before 't'.
     */
    public static final int widget_normal_bk_work = 0x7f0602dd;

    public static final int widget_normal_text = 0x7f0602de;

    public static final int widget_receiving_bk = 0x7f0602df;

    public static final int widget_secondary_text = 0x7f0602e0;

    /**
     * widget_sending_bk holds the highest value in the class, 0x7f0602e1, against A0's lowest,
     * 0x7f060000.
     */
    public static final int widget_sending_bk = 0x7f0602e1;

    static {
        // This assignment runs once, while the class initializes, and it is the only place the
        // blank final can be set. Java rejects a second assignment, and it also rejects a class
        // where the field could stay unset, so removing this line or adding another one would fail
        // to compile. Reading any of the constant fields does not start initialization, because
        // those reads use the copied values. Reading this field does start it.
        new_conversations_notification_color = 0x7f060226;
    }

}
