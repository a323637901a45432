/*
 * Maps each name to a fixed int, with no methods and no state beyond these fields, so no call
 * order applies. Every field is a public static final int set from a literal, which makes each one
 * a compile-time constant. Callers copy the number into their own compiled class and can use it as
 * a switch case label. If a number changes here, a caller keeps the old number until it is
 * recompiled too. Declarations follow the character-code order of their names, and the values rise
 * in that same order, from 2131099648 for A0 to 2131100792 for widget_sending_bk.
 */
package app.ui;

/**
 * The class is final, so it cannot be subclassed. No constructor is declared, so the compiler
 * supplies a public no-argument one, but an instance carries no state; fields are read through the
 * class name. Each value is larger than the one before it, so no two fields share a number. Any
 * switch whose case labels are drawn from these fields therefore compiles without duplicate-label
 * errors.
 */
public final class ColorIds {
	/**
	 * A0 holds the smallest value in the class, 2131099648. Each later field is larger than the
	 * one before it, so reading down the list is also reading the numbers in ascending order.
	 */
	public static final int A0 = 2131099648;
	public static final int A90 = 2131099649;
	public static final int A95 = 2131099650;
	public static final int K0 = 2131099651;
	public static final int K0a10 = 2131099652;
	public static final int K0a12 = 2131099653;
	public static final int K0a15 = 2131099654;
	public static final int K0a20 = 2131099655;
	public static final int K0a27 = 2131099656;
	public static final int K0a30 = 2131099657;
	public static final int K0a38 = 2131099658;
	public static final int K0a40 = 2131099659;
	public static final int K0a44 = 2131099660;
	public static final int K0a50 = 2131099661;
	public static final int K0a60 = 2131099662;
	public static final int K0a69 = 2131099663;
	public static final int K0a87 = 2131099664;
	/**
	 * K100 follows K0a87 because the second characters compare as '0' before '1'. It takes the
	 * next number, 2131099665, right after K0a87's 2131099664.
	 */
	public static final int K100 = 2131099665;
	public static final int K100a12 = 2131099666;
	public static final int K100a15 = 2131099667;
	public static final int K100a20 = 2131099668;
	public static final int K100a24 = 2131099669;
	public static final int K100a26 = 2131099670;
	public static final int K100a27 = 2131099671;
	public static final int K100a30 = 2131099672;
	public static final int K100a33 = 2131099673;
	public static final int K100a38 = 2131099674;
	public static final int K100a44 = 2131099675;
	public static final int K100a54 = 2131099676;
	public static final int K100a60 = 2131099677;
	public static final int K100a87 = 2131099678;
	/**
	 * T85 comes after the K group because 'T' sorts after 'K'. Its value 2131099679 continues
	 * directly from K100a87's 2131099678, with no jump.
	 */
	public static final int T85 = 2131099679;
	public static final int T95 = 2131099680;
	public static final int Y30 = 2131099681;
	/**
	 * Names starting with an underscore sort after every upper-case initial and before every
	 * lower-case one, because '_' is code 95, between 'Z' at 90 and 'a' at 97. _B40 therefore gets
	 * 2131099682, one above Y30's 2131099681.
	 */
	public static final int _B40 = 2131099682;
	public static final int _B50 = 2131099683;
	public static final int _B50a15 = 2131099684;
	public static final int _B50a20 = 2131099685;
	public static final int _B50a30 = 2131099686;
	public static final int _B50a80 = 2131099687;
	public static final int _B60 = 2131099688;
	public static final int _B60a13 = 2131099689;
	public static final int _B60a30 = 2131099690;
	public static final int _B70 = 2131099691;
	public static final int _B70a30 = 2131099692;
	public static final int _B80 = 2131099693;
	public static final int _G50 = 2131099694;
	public static final int _G60 = 2131099695;
	public static final int _G60a80 = 2131099696;
	public static final int _G70 = 2131099697;
	public static final int _G80 = 2131099698;
	public static final int _G80a75 = 2131099699;
	public static final int _G80a80 = 2131099700;
	/**
	 * _G80ba30 follows _G80a80 because at the fifth character 'b' comes after 'a'. Values keep
	 * climbing, 2131099700 then 2131099701.
	 */
	public static final int _G80ba30 = 2131099701;
	public static final int _I20a30 = 2131099702;
	public static final int _I50 = 2131099703;
	public static final int _I50a80 = 2131099704;
	public static final int _I60 = 2131099705;
	public static final int _K10 = 2131099706;
	/**
	 * _K10b follows _K10 because a name that extends another name's full text sorts after it.
	 * Their values are 2131099706 and 2131099707.
	 */
	public static final int _K10b = 2131099707;
	public static final int _K13 = 2131099708;
	public static final int _K15 = 2131099709;
	public static final int _K19 = 2131099710;
	public static final int _K20 = 2131099711;
	public static final int _K20a50 = 2131099712;
	public static final int _K21 = 2131099713;
	public static final int _K27 = 2131099714;
	public static final int _K27a50 = 2131099715;
	public static final int _K33 = 2131099716;
	public static final int _K33a50 = 2131099717;
	public static final int _K34 = 2131099718;
	public static final int _K40a38 = 2131099719;
	public static final int _K50 = 2131099720;
	public static final int _K60 = 2131099721;
	public static final int _K60a80 = 2131099722;
	public static final int _K64 = 2131099723;
	public static final int _K67 = 2131099724;
	public static final int _K68a30 = 2131099725;
	public static final int _K68b = 2131099726;
	public static final int _K73 = 2131099727;
	public static final int _K73a50 = 2131099728;
	public static final int _K80 = 2131099729;
	public static final int _K80a50 = 2131099730;
	public static final int _K82 = 2131099731;
	public static final int _K87 = 2131099732;
	public static final int _K87a50 = 2131099733;
	public static final int _K87b = 2131099734;
	public static final int _K93 = 2131099735;
	public static final int _K93b = 2131099736;
	public static final int _K96 = 2131099737;
	public static final int _K98 = 2131099738;
	public static final int _O50 = 2131099739;
	public static final int _O50a13 = 2131099740;
	public static final int _O50a25 = 2131099741;
	public static final int _O50a30 = 2131099742;
	public static final int _O50a80 = 2131099743;
	public static final int _O78 = 2131099744;
	public static final int _O98 = 2131099745;
	public static final int _R70 = 2131099746;
	public static final int _R81 = 2131099747;
	public static final int _R81a15 = 2131099748;
	public static final int _R81a20 = 2131099749;
	public static final int _R81a80 = 2131099750;
	public static final int _R85 = 2131099751;
	public static final int _R88 = 2131099752;
	public static final int _R94 = 2131099753;
	public static final int _R94a15 = 2131099754;
	public static final int _R94a30 = 2131099755;
	public static final int _R95 = 2131099756;
	public static final int _R95b = 2131099757;
	public static final int _R97 = 2131099758;
	public static final int _R97a30 = 2131099759;
	public static final int _T20 = 2131099760;
	public static final int _T50 = 2131099761;
	public static final int _T50a80 = 2131099762;
	public static final int _T70 = 2131099763;
	public static final int _T70a30 = 2131099764;
	public static final int _Y70a80 = 2131099765;
	public static final int _Y95 = 2131099766;
	public static final int _Y95a30 = 2131099767;
	/**
	 * The lower-case names begin here, after _Y95a30 at 2131099767. The count simply continues, so
	 * abc_background_cache_hint_selector_material_dark takes 2131099768.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 2131099768;
	public static final int abc_background_cache_hint_selector_material_light = 2131099769;
	public static final int abc_btn_colored_borderless_text_material = 2131099770;
	public static final int abc_btn_colored_text_material = 2131099771;
	public static final int abc_color_highlight_material = 2131099772;
	public static final int abc_decor_view_status_guard = 2131099773;
	public static final int abc_decor_view_status_guard_light = 2131099774;
	public static final int abc_hint_foreground_material_dark = 2131099775;
	public static final int abc_hint_foreground_material_light = 2131099776;
	public static final int abc_primary_text_disable_only_material_dark = 2131099777;
	public static final int abc_primary_text_disable_only_material_light = 2131099778;
	public static final int abc_primary_text_material_dark = 2131099779;
	public static final int abc_primary_text_material_light = 2131099780;
	public static final int abc_search_url_text = 2131099781;
	public static final int abc_search_url_text_normal = 2131099782;
	public static final int abc_search_url_text_pressed = 2131099783;
	public static final int abc_search_url_text_selected = 2131099784;
	public static final int abc_secondary_text_material_dark = 2131099785;
	public static final int abc_secondary_text_material_light = 2131099786;
	public static final int abc_tint_btn_checkable = 2131099787;
	public static final int abc_tint_default = 2131099788;
	public static final int abc_tint_edittext = 2131099789;
	public static final int abc_tint_seek_thumb = 2131099790;
	public static final int abc_tint_spinner = 2131099791;
	public static final int abc_tint_switch_track = 2131099792;
	/**
	 * Names ending in _dark sort just before the matching _light name, since 'd' precedes 'l'. The
	 * dark member therefore usually holds the smaller number, as with accent_dark at 2131099793
	 * and accent_light at 2131099794.
	 */
	public static final int accent_dark = 2131099793;
	public static final int accent_light = 2131099794;
	public static final int accent_material_dark = 2131099795;
	public static final int accent_material_light = 2131099796;
	public static final int action_bar_button_text_disabled_dark = 2131099797;
	public static final int action_bar_button_text_disabled_light = 2131099798;
	public static final int action_bar_button_text_enabled_dark = 2131099799;
	public static final int action_bar_button_text_enabled_light = 2131099800;
	public static final int action_bar_dark = 2131099801;
	public static final int action_bar_light = 2131099802;
	/**
	 * Values jump from action_bar_light's 2131099802 to 2131099809. The six numbers in between
	 * belong to no field in this class. Code must not derive one constant from another by adding
	 * an offset, because neighbouring names need not hold neighbouring numbers.
	 */
	public static final int androidx_core_ripple_material_light = 2131099809;
	public static final int androidx_core_secondary_text_default_material_light = 2131099810;
	public static final int background_floating_material_dark = 2131099811;
	public static final int background_floating_material_light = 2131099812;
	public static final int background_material_dark = 2131099813;
	public static final int background_material_light = 2131099814;
	public static final int banner_background_dark = 2131099815;
	public static final int banner_background_light = 2131099816;
	public static final int banner_icon_background_dark = 2131099817;
	public static final int banner_icon_background_light = 2131099818;
	public static final int banner_text_dark = 2131099819;
	public static final int banner_text_light = 2131099820;
	/**
	 * Another jump, from banner_text_light at 2131099820 to 2131099823. Any lookup indexed by
	 * subtracting A0's value would meet numbers with no field behind them.
	 */
	public static final int bright_foreground_disabled_material_dark = 2131099823;
	public static final int bright_foreground_disabled_material_light = 2131099824;
	public static final int bright_foreground_inverse_material_dark = 2131099825;
	public static final int bright_foreground_inverse_material_light = 2131099826;
	public static final int bright_foreground_material_dark = 2131099827;
	public static final int bright_foreground_material_light = 2131099828;
	public static final int button_background_dark = 2131099829;
	public static final int button_background_light = 2131099830;
	public static final int button_borderless_blue_focused_dark = 2131099831;
	public static final int button_borderless_blue_focused_light = 2131099832;
	public static final int button_borderless_blue_pressed_dark = 2131099833;
	public static final int button_borderless_blue_pressed_light = 2131099834;
	/**
	 * Inside the button_borderless_blue group, pressed_light is 2131099834 and text_disabled_dark
	 * is 2131099836. The single number 2131099835 is skipped, so even names within one prefix are
	 * not numbered without holes.
	 */
	public static final int button_borderless_blue_text_disabled_dark = 2131099836;
	public static final int button_borderless_blue_text_disabled_light = 2131099837;
	public static final int button_borderless_blue_text_normal_dark = 2131099839;
	public static final int button_borderless_blue_text_normal_light = 2131099840;
	public static final int button_borderless_grey_pressed_dark = 2131099841;
	public static final int button_borderless_grey_pressed_light = 2131099842;
	public static final int button_borderless_grey_text_dark = 2131099843;
	public static final int button_borderless_grey_text_light = 2131099844;
	public static final int button_borderless_red_focused_dark = 2131099845;
	public static final int button_borderless_red_focused_light = 2131099846;
	public static final int button_borderless_red_pressed_dark = 2131099847;
	public static final int button_borderless_red_pressed_light = 2131099848;
	public static final int button_borderless_red_text_disabled_dark = 2131099850;
	public static final int button_borderless_red_text_disabled_light = 2131099851;
	/**
	 * The red group skips numbers the same way as the blue group: text_disabled_light at
	 * 2131099851 is followed by text_normal_dark at 2131099853.
	 */
	public static final int button_borderless_red_text_normal_dark = 2131099853;
	public static final int button_borderless_red_text_normal_light = 2131099854;
	public static final int button_filter_normal_dark = 2131099855;
	public static final int button_filter_normal_light = 2131099856;
	public static final int button_filter_selected_dark = 2131099857;
	public static final int button_filter_selected_light = 2131099858;
	/**
	 * button_filter_selected_light at 2131099858 is followed by button_filter_text_selected_dark
	 * at 2131099861. The two numbers between them are unused by this class.
	 */
	public static final int button_filter_text_selected_dark = 2131099861;
	public static final int button_filter_text_selected_light = 2131099862;
	public static final int button_material_dark = 2131099863;
	public static final int button_material_light = 2131099864;
	/**
	 * Each button_outline pair advances by three from the previous pair rather than by two. For
	 * example, blue_disabled_light is 2131099867 and blue_normal_dark is 2131099869.
	 */
	public static final int button_outline_blue_disabled_dark = 2131099866;
	public static final int button_outline_blue_disabled_light = 2131099867;
	public static final int button_outline_blue_normal_dark = 2131099869;
	public static final int button_outline_blue_normal_light = 2131099870;
	public static final int button_outline_red_disabled_dark = 2131099872;
	public static final int button_outline_red_disabled_light = 2131099873;
	public static final int button_outline_red_normal_dark = 2131099875;
	public static final int button_outline_red_normal_light = 2131099876;
	public static final int button_round_focused_dark = 2131099878;
	public static final int button_round_focused_light = 2131099879;
	public static final int button_round_normal_dark = 2131099881;
	public static final int button_round_normal_light = 2131099882;
	public static final int button_round_pressed_dark = 2131099883;
	public static final int button_round_pressed_light = 2131099884;
	/**
	 * The button_solid families follow one repeating shape: disabled, focused, normal, pressed,
	 * then text_disabled and text_normal, each as a dark/light pair. A number is skipped before
	 * disabled, normal, text_disabled and text_normal. For black, disabled_dark is 2131099886
	 * after round_pressed_light at 2131099884.
	 */
	public static final int button_solid_black_disabled_dark = 2131099886;
	public static final int button_solid_black_disabled_light = 2131099887;
	public static final int button_solid_black_focused_dark = 2131099888;
	public static final int button_solid_black_focused_light = 2131099889;
	public static final int button_solid_black_normal_dark = 2131099891;
	public static final int button_solid_black_normal_light = 2131099892;
	public static final int button_solid_black_pressed_dark = 2131099893;
	public static final int button_solid_black_pressed_light = 2131099894;
	public static final int button_solid_black_text_disabled_dark = 2131099896;
	public static final int button_solid_black_text_disabled_light = 2131099897;
	public static final int button_solid_black_text_normal_dark = 2131099899;
	public static final int button_solid_black_text_normal_light = 2131099900;
	public static final int button_solid_blue_disabled_dark = 2131099902;
	public static final int button_solid_blue_disabled_light = 2131099903;
	public static final int button_solid_blue_focused_dark = 2131099904;
	public static final int button_solid_blue_focused_light = 2131099905;
	public static final int button_solid_blue_normal_dark = 2131099907;
	public static final int button_solid_blue_normal_light = 2131099908;
	public static final int button_solid_blue_pressed_dark = 2131099909;
	public static final int button_solid_blue_pressed_light = 2131099910;
	public static final int button_solid_blue_text_disabled_dark = 2131099912;
	public static final int button_solid_blue_text_disabled_light = 2131099913;
	public static final int button_solid_blue_text_normal_dark = 2131099915;
	public static final int button_solid_blue_text_normal_light = 2131099916;
	public static final int button_solid_grey_disabled_dark = 2131099918;
	public static final int button_solid_grey_disabled_light = 2131099919;
	public static final int button_solid_grey_focused_dark = 2131099920;
	public static final int button_solid_grey_focused_light = 2131099921;
	public static final int button_solid_grey_normal_dark = 2131099923;
	public static final int button_solid_grey_normal_light = 2131099924;
	public static final int button_solid_grey_pressed_dark = 2131099925;
	public static final int button_solid_grey_pressed_light = 2131099926;
	public static final int button_solid_grey_text_disabled_dark = 2131099928;
	public static final int button_solid_grey_text_disabled_light = 2131099929;
	public static final int button_solid_grey_text_normal_dark = 2131099931;
	public static final int button_solid_grey_text_normal_light = 2131099932;
	public static final int button_solid_red_disabled_dark = 2131099934;
	public static final int button_solid_red_disabled_light = 2131099935;
	public static final int button_solid_red_focused_dark = 2131099936;
	public static final int button_solid_red_focused_light = 2131099937;
	public static final int button_solid_red_normal_dark = 2131099939;
	public static final int button_solid_red_normal_light = 2131099940;
	public static final int button_solid_red_pressed_dark = 2131099941;
	public static final int button_solid_red_pressed_light = 2131099942;
	public static final int button_solid_red_text_disabled_dark = 2131099944;
	public static final int button_solid_red_text_disabled_light = 2131099945;
	public static final int button_solid_red_text_normal_dark = 2131099947;
	public static final int button_solid_red_text_normal_light = 2131099948;
	public static final int call_alert_channel_color = 2131099949;
	public static final int call_alert_user_color = 2131099950;
	/**
	 * cameraTextBack sorts before camera_button_background_dark because at the seventh character
	 * 'T' (84) comes before '_' (95). That is why the mixed-case names sit ahead of the underscore
	 * ones.
	 */
	public static final int cameraTextBack = 2131099951;
	public static final int cameraTextFore = 2131099952;
	public static final int camera_button_background_dark = 2131099953;
	public static final int camera_button_background_light = 2131099954;
	public static final int camera_button_icon_dark = 2131099955;
	public static final int camera_button_icon_light = 2131099956;
	public static final int camera_button_shadow = 2131099957;
	public static final int cardview_dark_background = 2131099958;
	public static final int cardview_light_background = 2131099959;
	public static final int cardview_shadow_end_color = 2131099960;
	public static final int cardview_shadow_start_color = 2131099961;
	public static final int checkbox_themeable_attribute_color = 2131099962;
	public static final int chip_button_focused_dark = 2131099963;
	public static final int chip_button_focused_light = 2131099964;
	public static final int chip_button_normal_dark = 2131099965;
	public static final int chip_button_normal_light = 2131099966;
	public static final int chip_button_pressed_dark = 2131099967;
	public static final int chip_button_pressed_light = 2131099968;
	/**
	 * contact_picture_background_dark jumps to 2131099980 from chip_button_pressed_light's
	 * 2131099968, leaving eleven numbers unheld between them.
	 */
	public static final int contact_picture_background_dark = 2131099980;
	public static final int contact_picture_background_light = 2131099981;
	public static final int contact_picture_frame_dark = 2131099982;
	public static final int contact_picture_frame_light = 2131099983;
	public static final int counter_dark = 2131099984;
	public static final int counter_light = 2131099985;
	/**
	 * design_bottom_navigation_shadow_color is 2131099988, two past counter_light's 2131099985.
	 */
	public static final int design_bottom_navigation_shadow_color = 2131099988;
	public static final int design_box_stroke_color = 2131099989;
	public static final int design_dark_default_color_background = 2131099990;
	public static final int design_dark_default_color_error = 2131099991;
	public static final int design_dark_default_color_on_background = 2131099992;
	public static final int design_dark_default_color_on_error = 2131099993;
	public static final int design_dark_default_color_on_primary = 2131099994;
	public static final int design_dark_default_color_on_secondary = 2131099995;
	public static final int design_dark_default_color_on_surface = 2131099996;
	public static final int design_dark_default_color_primary = 2131099997;
	public static final int design_dark_default_color_primary_dark = 2131099998;
	public static final int design_dark_default_color_primary_variant = 2131099999;
	public static final int design_dark_default_color_secondary = 2131100000;
	public static final int design_dark_default_color_secondary_variant = 2131100001;
	public static final int design_dark_default_color_surface = 2131100002;
	/**
	 * design_default_color_background follows the whole design_dark_ run because at the eighth
	 * character 'e' in default comes after 'a' in dark.
	 */
	public static final int design_default_color_background = 2131100003;
	public static final int design_default_color_error = 2131100004;
	public static final int design_default_color_on_background = 2131100005;
	public static final int design_default_color_on_error = 2131100006;
	public static final int design_default_color_on_primary = 2131100007;
	public static final int design_default_color_on_secondary = 2131100008;
	public static final int design_default_color_on_surface = 2131100009;
	public static final int design_default_color_primary = 2131100010;
	public static final int design_default_color_primary_dark = 2131100011;
	public static final int design_default_color_primary_variant = 2131100012;
	public static final int design_default_color_secondary = 2131100013;
	public static final int design_default_color_secondary_variant = 2131100014;
	public static final int design_default_color_surface = 2131100015;
	public static final int design_error = 2131100016;
	public static final int design_fab_shadow_end_color = 2131100017;
	public static final int design_fab_shadow_mid_color = 2131100018;
	public static final int design_fab_shadow_start_color = 2131100019;
	public static final int design_fab_stroke_end_inner_color = 2131100020;
	public static final int design_fab_stroke_end_outer_color = 2131100021;
	public static final int design_fab_stroke_top_inner_color = 2131100022;
	public static final int design_fab_stroke_top_outer_color = 2131100023;
	public static final int design_icon_tint = 2131100024;
	public static final int design_snackbar_background_color = 2131100025;
	public static final int dialog_background_dark = 2131100026;
	public static final int dialog_background_light = 2131100027;
	public static final int dialog_button_text_dark = 2131100028;
	public static final int dialog_button_text_light = 2131100029;
	public static final int dim_foreground_disabled_material_dark = 2131100030;
	public static final int dim_foreground_disabled_material_light = 2131100031;
	public static final int dim_foreground_material_dark = 2131100032;
	public static final int dim_foreground_material_light = 2131100033;
	public static final int dispatch_background_active_dark = 2131100034;
	public static final int dispatch_background_active_light = 2131100035;
	public static final int dispatch_background_waiting_dark = 2131100036;
	public static final int dispatch_background_waiting_light = 2131100037;
	/**
	 * dispatch_text_color_error_dark is 2131100042, five past dispatch_background_waiting_light's
	 * 2131100037.
	 */
	public static final int dispatch_text_color_error_dark = 2131100042;
	public static final int dispatch_text_color_error_light = 2131100043;
	public static final int divider_dark = 2131100044;
	public static final int divider_light = 2131100045;
	public static final int elevation_shadow_dark = 2131100046;
	public static final int elevation_shadow_light = 2131100047;
	public static final int emergency_background_dark = 2131100048;
	public static final int emergency_background_light = 2131100049;
	public static final int emergency_countdown_dark = 2131100050;
	public static final int emergency_countdown_light = 2131100051;
	public static final int error_color_material_dark = 2131100052;
	public static final int error_color_material_light = 2131100053;
	public static final int error_text_color_dark = 2131100054;
	public static final int error_text_color_light = 2131100055;
	/**
	 * fab_large_focused_dark is 2131100057 while error_text_color_light is 2131100055. A single
	 * number is skipped, and the fab groups skip one again before each normal pair.
	 */
	public static final int fab_large_focused_dark = 2131100057;
	public static final int fab_large_focused_light = 2131100058;
	public static final int fab_large_normal_dark = 2131100060;
	public static final int fab_large_normal_light = 2131100061;
	public static final int fab_ripple_dark = 2131100062;
	public static final int fab_ripple_light = 2131100063;
	public static final int fab_small_focused_dark = 2131100065;
	public static final int fab_small_focused_light = 2131100066;
	public static final int fab_small_normal_dark = 2131100068;
	public static final int fab_small_normal_light = 2131100069;
	public static final int foreground_material_dark = 2131100070;
	public static final int foreground_material_light = 2131100071;
	public static final int header_dark = 2131100072;
	public static final int header_light = 2131100073;
	public static final int highlighted_text_material_dark = 2131100074;
	public static final int highlighted_text_material_light = 2131100075;
	public static final int ic_appbar_dark = 2131100076;
	public static final int ic_appbar_light = 2131100077;
	/**
	 * ic_black precedes ic_blue_dark because "bla" sorts before "blu". Unlike most ic_ names,
	 * ic_black and ic_white have no dark/light partner.
	 */
	public static final int ic_black = 2131100078;
	public static final int ic_blue_dark = 2131100079;
	public static final int ic_blue_light = 2131100080;
	public static final int ic_blue_pastel_dark = 2131100081;
	public static final int ic_blue_pastel_light = 2131100082;
	public static final int ic_dark = 2131100083;
	public static final int ic_green_dark = 2131100084;
	public static final int ic_green_light = 2131100085;
	public static final int ic_grey_dark = 2131100086;
	public static final int ic_grey_light = 2131100087;
	public static final int ic_light = 2131100088;
	public static final int ic_orange_dark = 2131100089;
	public static final int ic_orange_light = 2131100090;
	public static final int ic_orange_pastel_dark = 2131100091;
	public static final int ic_orange_pastel_light = 2131100092;
	public static final int ic_primary_dark = 2131100093;
	public static final int ic_primary_light = 2131100094;
	public static final int ic_purple_dark = 2131100095;
	public static final int ic_purple_light = 2131100096;
	public static final int ic_red_dark = 2131100097;
	public static final int ic_red_light = 2131100098;
	public static final int ic_red_pastel_dark = 2131100099;
	public static final int ic_red_pastel_light = 2131100100;
	public static final int ic_secondary_dark = 2131100101;
	public static final int ic_secondary_light = 2131100102;
	public static final int ic_teal_dark = 2131100103;
	public static final int ic_teal_light = 2131100104;
	public static final int ic_white = 2131100105;
	public static final int list_divider_dark = 2131100106;
	public static final int list_divider_light = 2131100107;
	public static final int list_section_dark = 2131100108;
	/**
	 * list_section_favorite falls between list_section_dark and list_section_light because 'f'
	 * lies between 'd' and 'l'. So a dark/light pair is not always adjacent: the dark and light
	 * values here are 2131100108 and 2131100110.
	 */
	public static final int list_section_favorite = 2131100109;
	public static final int list_section_light = 2131100110;
	public static final int list_section_round_dark = 2131100111;
	public static final int list_section_round_light = 2131100112;
	public static final int list_section_round_text_dark = 2131100113;
	public static final int list_section_round_text_light = 2131100114;
	public static final int list_section_text_dark = 2131100115;
	public static final int list_section_text_light = 2131100116;
	/**
	 * m3_ names sort after list_ because 'm' follows 'l', and before map_ because '3' (51)
	 * precedes 'a' (97). The m3_ block runs from 2131100117 up to
	 * m3_tonal_button_ripple_color_selector at 2131100434.
	 */
	public static final int m3_appbar_overlay_color = 2131100117;
	public static final int m3_assist_chip_icon_tint_color = 2131100118;
	public static final int m3_assist_chip_stroke_color = 2131100119;
	public static final int m3_button_background_color_selector = 2131100120;
	public static final int m3_button_foreground_color_selector = 2131100121;
	public static final int m3_button_outline_color_selector = 2131100122;
	public static final int m3_button_ripple_color = 2131100123;
	public static final int m3_button_ripple_color_selector = 2131100124;
	public static final int m3_calendar_item_disabled_text = 2131100125;
	public static final int m3_calendar_item_stroke_color = 2131100126;
	public static final int m3_card_foreground_color = 2131100127;
	public static final int m3_card_ripple_color = 2131100128;
	public static final int m3_card_stroke_color = 2131100129;
	public static final int m3_chip_assist_text_color = 2131100130;
	public static final int m3_chip_background_color = 2131100131;
	public static final int m3_chip_ripple_color = 2131100132;
	public static final int m3_chip_stroke_color = 2131100133;
	public static final int m3_chip_text_color = 2131100134;
	public static final int m3_dark_default_color_primary_text = 2131100135;
	public static final int m3_dark_default_color_secondary_text = 2131100136;
	public static final int m3_dark_highlighted_text = 2131100137;
	public static final int m3_dark_hint_foreground = 2131100138;
	public static final int m3_dark_primary_text_disable_only = 2131100139;
	public static final int m3_default_color_primary_text = 2131100140;
	public static final int m3_default_color_secondary_text = 2131100141;
	public static final int m3_dynamic_dark_default_color_primary_text = 2131100142;
	public static final int m3_dynamic_dark_default_color_secondary_text = 2131100143;
	public static final int m3_dynamic_dark_highlighted_text = 2131100144;
	public static final int m3_dynamic_dark_hint_foreground = 2131100145;
	public static final int m3_dynamic_dark_primary_text_disable_only = 2131100146;
	public static final int m3_dynamic_default_color_primary_text = 2131100147;
	public static final int m3_dynamic_default_color_secondary_text = 2131100148;
	public static final int m3_dynamic_highlighted_text = 2131100149;
	public static final int m3_dynamic_hint_foreground = 2131100150;
	public static final int m3_dynamic_primary_text_disable_only = 2131100151;
	public static final int m3_elevated_chip_background_color = 2131100152;
	public static final int m3_highlighted_text = 2131100153;
	public static final int m3_hint_foreground = 2131100154;
	public static final int m3_navigation_bar_item_with_indicator_icon_tint = 2131100155;
	public static final int m3_navigation_bar_item_with_indicator_label_tint = 2131100156;
	public static final int m3_navigation_bar_ripple_color_selector = 2131100157;
	public static final int m3_navigation_item_background_color = 2131100158;
	public static final int m3_navigation_item_icon_tint = 2131100159;
	public static final int m3_navigation_item_ripple_color = 2131100160;
	public static final int m3_navigation_item_text_color = 2131100161;
	public static final int m3_popupmenu_overlay_color = 2131100162;
	public static final int m3_primary_text_disable_only = 2131100163;
	public static final int m3_radiobutton_ripple_tint = 2131100164;
	public static final int m3_ref_palette_black = 2131100165;
	public static final int m3_ref_palette_dynamic_neutral0 = 2131100166;
	public static final int m3_ref_palette_dynamic_neutral10 = 2131100167;
	/**
	 * Digit suffixes sort by character, not by numeric size: "10" comes before "100", which comes
	 * before "20". That is why neutral100 holds 2131100168 while neutral20 holds 2131100169. Every
	 * palette family below follows the same 0, 10, 100, 20 … 99 order.
	 */
	public static final int m3_ref_palette_dynamic_neutral100 = 2131100168;
	public static final int m3_ref_palette_dynamic_neutral20 = 2131100169;
	public static final int m3_ref_palette_dynamic_neutral30 = 2131100170;
	public static final int m3_ref_palette_dynamic_neutral40 = 2131100171;
	public static final int m3_ref_palette_dynamic_neutral50 = 2131100172;
	public static final int m3_ref_palette_dynamic_neutral60 = 2131100173;
	public static final int m3_ref_palette_dynamic_neutral70 = 2131100174;
	public static final int m3_ref_palette_dynamic_neutral80 = 2131100175;
	public static final int m3_ref_palette_dynamic_neutral90 = 2131100176;
	public static final int m3_ref_palette_dynamic_neutral95 = 2131100177;
	public static final int m3_ref_palette_dynamic_neutral99 = 2131100178;
	public static final int m3_ref_palette_dynamic_neutral_variant0 = 2131100179;
	public static final int m3_ref_palette_dynamic_neutral_variant10 = 2131100180;
	public static final int m3_ref_palette_dynamic_neutral_variant100 = 2131100181;
	public static final int m3_ref_palette_dynamic_neutral_variant20 = 2131100182;
	public static final int m3_ref_palette_dynamic_neutral_variant30 = 2131100183;
	public static final int m3_ref_palette_dynamic_neutral_variant40 = 2131100184;
	public static final int m3_ref_palette_dynamic_neutral_variant50 = 2131100185;
	public static final int m3_ref_palette_dynamic_neutral_variant60 = 2131100186;
	public static final int m3_ref_palette_dynamic_neutral_variant70 = 2131100187;
	public static final int m3_ref_palette_dynamic_neutral_variant80 = 2131100188;
	public static final int m3_ref_palette_dynamic_neutral_variant90 = 2131100189;
	public static final int m3_ref_palette_dynamic_neutral_variant95 = 2131100190;
	public static final int m3_ref_palette_dynamic_neutral_variant99 = 2131100191;
	public static final int m3_ref_palette_dynamic_primary0 = 2131100192;
	public static final int m3_ref_palette_dynamic_primary10 = 2131100193;
	public static final int m3_ref_palette_dynamic_primary100 = 2131100194;
	public static final int m3_ref_palette_dynamic_primary20 = 2131100195;
	public static final int m3_ref_palette_dynamic_primary30 = 2131100196;
	public static final int m3_ref_palette_dynamic_primary40 = 2131100197;
	public static final int m3_ref_palette_dynamic_primary50 = 2131100198;
	public static final int m3_ref_palette_dynamic_primary60 = 2131100199;
	public static final int m3_ref_palette_dynamic_primary70 = 2131100200;
	public static final int m3_ref_palette_dynamic_primary80 = 2131100201;
	public static final int m3_ref_palette_dynamic_primary90 = 2131100202;
	public static final int m3_ref_palette_dynamic_primary95 = 2131100203;
	public static final int m3_ref_palette_dynamic_primary99 = 2131100204;
	public static final int m3_ref_palette_dynamic_secondary0 = 2131100205;
	public static final int m3_ref_palette_dynamic_secondary10 = 2131100206;
	public static final int m3_ref_palette_dynamic_secondary100 = 2131100207;
	public static final int m3_ref_palette_dynamic_secondary20 = 2131100208;
	public static final int m3_ref_palette_dynamic_secondary30 = 2131100209;
	public static final int m3_ref_palette_dynamic_secondary40 = 2131100210;
	public static final int m3_ref_palette_dynamic_secondary50 = 2131100211;
	public static final int m3_ref_palette_dynamic_secondary60 = 2131100212;
	public static final int m3_ref_palette_dynamic_secondary70 = 2131100213;
	public static final int m3_ref_palette_dynamic_secondary80 = 2131100214;
	public static final int m3_ref_palette_dynamic_secondary90 = 2131100215;
	public static final int m3_ref_palette_dynamic_secondary95 = 2131100216;
	public static final int m3_ref_palette_dynamic_secondary99 = 2131100217;
	public static final int m3_ref_palette_dynamic_tertiary0 = 2131100218;
	public static final int m3_ref_palette_dynamic_tertiary10 = 2131100219;
	public static final int m3_ref_palette_dynamic_tertiary100 = 2131100220;
	public static final int m3_ref_palette_dynamic_tertiary20 = 2131100221;
	public static final int m3_ref_palette_dynamic_tertiary30 = 2131100222;
	public static final int m3_ref_palette_dynamic_tertiary40 = 2131100223;
	public static final int m3_ref_palette_dynamic_tertiary50 = 2131100224;
	public static final int m3_ref_palette_dynamic_tertiary60 = 2131100225;
	public static final int m3_ref_palette_dynamic_tertiary70 = 2131100226;
	public static final int m3_ref_palette_dynamic_tertiary80 = 2131100227;
	public static final int m3_ref_palette_dynamic_tertiary90 = 2131100228;
	public static final int m3_ref_palette_dynamic_tertiary95 = 2131100229;
	public static final int m3_ref_palette_dynamic_tertiary99 = 2131100230;
	/**
	 * The error palette uses the same thirteen suffixes, in the same character order, as the
	 * dynamic families above it. Its values run from error0 at 2131100231 to error99 at
	 * 2131100243.
	 */
	public static final int m3_ref_palette_error0 = 2131100231;
	public static final int m3_ref_palette_error10 = 2131100232;
	public static final int m3_ref_palette_error100 = 2131100233;
	public static final int m3_ref_palette_error20 = 2131100234;
	public static final int m3_ref_palette_error30 = 2131100235;
	public static final int m3_ref_palette_error40 = 2131100236;
	public static final int m3_ref_palette_error50 = 2131100237;
	public static final int m3_ref_palette_error60 = 2131100238;
	public static final int m3_ref_palette_error70 = 2131100239;
	public static final int m3_ref_palette_error80 = 2131100240;
	public static final int m3_ref_palette_error90 = 2131100241;
	public static final int m3_ref_palette_error95 = 2131100242;
	public static final int m3_ref_palette_error99 = 2131100243;
	public static final int m3_ref_palette_neutral0 = 2131100244;
	public static final int m3_ref_palette_neutral10 = 2131100245;
	public static final int m3_ref_palette_neutral100 = 2131100246;
	public static final int m3_ref_palette_neutral20 = 2131100247;
	public static final int m3_ref_palette_neutral30 = 2131100248;
	public static final int m3_ref_palette_neutral40 = 2131100249;
	public static final int m3_ref_palette_neutral50 = 2131100250;
	public static final int m3_ref_palette_neutral60 = 2131100251;
	public static final int m3_ref_palette_neutral70 = 2131100252;
	public static final int m3_ref_palette_neutral80 = 2131100253;
	public static final int m3_ref_palette_neutral90 = 2131100254;
	public static final int m3_ref_palette_neutral95 = 2131100255;
	public static final int m3_ref_palette_neutral99 = 2131100256;
	public static final int m3_ref_palette_neutral_variant0 = 2131100257;
	public static final int m3_ref_palette_neutral_variant10 = 2131100258;
	public static final int m3_ref_palette_neutral_variant100 = 2131100259;
	public static final int m3_ref_palette_neutral_variant20 = 2131100260;
	public static final int m3_ref_palette_neutral_variant30 = 2131100261;
	public static final int m3_ref_palette_neutral_variant40 = 2131100262;
	public static final int m3_ref_palette_neutral_variant50 = 2131100263;
	public static final int m3_ref_palette_neutral_variant60 = 2131100264;
	public static final int m3_ref_palette_neutral_variant70 = 2131100265;
	public static final int m3_ref_palette_neutral_variant80 = 2131100266;
	public static final int m3_ref_palette_neutral_variant90 = 2131100267;
	public static final int m3_ref_palette_neutral_variant95 = 2131100268;
	public static final int m3_ref_palette_neutral_variant99 = 2131100269;
	public static final int m3_ref_palette_primary0 = 2131100270;
	public static final int m3_ref_palette_primary10 = 2131100271;
	public static final int m3_ref_palette_primary100 = 2131100272;
	public static final int m3_ref_palette_primary20 = 2131100273;
	public static final int m3_ref_palette_primary30 = 2131100274;
	public static final int m3_ref_palette_primary40 = 2131100275;
	public static final int m3_ref_palette_primary50 = 2131100276;
	public static final int m3_ref_palette_primary60 = 2131100277;
	public static final int m3_ref_palette_primary70 = 2131100278;
	public static final int m3_ref_palette_primary80 = 2131100279;
	public static final int m3_ref_palette_primary90 = 2131100280;
	public static final int m3_ref_palette_primary95 = 2131100281;
	public static final int m3_ref_palette_primary99 = 2131100282;
	public static final int m3_ref_palette_secondary0 = 2131100283;
	public static final int m3_ref_palette_secondary10 = 2131100284;
	public static final int m3_ref_palette_secondary100 = 2131100285;
	public static final int m3_ref_palette_secondary20 = 2131100286;
	public static final int m3_ref_palette_secondary30 = 2131100287;
	public static final int m3_ref_palette_secondary40 = 2131100288;
	public static final int m3_ref_palette_secondary50 = 2131100289;
	public static final int m3_ref_palette_secondary60 = 2131100290;
	public static final int m3_ref_palette_secondary70 = 2131100291;
	public static final int m3_ref_palette_secondary80 = 2131100292;
	public static final int m3_ref_palette_secondary90 = 2131100293;
	public static final int m3_ref_palette_secondary95 = 2131100294;
	public static final int m3_ref_palette_secondary99 = 2131100295;
	public static final int m3_ref_palette_tertiary0 = 2131100296;
	public static final int m3_ref_palette_tertiary10 = 2131100297;
	public static final int m3_ref_palette_tertiary100 = 2131100298;
	public static final int m3_ref_palette_tertiary20 = 2131100299;
	public static final int m3_ref_palette_tertiary30 = 2131100300;
	public static final int m3_ref_palette_tertiary40 = 2131100301;
	public static final int m3_ref_palette_tertiary50 = 2131100302;
	public static final int m3_ref_palette_tertiary60 = 2131100303;
	public static final int m3_ref_palette_tertiary70 = 2131100304;
	public static final int m3_ref_palette_tertiary80 = 2131100305;
	public static final int m3_ref_palette_tertiary90 = 2131100306;
	public static final int m3_ref_palette_tertiary95 = 2131100307;
	public static final int m3_ref_palette_tertiary99 = 2131100308;
	/**
	 * m3_ref_palette_white comes after the tertiary family because 'w' follows 't'. It closes the
	 * m3_ref_palette_ block at 2131100309.
	 */
	public static final int m3_ref_palette_white = 2131100309;
	public static final int m3_selection_control_button_tint = 2131100310;
	public static final int m3_selection_control_ripple_color_selector = 2131100311;
	public static final int m3_slider_active_track_color = 2131100312;
	public static final int m3_slider_halo_color = 2131100313;
	public static final int m3_slider_inactive_track_color = 2131100314;
	public static final int m3_slider_thumb_color = 2131100315;
	public static final int m3_switch_thumb_tint = 2131100316;
	public static final int m3_switch_track_tint = 2131100317;
	/**
	 * m3_sys_color_dark_ names all precede m3_sys_color_dynamic_ names, since "dar" sorts before
	 * "dyn". Within the dynamic group, dark again precedes light.
	 */
	public static final int m3_sys_color_dark_background = 2131100318;
	public static final int m3_sys_color_dark_error = 2131100319;
	public static final int m3_sys_color_dark_error_container = 2131100320;
	public static final int m3_sys_color_dark_inverse_on_surface = 2131100321;
	public static final int m3_sys_color_dark_inverse_primary = 2131100322;
	public static final int m3_sys_color_dark_inverse_surface = 2131100323;
	public static final int m3_sys_color_dark_on_background = 2131100324;
	public static final int m3_sys_color_dark_on_error = 2131100325;
	public static final int m3_sys_color_dark_on_error_container = 2131100326;
	public static final int m3_sys_color_dark_on_primary = 2131100327;
	public static final int m3_sys_color_dark_on_primary_container = 2131100328;
	public static final int m3_sys_color_dark_on_secondary = 2131100329;
	public static final int m3_sys_color_dark_on_secondary_container = 2131100330;
	public static final int m3_sys_color_dark_on_surface = 2131100331;
	public static final int m3_sys_color_dark_on_surface_variant = 2131100332;
	public static final int m3_sys_color_dark_on_tertiary = 2131100333;
	public static final int m3_sys_color_dark_on_tertiary_container = 2131100334;
	public static final int m3_sys_color_dark_outline = 2131100335;
	public static final int m3_sys_color_dark_primary = 2131100336;
	public static final int m3_sys_color_dark_primary_container = 2131100337;
	public static final int m3_sys_color_dark_secondary = 2131100338;
	public static final int m3_sys_color_dark_secondary_container = 2131100339;
	public static final int m3_sys_color_dark_surface = 2131100340;
	public static final int m3_sys_color_dark_surface_variant = 2131100341;
	public static final int m3_sys_color_dark_tertiary = 2131100342;
	public static final int m3_sys_color_dark_tertiary_container = 2131100343;
	public static final int m3_sys_color_dynamic_dark_background = 2131100344;
	public static final int m3_sys_color_dynamic_dark_inverse_on_surface = 2131100345;
	public static final int m3_sys_color_dynamic_dark_inverse_primary = 2131100346;
	public static final int m3_sys_color_dynamic_dark_inverse_surface = 2131100347;
	public static final int m3_sys_color_dynamic_dark_on_background = 2131100348;
	public static final int m3_sys_color_dynamic_dark_on_primary = 2131100349;
	public static final int m3_sys_color_dynamic_dark_on_primary_container = 2131100350;
	public static final int m3_sys_color_dynamic_dark_on_secondary = 2131100351;
	public static final int m3_sys_color_dynamic_dark_on_secondary_container = 2131100352;
	public static final int m3_sys_color_dynamic_dark_on_surface = 2131100353;
	public static final int m3_sys_color_dynamic_dark_on_surface_variant = 2131100354;
	public static final int m3_sys_color_dynamic_dark_on_tertiary = 2131100355;
	public static final int m3_sys_color_dynamic_dark_on_tertiary_container = 2131100356;
	public static final int m3_sys_color_dynamic_dark_outline = 2131100357;
	public static final int m3_sys_color_dynamic_dark_primary = 2131100358;
	public static final int m3_sys_color_dynamic_dark_primary_container = 2131100359;
	public static final int m3_sys_color_dynamic_dark_secondary = 2131100360;
	public static final int m3_sys_color_dynamic_dark_secondary_container = 2131100361;
	public static final int m3_sys_color_dynamic_dark_surface = 2131100362;
	public static final int m3_sys_color_dynamic_dark_surface_variant = 2131100363;
	public static final int m3_sys_color_dynamic_dark_tertiary = 2131100364;
	public static final int m3_sys_color_dynamic_dark_tertiary_container = 2131100365;
	public static final int m3_sys_color_dynamic_light_background = 2131100366;
	public static final int m3_sys_color_dynamic_light_inverse_on_surface = 2131100367;
	public static final int m3_sys_color_dynamic_light_inverse_primary = 2131100368;
	public static final int m3_sys_color_dynamic_light_inverse_surface = 2131100369;
	public static final int m3_sys_color_dynamic_light_on_background = 2131100370;
	public static final int m3_sys_color_dynamic_light_on_primary = 2131100371;
	public static final int m3_sys_color_dynamic_light_on_primary_container = 2131100372;
	public static final int m3_sys_color_dynamic_light_on_secondary = 2131100373;
	public static final int m3_sys_color_dynamic_light_on_secondary_container = 2131100374;
	public static final int m3_sys_color_dynamic_light_on_surface = 2131100375;
	public static final int m3_sys_color_dynamic_light_on_surface_variant = 2131100376;
	public static final int m3_sys_color_dynamic_light_on_tertiary = 2131100377;
	public static final int m3_sys_color_dynamic_light_on_tertiary_container = 2131100378;
	public static final int m3_sys_color_dynamic_light_outline = 2131100379;
	public static final int m3_sys_color_dynamic_light_primary = 2131100380;
	public static final int m3_sys_color_dynamic_light_primary_container = 2131100381;
	public static final int m3_sys_color_dynamic_light_secondary = 2131100382;
	public static final int m3_sys_color_dynamic_light_secondary_container = 2131100383;
	public static final int m3_sys_color_dynamic_light_surface = 2131100384;
	public static final int m3_sys_color_dynamic_light_surface_variant = 2131100385;
	public static final int m3_sys_color_dynamic_light_tertiary = 2131100386;
	public static final int m3_sys_color_dynamic_light_tertiary_container = 2131100387;
	public static final int m3_sys_color_light_background = 2131100388;
	public static final int m3_sys_color_light_error = 2131100389;
	public static final int m3_sys_color_light_error_container = 2131100390;
	public static final int m3_sys_color_light_inverse_on_surface = 2131100391;
	public static final int m3_sys_color_light_inverse_primary = 2131100392;
	public static final int m3_sys_color_light_inverse_surface = 2131100393;
	public static final int m3_sys_color_light_on_background = 2131100394;
	public static final int m3_sys_color_light_on_error = 2131100395;
	public static final int m3_sys_color_light_on_error_container = 2131100396;
	public static final int m3_sys_color_light_on_primary = 2131100397;
	public static final int m3_sys_color_light_on_primary_container = 2131100398;
	public static final int m3_sys_color_light_on_secondary = 2131100399;
	public static final int m3_sys_color_light_on_secondary_container = 2131100400;
	public static final int m3_sys_color_light_on_surface = 2131100401;
	public static final int m3_sys_color_light_on_surface_variant = 2131100402;
	public static final int m3_sys_color_light_on_tertiary = 2131100403;
	public static final int m3_sys_color_light_on_tertiary_container = 2131100404;
	public static final int m3_sys_color_light_outline = 2131100405;
	public static final int m3_sys_color_light_primary = 2131100406;
	public static final int m3_sys_color_light_primary_container = 2131100407;
	public static final int m3_sys_color_light_secondary = 2131100408;
	public static final int m3_sys_color_light_secondary_container = 2131100409;
	public static final int m3_sys_color_light_surface = 2131100410;
	public static final int m3_sys_color_light_surface_variant = 2131100411;
	public static final int m3_sys_color_light_tertiary = 2131100412;
	public static final int m3_sys_color_light_tertiary_container = 2131100413;
	public static final int m3_tabs_icon_color = 2131100414;
	public static final int m3_tabs_ripple_color = 2131100415;
	public static final int m3_text_button_background_color_selector = 2131100416;
	public static final int m3_text_button_foreground_color_selector = 2131100417;
	public static final int m3_text_button_ripple_color_selector = 2131100418;
	public static final int m3_textfield_filled_background_color = 2131100419;
	public static final int m3_textfield_indicator_text_color = 2131100420;
	public static final int m3_textfield_input_text_color = 2131100421;
	public static final int m3_textfield_label_color = 2131100422;
	public static final int m3_textfield_stroke_color = 2131100423;
	public static final int m3_timepicker_button_background_color = 2131100424;
	public static final int m3_timepicker_button_ripple_color = 2131100425;
	public static final int m3_timepicker_button_text_color = 2131100426;
	public static final int m3_timepicker_clock_text_color = 2131100427;
	public static final int m3_timepicker_display_background_color = 2131100428;
	public static final int m3_timepicker_display_ripple_color = 2131100429;
	public static final int m3_timepicker_display_stroke_color = 2131100430;
	public static final int m3_timepicker_display_text_color = 2131100431;
	public static final int m3_timepicker_secondary_text_button_ripple_color = 2131100432;
	public static final int m3_timepicker_secondary_text_button_text_color = 2131100433;
	public static final int m3_tonal_button_ripple_color_selector = 2131100434;
	/**
	 * map_circle_fill sorts after every m3_ name and before material_ because "map" comes before
	 * "mat". It takes 2131100435, directly after 2131100434.
	 */
	public static final int map_circle_fill = 2131100435;
	public static final int map_circle_fill_opaque = 2131100436;
	public static final int material_blue_grey_800 = 2131100437;
	public static final int material_blue_grey_900 = 2131100438;
	public static final int material_blue_grey_950 = 2131100439;
	public static final int material_cursor_color = 2131100440;
	public static final int material_deep_teal_200 = 2131100441;
	public static final int material_deep_teal_500 = 2131100442;
	public static final int material_divider_color = 2131100443;
	public static final int material_dynamic_neutral0 = 2131100444;
	public static final int material_dynamic_neutral10 = 2131100445;
	public static final int material_dynamic_neutral100 = 2131100446;
	public static final int material_dynamic_neutral20 = 2131100447;
	public static final int material_dynamic_neutral30 = 2131100448;
	public static final int material_dynamic_neutral40 = 2131100449;
	public static final int material_dynamic_neutral50 = 2131100450;
	public static final int material_dynamic_neutral60 = 2131100451;
	public static final int material_dynamic_neutral70 = 2131100452;
	public static final int material_dynamic_neutral80 = 2131100453;
	public static final int material_dynamic_neutral90 = 2131100454;
	public static final int material_dynamic_neutral95 = 2131100455;
	public static final int material_dynamic_neutral99 = 2131100456;
	public static final int material_dynamic_neutral_variant0 = 2131100457;
	public static final int material_dynamic_neutral_variant10 = 2131100458;
	public static final int material_dynamic_neutral_variant100 = 2131100459;
	public static final int material_dynamic_neutral_variant20 = 2131100460;
	public static final int material_dynamic_neutral_variant30 = 2131100461;
	public static final int material_dynamic_neutral_variant40 = 2131100462;
	public static final int material_dynamic_neutral_variant50 = 2131100463;
	public static final int material_dynamic_neutral_variant60 = 2131100464;
	public static final int material_dynamic_neutral_variant70 = 2131100465;
	public static final int material_dynamic_neutral_variant80 = 2131100466;
	public static final int material_dynamic_neutral_variant90 = 2131100467;
	public static final int material_dynamic_neutral_variant95 = 2131100468;
	public static final int material_dynamic_neutral_variant99 = 2131100469;
	public static final int material_dynamic_primary0 = 2131100470;
	public static final int material_dynamic_primary10 = 2131100471;
	public static final int material_dynamic_primary100 = 2131100472;
	public static final int material_dynamic_primary20 = 2131100473;
	public static final int material_dynamic_primary30 = 2131100474;
	public static final int material_dynamic_primary40 = 2131100475;
	public static final int material_dynamic_primary50 = 2131100476;
	public static final int material_dynamic_primary60 = 2131100477;
	public static final int material_dynamic_primary70 = 2131100478;
	public static final int material_dynamic_primary80 = 2131100479;
	public static final int material_dynamic_primary90 = 2131100480;
	public static final int material_dynamic_primary95 = 2131100481;
	public static final int material_dynamic_primary99 = 2131100482;
	public static final int material_dynamic_secondary0 = 2131100483;
	public static final int material_dynamic_secondary10 = 2131100484;
	public static final int material_dynamic_secondary100 = 2131100485;
	public static final int material_dynamic_secondary20 = 2131100486;
	public static final int material_dynamic_secondary30 = 2131100487;
	public static final int material_dynamic_secondary40 = 2131100488;
	public static final int material_dynamic_secondary50 = 2131100489;
	public static final int material_dynamic_secondary60 = 2131100490;
	public static final int material_dynamic_secondary70 = 2131100491;
	public static final int material_dynamic_secondary80 = 2131100492;
	public static final int material_dynamic_secondary90 = 2131100493;
	public static final int material_dynamic_secondary95 = 2131100494;
	public static final int material_dynamic_secondary99 = 2131100495;
	public static final int material_dynamic_tertiary0 = 2131100496;
	public static final int material_dynamic_tertiary10 = 2131100497;
	public static final int material_dynamic_tertiary100 = 2131100498;
	public static final int material_dynamic_tertiary20 = 2131100499;
	public static final int material_dynamic_tertiary30 = 2131100500;
	public static final int material_dynamic_tertiary40 = 2131100501;
	public static final int material_dynamic_tertiary50 = 2131100502;
	public static final int material_dynamic_tertiary60 = 2131100503;
	public static final int material_dynamic_tertiary70 = 2131100504;
	public static final int material_dynamic_tertiary80 = 2131100505;
	public static final int material_dynamic_tertiary90 = 2131100506;
	public static final int material_dynamic_tertiary95 = 2131100507;
	public static final int material_dynamic_tertiary99 = 2131100508;
	/**
	 * material_grey_50 sits between 300 and 600 because the first differing character '5' lies
	 * between '3' and '6'. This is the same character-wise ordering as the palette suffixes.
	 */
	public static final int material_grey_100 = 2131100509;
	public static final int material_grey_300 = 2131100510;
	public static final int material_grey_50 = 2131100511;
	public static final int material_grey_600 = 2131100512;
	public static final int material_grey_800 = 2131100513;
	public static final int material_grey_850 = 2131100514;
	public static final int material_grey_900 = 2131100515;
	public static final int material_harmonized_color_error = 2131100516;
	public static final int material_harmonized_color_error_container = 2131100517;
	public static final int material_harmonized_color_on_error = 2131100518;
	public static final int material_harmonized_color_on_error_container = 2131100519;
	public static final int material_on_background_disabled = 2131100520;
	public static final int material_on_background_emphasis_high_type = 2131100521;
	public static final int material_on_background_emphasis_medium = 2131100522;
	public static final int material_on_primary_disabled = 2131100523;
	public static final int material_on_primary_emphasis_high_type = 2131100524;
	public static final int material_on_primary_emphasis_medium = 2131100525;
	public static final int material_on_surface_disabled = 2131100526;
	public static final int material_on_surface_emphasis_high_type = 2131100527;
	public static final int material_on_surface_emphasis_medium = 2131100528;
	public static final int material_on_surface_stroke = 2131100529;
	public static final int material_slider_active_tick_marks_color = 2131100530;
	public static final int material_slider_active_track_color = 2131100531;
	public static final int material_slider_halo_color = 2131100532;
	public static final int material_slider_inactive_tick_marks_color = 2131100533;
	public static final int material_slider_inactive_track_color = 2131100534;
	public static final int material_slider_thumb_color = 2131100535;
	public static final int material_timepicker_button_background = 2131100536;
	public static final int material_timepicker_button_stroke = 2131100537;
	public static final int material_timepicker_clock_text_color = 2131100538;
	public static final int material_timepicker_clockface = 2131100539;
	public static final int material_timepicker_modebutton_tint = 2131100540;
	public static final int menu_backdrop = 2131100541;
	public static final int menu_background_dark = 2131100542;
	public static final int menu_background_light = 2131100543;
	public static final int mtrl_btn_bg_color_selector = 2131100544;
	public static final int mtrl_btn_ripple_color = 2131100545;
	public static final int mtrl_btn_stroke_color_selector = 2131100546;
	public static final int mtrl_btn_text_btn_bg_color_selector = 2131100547;
	public static final int mtrl_btn_text_btn_ripple_color = 2131100548;
	public static final int mtrl_btn_text_color_disabled = 2131100549;
	public static final int mtrl_btn_text_color_selector = 2131100550;
	public static final int mtrl_btn_transparent_bg_color = 2131100551;
	public static final int mtrl_calendar_item_stroke_color = 2131100552;
	public static final int mtrl_calendar_selected_range = 2131100553;
	public static final int mtrl_card_view_foreground = 2131100554;
	public static final int mtrl_card_view_ripple = 2131100555;
	public static final int mtrl_chip_background_color = 2131100556;
	public static final int mtrl_chip_close_icon_tint = 2131100557;
	public static final int mtrl_chip_surface_color = 2131100558;
	public static final int mtrl_chip_text_color = 2131100559;
	public static final int mtrl_choice_chip_background_color = 2131100560;
	public static final int mtrl_choice_chip_ripple_color = 2131100561;
	public static final int mtrl_choice_chip_text_color = 2131100562;
	public static final int mtrl_error = 2131100563;
	public static final int mtrl_fab_bg_color_selector = 2131100564;
	public static final int mtrl_fab_icon_text_color_selector = 2131100565;
	public static final int mtrl_fab_ripple_color = 2131100566;
	public static final int mtrl_filled_background_color = 2131100567;
	public static final int mtrl_filled_icon_tint = 2131100568;
	public static final int mtrl_filled_stroke_color = 2131100569;
	public static final int mtrl_indicator_text_color = 2131100570;
	public static final int mtrl_navigation_bar_colored_item_tint = 2131100571;
	public static final int mtrl_navigation_bar_colored_ripple_color = 2131100572;
	public static final int mtrl_navigation_bar_item_tint = 2131100573;
	public static final int mtrl_navigation_bar_ripple_color = 2131100574;
	public static final int mtrl_navigation_item_background_color = 2131100575;
	public static final int mtrl_navigation_item_icon_tint = 2131100576;
	public static final int mtrl_navigation_item_text_color = 2131100577;
	public static final int mtrl_on_primary_text_btn_text_color_selector = 2131100578;
	public static final int mtrl_on_surface_ripple_color = 2131100579;
	public static final int mtrl_outlined_icon_tint = 2131100580;
	public static final int mtrl_outlined_stroke_color = 2131100581;
	public static final int mtrl_popupmenu_overlay_color = 2131100582;
	public static final int mtrl_scrim_color = 2131100583;
	public static final int mtrl_tabs_colored_ripple_color = 2131100584;
	public static final int mtrl_tabs_icon_color_selector = 2131100585;
	public static final int mtrl_tabs_icon_color_selector_colored = 2131100586;
	public static final int mtrl_tabs_legacy_text_color_selector = 2131100587;
	public static final int mtrl_tabs_ripple_color = 2131100588;
	public static final int mtrl_text_btn_text_color_selector = 2131100589;
	public static final int mtrl_textinput_default_box_stroke_color = 2131100590;
	public static final int mtrl_textinput_disabled_color = 2131100591;
	public static final int mtrl_textinput_filled_box_default_background_color = 2131100592;
	public static final int mtrl_textinput_focused_box_stroke_color = 2131100593;
	public static final int mtrl_textinput_hovered_box_stroke_color = 2131100594;
	public static final int navigation_bar_dark = 2131100595;
	public static final int navigation_bar_divider_dark = 2131100596;
	public static final int navigation_bar_divider_light = 2131100597;
	public static final int navigation_bar_light = 2131100598;
	/**
	 * notification_action_color_filter is 2131100600, two past navigation_bar_light's 2131100598.
	 */
	public static final int notification_action_color_filter = 2131100600;
	public static final int notification_color = 2131100601;
	public static final int notification_divider = 2131100602;
	public static final int notification_icon = 2131100603;
	public static final int notification_icon_bg_color = 2131100604;
	public static final int notification_ptt_color_face = 2131100605;
	public static final int notification_ptt_icon = 2131100606;
	public static final int notification_ptt_ring_disabled = 2131100607;
	public static final int notification_ptt_ring_idle = 2131100608;
	public static final int notification_ptt_ring_playing = 2131100609;
	public static final int notification_ptt_ring_recording = 2131100610;
	public static final int onboarding_blue_dark = 2131100611;
	public static final int onboarding_green_dark = 2131100612;
	public static final int popover_annotation_color = 2131100613;
	public static final int possible_result_points = 2131100614;
	/**
	 * primary_dark_material_dark is 2131100616, two past possible_result_points at 2131100614.
	 */
	public static final int primary_dark_material_dark = 2131100616;
	public static final int primary_dark_material_light = 2131100617;
	public static final int primary_material_dark = 2131100618;
	public static final int primary_material_light = 2131100619;
	public static final int primary_text_default_material_dark = 2131100620;
	public static final int primary_text_default_material_light = 2131100621;
	public static final int primary_text_disabled_material_dark = 2131100622;
	public static final int primary_text_disabled_material_light = 2131100623;
	public static final int profile_foreground = 2131100624;
	public static final int profile_icon_background = 2131100625;
	public static final int profile_icon_background_1_dark = 2131100626;
	public static final int profile_icon_background_1_light = 2131100627;
	public static final int profile_icon_background_2_dark = 2131100628;
	public static final int profile_icon_background_2_light = 2131100629;
	public static final int profile_icon_background_3_dark = 2131100630;
	public static final int profile_icon_background_3_light = 2131100631;
	public static final int profile_icon_background_4_dark = 2131100632;
	public static final int profile_icon_background_4_light = 2131100633;
	public static final int profile_icon_background_5_dark = 2131100634;
	public static final int profile_icon_background_5_light = 2131100635;
	public static final int profile_icon_background_6_dark = 2131100636;
	public static final int profile_icon_background_6_light = 2131100637;
	public static final int profile_icon_background_7_dark = 2131100638;
	public static final int profile_icon_background_7_light = 2131100639;
	public static final int profile_icon_background_grey_dark = 2131100640;
	public static final int profile_icon_background_grey_light = 2131100641;
	/**
	 * The profile_icon_foreground_ numbered pairs mirror the background_ pairs above them, but
	 * start at 2131100642, after profile_icon_background_grey_light at 2131100641.
	 */
	public static final int profile_icon_foreground_1_dark = 2131100642;
	public static final int profile_icon_foreground_1_light = 2131100643;
	public static final int profile_icon_foreground_2_dark = 2131100644;
	public static final int profile_icon_foreground_2_light = 2131100645;
	public static final int profile_icon_foreground_3_dark = 2131100646;
	public static final int profile_icon_foreground_3_light = 2131100647;
	public static final int profile_icon_foreground_4_dark = 2131100648;
	public static final int profile_icon_foreground_4_light = 2131100649;
	public static final int profile_icon_foreground_5_dark = 2131100650;
	public static final int profile_icon_foreground_5_light = 2131100651;
	public static final int profile_icon_foreground_6_dark = 2131100652;
	public static final int profile_icon_foreground_6_light = 2131100653;
	public static final int profile_icon_foreground_7_dark = 2131100654;
	public static final int profile_icon_foreground_7_light = 2131100655;
	public static final int profile_icon_foreground_grey_dark = 2131100656;
	public static final int profile_icon_foreground_grey_light = 2131100657;
	public static final int ptt_button_edge_normal_dark = 2131100658;
	public static final int ptt_button_edge_normal_light = 2131100659;
	public static final int ptt_button_edge_pressed_dark = 2131100660;
	public static final int ptt_button_edge_pressed_light = 2131100661;
	public static final int ptt_button_face_dark = 2131100662;
	public static final int ptt_button_face_focused = 2131100663;
	public static final int ptt_button_face_light = 2131100664;
	public static final int ptt_button_pressed_dark = 2131100665;
	public static final int ptt_button_pressed_light = 2131100666;
	public static final int ptt_button_ring_disabled_dark = 2131100667;
	public static final int ptt_button_ring_disabled_light = 2131100668;
	public static final int ptt_button_ring_ready_dark = 2131100669;
	public static final int ptt_button_ring_ready_light = 2131100670;
	public static final int ptt_button_ring_receiving_dark = 2131100671;
	public static final int ptt_button_ring_receiving_light = 2131100672;
	public static final int ptt_button_ring_sending_dark = 2131100673;
	public static final int ptt_button_ring_sending_light = 2131100674;
	public static final int ptt_button_shadow_normal_dark = 2131100675;
	public static final int ptt_button_shadow_normal_light = 2131100676;
	public static final int ptt_button_shadow_pressed_dark = 2131100677;
	public static final int ptt_button_shadow_pressed_light = 2131100678;
	public static final int ptt_button_signal_level_dark = 2131100679;
	public static final int ptt_button_signal_level_light = 2131100680;
	public static final int ptt_button_volume_indicator_dark = 2131100681;
	public static final int ptt_button_volume_indicator_light = 2131100682;
	public static final int ptt_button_volume_ring_dark = 2131100683;
	public static final int ptt_button_volume_ring_light = 2131100684;
	public static final int ptt_button_volume_text_dark = 2131100685;
	public static final int ptt_button_volume_text_light = 2131100686;
	public static final int radiobutton_themeable_attribute_color = 2131100687;
	public static final int result_view = 2131100688;
	public static final int ripple_material_dark = 2131100689;
	public static final int ripple_material_light = 2131100690;
	public static final int screen_background_dark = 2131100691;
	public static final int screen_background_light = 2131100692;
	public static final int screen_background_weak_dark = 2131100693;
	public static final int screen_background_weak_light = 2131100694;
	public static final int screen_foreground_dark = 2131100695;
	public static final int screen_foreground_light = 2131100696;
	public static final int secondary_text_default_material_dark = 2131100697;
	public static final int secondary_text_default_material_light = 2131100698;
	public static final int secondary_text_disabled_material_dark = 2131100699;
	public static final int secondary_text_disabled_material_light = 2131100700;
	/**
	 * selector_background_focused_dark is 2131100702, two past
	 * secondary_text_disabled_material_light at 2131100700. The selector groups skip one number
	 * again before each pressed pair.
	 */
	public static final int selector_background_focused_dark = 2131100702;
	public static final int selector_background_focused_light = 2131100703;
	public static final int selector_background_pressed_dark = 2131100705;
	public static final int selector_background_pressed_light = 2131100706;
	public static final int selector_background_selected_dark = 2131100707;
	public static final int selector_background_selected_light = 2131100708;
	public static final int selector_foreground_focused_dark = 2131100710;
	public static final int selector_foreground_focused_light = 2131100711;
	public static final int selector_foreground_pressed_dark = 2131100713;
	public static final int selector_foreground_pressed_light = 2131100714;
	public static final int selector_foreground_selected_dark = 2131100715;
	public static final int selector_foreground_selected_light = 2131100716;
	public static final int status_available_dark = 2131100717;
	public static final int status_available_light = 2131100718;
	public static final int status_busy_dark = 2131100719;
	public static final int status_busy_light = 2131100720;
	public static final int status_offline_dark = 2131100721;
	public static final int status_offline_light = 2131100722;
	public static final int status_solo_dark = 2131100723;
	public static final int status_solo_light = 2131100724;
	public static final int status_text = 2131100725;
	public static final int switch_thumb_disabled_material_dark = 2131100726;
	public static final int switch_thumb_disabled_material_light = 2131100727;
	public static final int switch_thumb_material_dark = 2131100728;
	public static final int switch_thumb_material_light = 2131100729;
	public static final int switch_thumb_normal_material_dark = 2131100730;
	public static final int switch_thumb_normal_material_light = 2131100731;
	public static final int system_bar_dark = 2131100732;
	public static final int system_bar_light = 2131100733;
	public static final int tab_decor_dark = 2131100734;
	public static final int tab_decor_light = 2131100735;
	public static final int tab_flag_dark = 2131100736;
	public static final int tab_flag_light = 2131100737;
	public static final int talk_panel_dark = 2131100738;
	public static final int talk_panel_light = 2131100739;
	/**
	 * test_color is 2131100741, two past talk_panel_light's 2131100739.
	 */
	public static final int test_color = 2131100741;
	public static final int test_mtrl_calendar_day = 2131100742;
	public static final int test_mtrl_calendar_day_selected = 2131100743;
	/**
	 * text_alert_dark is 2131100746, three past test_mtrl_calendar_day_selected's 2131100743.
	 */
	public static final int text_alert_dark = 2131100746;
	public static final int text_alert_light = 2131100747;
	public static final int text_content_dark = 2131100748;
	public static final int text_content_light = 2131100749;
	public static final int text_link_dark = 2131100750;
	public static final int text_link_light = 2131100751;
	/**
	 * text_primary_disabled_dark is 2131100753, two past text_link_light at 2131100751.
	 */
	public static final int text_primary_disabled_dark = 2131100753;
	public static final int text_primary_disabled_light = 2131100754;
	public static final int text_primary_enabled_dark = 2131100755;
	public static final int text_primary_enabled_light = 2131100756;
	/**
	 * text_secondary_disabled_dark is 2131100759, three past text_primary_enabled_light at
	 * 2131100756.
	 */
	public static final int text_secondary_disabled_dark = 2131100759;
	public static final int text_secondary_disabled_light = 2131100760;
	public static final int text_secondary_enabled_dark = 2131100761;
	public static final int text_secondary_enabled_light = 2131100762;
	/**
	 * text_tertiary_dark is 2131100766, four past text_secondary_enabled_light at 2131100762.
	 */
	public static final int text_tertiary_dark = 2131100766;
	public static final int text_tertiary_light = 2131100767;
	public static final int toast_back_color_dark = 2131100768;
	public static final int toast_back_color_light = 2131100769;
	public static final int toast_text_color_dark = 2131100770;
	public static final int toast_text_color_light = 2131100771;
	public static final int tooltip_background_dark = 2131100772;
	public static final int tooltip_background_light = 2131100773;
	public static final int transparent = 2131100774;
	public static final int view_background_dark = 2131100775;
	public static final int view_background_light = 2131100776;
	public static final int view_divider_dark = 2131100777;
	public static final int view_divider_light = 2131100778;
	/**
	 * viewfinder_frame follows view_divider_light because at the fifth character '_' (95) precedes
	 * 'f' (102).
	 */
	public static final int viewfinder_frame = 2131100779;
	public static final int viewfinder_laser = 2131100780;
	public static final int viewfinder_mask = 2131100781;
	public static final int warning_dark = 2131100782;
	public static final int warning_light = 2131100783;
	public static final int welcome_screen_background_color_dark = 2131100784;
	public static final int welcome_screen_background_color_light = 2131100785;
	public static final int widget_inactive_text = 2131100786;
	public static final int widget_normal_bk = 2131100787;
	/**
	 * widget_normal_bk_work sorts after widget_normal_bk because it extends that name. It sorts
	 * before widget_normal_text because 'b' precedes 't'.
	 */
	public static final int widget_normal_bk_work = 2131100788;
	public static final int widget_normal_text = 2131100789;
	public static final int widget_receiving_bk = 2131100790;
	public static final int widget_secondary_text = 2131100791;
	/**
	 * widget_sending_bk holds the largest value, 2131100792. A name that sorts after it keeps the
	 * ascending pattern only if it gets a larger number. Any new number must also differ from all
	 * existing ones, or switch statements that list both constants as case labels will fail to
	 * compile.
	 */
	public static final int widget_sending_bk = 2131100792;
}
