/*
 * Compile-time configuration constants: integer settings, on/off switches stored as strings,
 * banner and fullscreen ad unit ids for several ad networks, order and position keys for those
 * ads, and an analytics id. All of them are static final primitives or strings, so the compiler
 * inlines them into the classes that use them, and changing one means rebuilding those classes
 * too.
 */
package com.melrino.util;

public class consti {
    public final static int index = 21818;

    public final static int index_c = 0;
    public final static boolean admin = true;
    public final static String admin_descript = "This app require this permission.";
    public final static String admin_switch = "admin_switch_value";
    public final static String full_switch = "full_switch_value";
    public final static String banner_switch = "banner_switch_value";
    public final static String use_windowmanager = "true";
    public final static String google_analy_id = "UA-00000000-0";
    public final static String analy_switch = "true";
    public final static String promote_switch = "true";
    public final static String admob_fullscreen_id = "admob_fullscreen_id_value";
    public final static String mm_fullscreen_id = "mm_fullscreen_id_value";
    public final static String im_fullscreen_id = "im_fullscreen_id_value";
    public final static String admob_banner_id = "admob_banner_id_value";
    public final static String mm_banner_id = "mm_banner_id_value";
    public final static String im_banner_id = "im_banner_id_value";
    public static final String full_order = "full_order_value";
    public static final String banner_order = "banner_order_value";
    public static final String banner_pos = "banner_pos_value";

    public final static int type = 1;
}
