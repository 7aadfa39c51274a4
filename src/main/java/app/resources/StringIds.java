/*
 * Groups named int identifiers for text entries. It has no state or methods, so other code only
 * reads these constants.
 */
package app.resources;

/**
 * Every field is a static final int set to a literal, so javac copies each value into the classes
 * that use it. A changed value only takes effect there once those classes are recompiled.
 */
public final class StringIds {
    public static final int abc_action_bar_home_description = 2131886081; // 0x7f120001
    public static final int abc_action_bar_up_description = 2131886082; // 0x7f120002
    public static final int abc_action_menu_overflow_description = 2131886083; // 0x7f120003
    public static final int abc_action_mode_done = 2131886084; // 0x7f120004
    public static final int abc_activity_chooser_view_see_all = 2131886085; // 0x7f120005
    public static final int abc_activitychooserview_choose_application = 2131886086; // 0x7f120006
    public static final int abc_capital_off = 2131886087; // 0x7f120007
    public static final int abc_capital_on = 2131886088; // 0x7f120008
    public static final int abc_menu_alt_shortcut_label = 2131886089; // 0x7f120009
    public static final int abc_menu_ctrl_shortcut_label = 2131886090; // 0x7f12000a
    public static final int abc_menu_delete_shortcut_label = 2131886091; // 0x7f12000b
    public static final int abc_menu_enter_shortcut_label = 2131886092; // 0x7f12000c
    public static final int abc_menu_function_shortcut_label = 2131886093; // 0x7f12000d
    public static final int abc_menu_meta_shortcut_label = 2131886094; // 0x7f12000e
    public static final int abc_menu_shift_shortcut_label = 2131886095; // 0x7f12000f
    public static final int abc_menu_space_shortcut_label = 2131886096; // 0x7f120010
    public static final int abc_menu_sym_shortcut_label = 2131886097; // 0x7f120011
    public static final int abc_prepend_shortcut_label = 2131886098; // 0x7f120012
    public static final int abc_search_hint = 2131886099; // 0x7f120013
    public static final int abc_searchview_description_clear = 2131886100; // 0x7f120014
    public static final int abc_searchview_description_query = 2131886101; // 0x7f120015
    public static final int abc_searchview_description_search = 2131886102; // 0x7f120016
    public static final int abc_searchview_description_submit = 2131886103; // 0x7f120017
    public static final int abc_searchview_description_voice = 2131886104; // 0x7f120018
    public static final int abc_shareactionprovider_share_with = 2131886105; // 0x7f120019
    public static final int abc_shareactionprovider_share_with_application = 2131886106; // 0x7f12001a
    public static final int abc_toolbar_collapse_description = 2131886107; // 0x7f12001b
    /**
     * The run breaks here, jumping from 2131886107 to 2131888607. Code must not find one
     * identifier by adding an offset to another.
     */
    public static final int search_menu_title = 2131888607; // 0x7f1209df
    /**
     * This is 28 above the previous value, so the list still ascends, but with a gap.
     */
    public static final int status_bar_notification_info_overflow = 2131888635; // 0x7f1209fb
}
