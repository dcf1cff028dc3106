package androidx.vectordrawable.animated;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130837507;
        public static int font = 2130837525;
        public static int fontProviderAuthority = 2130837526;
        public static int fontProviderCerts = 2130837527;
        public static int fontProviderFetchStrategy = 2130837529;
        public static int fontProviderFetchTimeout = 2130837530;
        public static int fontProviderPackage = 2130837531;
        public static int fontProviderQuery = 2130837532;
        public static int fontStyle = 2130837534;
        public static int fontVariationSettings = 2130837535;
        public static int fontWeight = 2130837536;
        public static int ttcIndex = 2130837573;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 2130968625;
        public static int notification_icon_bg_color = 2130968626;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2131034114;
        public static int compat_button_inset_vertical_material = 2131034115;
        public static int compat_button_padding_horizontal_material = 2131034116;
        public static int compat_button_padding_vertical_material = 2131034117;
        public static int compat_control_corner_material = 2131034118;
        public static int compat_notification_large_icon_max_height = 2131034119;
        public static int compat_notification_large_icon_max_width = 2131034120;
        public static int notification_action_icon_size = 2131034124;
        public static int notification_action_text_size = 2131034125;
        public static int notification_big_circle_margin = 2131034126;
        public static int notification_content_margin_start = 2131034127;
        public static int notification_large_icon_height = 2131034128;
        public static int notification_large_icon_width = 2131034129;
        public static int notification_main_column_padding_top = 2131034130;
        public static int notification_media_narrow_margin = 2131034131;
        public static int notification_right_icon_size = 2131034132;
        public static int notification_right_side_padding_top = 2131034133;
        public static int notification_small_icon_background_padding = 2131034134;
        public static int notification_small_icon_size_as_large = 2131034135;
        public static int notification_subtext_size = 2131034136;
        public static int notification_top_pad = 2131034137;
        public static int notification_top_pad_large_text = 2131034138;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 2131099688;
        public static int notification_bg = 2131099689;
        public static int notification_bg_low = 2131099690;
        public static int notification_bg_low_normal = 2131099691;
        public static int notification_bg_low_pressed = 2131099692;
        public static int notification_bg_normal = 2131099693;
        public static int notification_bg_normal_pressed = 2131099694;
        public static int notification_icon_background = 2131099695;
        public static int notification_template_icon_bg = 2131099697;
        public static int notification_template_icon_low_bg = 2131099698;
        public static int notification_tile_bg = 2131099699;
        public static int notify_panel_notification_icon_bg = 2131099700;
    }

    public static final class id {
        private id() {
        }

        public static int accessibility_action_clickable_span = 2131165184;
        public static int accessibility_custom_action_0 = 2131165185;
        public static int accessibility_custom_action_1 = 2131165186;
        public static int accessibility_custom_action_10 = 2131165187;
        public static int accessibility_custom_action_11 = 2131165188;
        public static int accessibility_custom_action_12 = 2131165189;
        public static int accessibility_custom_action_13 = 2131165190;
        public static int accessibility_custom_action_14 = 2131165191;
        public static int accessibility_custom_action_15 = 2131165192;
        public static int accessibility_custom_action_16 = 2131165193;
        public static int accessibility_custom_action_17 = 2131165194;
        public static int accessibility_custom_action_18 = 2131165195;
        public static int accessibility_custom_action_19 = 2131165196;
        public static int accessibility_custom_action_2 = 2131165197;
        public static int accessibility_custom_action_20 = 2131165198;
        public static int accessibility_custom_action_21 = 2131165199;
        public static int accessibility_custom_action_22 = 2131165200;
        public static int accessibility_custom_action_23 = 2131165201;
        public static int accessibility_custom_action_24 = 2131165202;
        public static int accessibility_custom_action_25 = 2131165203;
        public static int accessibility_custom_action_26 = 2131165204;
        public static int accessibility_custom_action_27 = 2131165205;
        public static int accessibility_custom_action_28 = 2131165206;
        public static int accessibility_custom_action_29 = 2131165207;
        public static int accessibility_custom_action_3 = 2131165208;
        public static int accessibility_custom_action_30 = 2131165209;
        public static int accessibility_custom_action_31 = 2131165210;
        public static int accessibility_custom_action_4 = 2131165211;
        public static int accessibility_custom_action_5 = 2131165212;
        public static int accessibility_custom_action_6 = 2131165213;
        public static int accessibility_custom_action_7 = 2131165214;
        public static int accessibility_custom_action_8 = 2131165215;
        public static int accessibility_custom_action_9 = 2131165216;
        public static int action_container = 2131165217;
        public static int action_divider = 2131165218;
        public static int action_image = 2131165219;
        public static int action_text = 2131165220;
        public static int actions = 2131165221;
        public static int async = 2131165228;
        public static int blocking = 2131165230;
        public static int chronometer = 2131165331;
        public static int dialog_button = 2131165337;
        public static int forever = 2131165342;
        public static int icon = 2131165350;
        public static int icon_group = 2131165351;
        public static int info = 2131165352;
        public static int italic = 2131165355;
        public static int line1 = 2131165357;
        public static int line3 = 2131165358;
        public static int normal = 2131165363;
        public static int notification_background = 2131165364;
        public static int notification_main_column = 2131165365;
        public static int notification_main_column_container = 2131165366;
        public static int right_icon = 2131165375;
        public static int right_side = 2131165376;
        public static int tag_accessibility_actions = 2131165388;
        public static int tag_accessibility_clickable_spans = 2131165389;
        public static int tag_accessibility_heading = 2131165390;
        public static int tag_accessibility_pane_title = 2131165391;
        public static int tag_screen_reader_focusable = 2131165396;
        public static int tag_transition_group = 2131165399;
        public static int tag_unhandled_key_event_manager = 2131165400;
        public static int tag_unhandled_key_listeners = 2131165401;
        public static int text = 2131165403;
        public static int text2 = 2131165404;
        public static int time = 2131165405;
        public static int title = 2131165406;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131230721;
    }

    public static final class layout {
        private layout() {
        }

        public static int custom_dialog = 2131362084;
        public static int notification_action = 2131362388;
        public static int notification_action_tombstone = 2131362389;
        public static int notification_template_custom_big = 2131362390;
        public static int notification_template_icon_group = 2131362391;
        public static int notification_template_part_chronometer = 2131362392;
        public static int notification_template_part_time = 2131362393;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131624139;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2131689508;
        public static int TextAppearance_Compat_Notification_Info = 2131689509;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689510;
        public static int TextAppearance_Compat_Notification_Time = 2131689511;
        public static int TextAppearance_Compat_Notification_Title = 2131689512;
        public static int Widget_Compat_NotificationActionContainer = 2131689514;
        public static int Widget_Compat_NotificationActionText = 2131689515;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] ColorStateListItem = new int[]{
                android.R.attr.color,
                android.R.attr.alpha,
                android.R.attr.lStar,
                R.attr.alpha,
                2130837540
        };
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = new int[]{
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                2130837528,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery,
                2130837533
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int[] FontFamilyFont = new int[]{
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                android.R.attr.ttcIndex,
                android.R.attr.fontVariationSettings,
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontVariationSettings,
                R.attr.fontWeight,
                R.attr.ttcIndex
        };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] GradientColor = new int[]{
                android.R.attr.startColor,
                android.R.attr.endColor,
                android.R.attr.type,
                android.R.attr.centerX,
                android.R.attr.centerY,
                android.R.attr.gradientRadius,
                android.R.attr.tileMode,
                android.R.attr.centerColor,
                android.R.attr.startX,
                android.R.attr.startY,
                android.R.attr.endX,
                android.R.attr.endY
        };
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int[] GradientColorItem = new int[]{
                android.R.attr.color,
                android.R.attr.offset
        };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}
