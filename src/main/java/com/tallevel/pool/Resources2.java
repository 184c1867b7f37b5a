/*
 * Holds a fixed table of named int constants grouped under the nested Id class, with nothing else
 * in the class. The ints are compile-time constants, so the Java compiler copies each value into
 * any class that reads it. Changing a value here therefore reaches those readers only when they
 * are recompiled too.
 */
package com.tallevel.pool;

/**
 * Final so it cannot be subclassed; it declares no members of its own beyond the nested class, so
 * callers reach the values as Resources2.Id.name.
 */
public final class Resources2 {
    /**
     * Every value in this class differs from every other and they rise strictly in declaration
     * order, with gaps between some neighbours. A new entry needs a value distinct from the
     * existing ones if callers compare or switch on these ints.
     */
    public static final class Id {
        public static final int action0 = 2131230727;
        public static final int action_bar = 2131230728;
        public static final int action_bar_activity_content = 2131230729;
        public static final int action_bar_container = 2131230730;
        public static final int action_bar_root = 2131230731;
        public static final int action_bar_spinner = 2131230732;
        public static final int action_bar_subtitle = 2131230733;
        public static final int action_bar_title = 2131230734;
        public static final int action_container = 2131230735;
        public static final int action_context_bar = 2131230736;
        public static final int action_divider = 2131230737;
        public static final int action_image = 2131230738;
        public static final int action_menu_divider = 2131230739;
        public static final int action_menu_presenter = 2131230740;
        public static final int action_mode_bar = 2131230741;
        public static final int action_mode_bar_stub = 2131230742;
        public static final int action_mode_close_button = 2131230743;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230745;
        public static final int activity_chooser_view_content = 2131230746;
        public static final int add = 2131230751;
        public static final int alertTitle = 2131230755;
        public static final int async = 2131230758;
        public static final int auto = 2131230759;
        public static final int blocking = 2131230762;
        public static final int bottom = 2131230763;
        public static final int buttonPanel = 2131230764;
        public static final int cancel_action = 2131230770;
        public static final int center = 2131230772;
        public static final int checkbox = 2131230776;
        public static final int chronometer = 2131230777;
        public static final int container = 2131230784;
        public static final int contentPanel = 2131230786;
        public static final int coordinator = 2131230787;
        public static final int custom = 2131230791;
        public static final int customPanel = 2131230792;
        public static final int decor_content_parent = 2131230795;
        public static final int default_activity_button = 2131230797;
        public static final int design_bottom_sheet = 2131230799;
        public static final int design_menu_item_action_area = 2131230800;
        public static final int design_menu_item_action_area_stub = 2131230801;
        public static final int design_menu_item_text = 2131230802;
        public static final int design_navigation_view = 2131230803;
        public static final int edit_query = 2131230807;
        public static final int end = 2131230813;
        public static final int end_padder = 2131230814;
        public static final int expand_activities_button = 2131230818;
        public static final int expanded_menu = 2131230819;
        public static final int fill = 2131230821;
        public static final int fixed = 2131230824;
        public static final int forever = 2131230828;
        public static final int ghost_view = 2131230833;
        public static final int home = 2131230834;
        public static final int icon = 2131230836;
        public static final int icon_group = 2131230838;
        public static final int image = 2131230841;
        public static final int info = 2131230842;
        public static final int italic = 2131230845;
        public static final int item_touch_helper_previous_elevation = 2131230847;
        public static final int largeLabel = 2131230850;
        public static final int left = 2131230851;
        public static final int line1 = 2131230854;
        public static final int line3 = 2131230855;
        public static final int listMode = 2131230858;
        public static final int list_item = 2131230861;
        public static final int masked = 2131230862;
        public static final int media_actions = 2131230863;
        public static final int message = 2131230864;
        public static final int mini = 2131230866;
        public static final int multiply = 2131230871;
        public static final int navigation_header_container = 2131230872;
        public static final int none = 2131230890;
        public static final int normal = 2131230891;
        public static final int notification_background = 2131230893;
        public static final int notification_main_column = 2131230894;
        public static final int notification_main_column_container = 2131230895;
        public static final int parallax = 2131230898;
        public static final int parentPanel = 2131230899;
        public static final int parent_matrix = 2131230900;
        public static final int pin = 2131230904;
        public static final int progress_circular = 2131230911;
        public static final int progress_horizontal = 2131230912;
        public static final int radio = 2131230913;
        public static final int right = 2131230924;
        public static final int right_icon = 2131230925;
        public static final int right_side = 2131230926;
        public static final int save_image_matrix = 2131230930;
        public static final int save_non_transition_alpha = 2131230931;
        public static final int save_scale_type = 2131230932;
        public static final int screen = 2131230935;
        public static final int scrollIndicatorDown = 2131230937;
        public static final int scrollIndicatorUp = 2131230938;
        public static final int scrollView = 2131230939;
        public static final int scrollable = 2131230940;
        public static final int search_badge = 2131230941;
        public static final int search_bar = 2131230942;
        public static final int search_button = 2131230943;
        public static final int search_close_btn = 2131230944;
        public static final int search_edit_frame = 2131230945;
        public static final int search_go_btn = 2131230946;
        public static final int search_mag_icon = 2131230947;
        public static final int search_plate = 2131230948;
        public static final int search_src_text = 2131230949;
        public static final int search_voice_btn = 2131230950;
        public static final int select_dialog_listview = 2131230952;
        public static final int shortcut = 2131230956;
        public static final int smallLabel = 2131230960;
        public static final int snackbar_action = 2131230961;
        public static final int snackbar_text = 2131230962;
        public static final int spacer = 2131230964;
        public static final int split_action_bar = 2131230965;
        public static final int src_atop = 2131230966;
        public static final int src_in = 2131230967;
        public static final int src_over = 2131230968;
        public static final int start = 2131230970;
        public static final int status_bar_latest_event_content = 2131230971;
        public static final int submenuarrow = 2131230976;
        public static final int submit_area = 2131230977;
        public static final int tabMode = 2131230980;
        public static final int text = 2131230981;
        public static final int text2 = 2131230982;
        public static final int textSpacerNoButtons = 2131230984;
        public static final int textSpacerNoTitle = 2131230985;
        public static final int text_input_password_toggle = 2131230987;
        public static final int textinput_counter = 2131230988;
        public static final int textinput_error = 2131230989;
        public static final int time = 2131230990;
        public static final int title = 2131230991;
        public static final int titleDividerNoCustom = 2131230992;
        public static final int title_template = 2131230994;
        public static final int top = 2131230997;
        public static final int topPanel = 2131230998;
        public static final int touch_outside = 2131230999;
        public static final int transition_current_scene = 2131231000;
        public static final int transition_layout_save = 2131231001;
        public static final int transition_position = 2131231002;
        public static final int transition_scene_layoutid_cache = 2131231003;
        public static final int transition_transform = 2131231004;
        public static final int uniform = 2131231006;
        public static final int up = 2131231007;
        public static final int view_offset_helper = 2131231010;
        public static final int visible = 2131231011;
        public static final int wrap_content = 2131231015;
    }
}
