package com.baidu.lavasapp;

/**
 * <p>Automatically generated file. DO NOT MODIFY</p>
 */
public final class R {
    public static final class animator {
        public static final int slide_in_left = 0x7f040000;
        public static final int slide_in_right = 0x7f040001;
        public static final int slide_out_left = 0x7f040002;
        public static final int slide_out_right = 0x7f040003;
    }
    public static final class attr {
        public static final int iHeightRatio = 0x7f010001;
        public static final int iWidthRatio = 0x7f010000;
        public static final int rHeightRatio = 0x7f010003;
        public static final int rWidthRatio = 0x7f010002;
    }
    public static final class color {
        public static final int background = 0x7f060000;
        public static final int colorAccent = 0x7f060001;
        public static final int colorPrimary = 0x7f060002;
        public static final int colorPrimaryDark = 0x7f060003;
        public static final int white = 0x7f060004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
        public static final int dialog_update_app_width = 0x7f050002;
        public static final int margin_leftright_updateapp = 0x7f050003;
        public static final int progress_bar_height = 0x7f050004;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int progress_horizontal = 0x7f020001;
        public static final int progress_horizontal_white = 0x7f020002;
        public static final int shape_bg_bottom = 0x7f020003;
        public static final int shape_btn_skip = 0x7f020004;
        public static final int shape_button = 0x7f020005;
    }
    public static final class id {
        public static final int btn_update_updateapp = 0x7f090019;
        public static final int content = 0x7f090001;
        public static final int iv_bottombanner_mainaty = 0x7f09000c;
        public static final int iv_fullscreen_mainaty = 0x7f090011;
        public static final int iv_icon = 0x7f090003;
        public static final int iv_topbanner_mainaty = 0x7f09000b;
        public static final int ll_loadingtip = 0x7f090005;
        public static final int lv_content_updateapp = 0x7f090017;
        public static final int pb_page_loading = 0x7f09001a;
        public static final int rl_backpress_updateapp = 0x7f090014;
        public static final int rl_loading = 0x7f090002;
        public static final int rlvv_bottombanner_mainaty = 0x7f09000f;
        public static final int rlvv_topbanner_mainaty = 0x7f09000d;
        public static final int root = 0x7f090000;
        public static final int sub_icon_mainaty = 0x7f09000a;
        public static final int tv_close_updateapp = 0x7f090018;
        public static final int tv_loading_one_mainaty = 0x7f090007;
        public static final int tv_loading_three_mainaty = 0x7f090009;
        public static final int tv_loading_two_mainaty = 0x7f090008;
        public static final int tv_name = 0x7f090004;
        public static final int tv_name_updateapp = 0x7f090016;
        public static final int tv_skip_mainaty = 0x7f090013;
        public static final int tv_title_updateapp = 0x7f090015;
        public static final int tv_zeus_download = 0x7f090006;
        public static final int vv_bottombanner_mainaty = 0x7f090010;
        public static final int vv_fullscreen_mainaty = 0x7f090012;
        public static final int vv_topbanner_mainaty = 0x7f09000e;
    }
    public static final class layout {
        public static final int activity_lavas = 0x7f030000;
        public static final int dialog_updateapp = 0x7f030001;
        public static final int fragment_lavas = 0x7f030002;
        public static final int listview_text = 0x7f030003;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int middle_dot = 0x7f070001;
        public static final int sub_icon_intent = 0x7f070002;
        public static final int sub_icon_url = 0x7f070003;
        public static final int url = 0x7f070004;
    }
    public static final class style {
        public static final int AppTheme = 0x7f080000;
        public static final int progressBarHorizontal = 0x7f080001;
    }
    public static final class styleable {
        public static final int[] RatioImageView = {
            0x7f010000, 0x7f010001
        };
        public static final int RatioImageView_iHeightRatio = 1;
        public static final int RatioImageView_iWidthRatio = 0;
        public static final int[] RatioRelativeLayout = {
            0x7f010002, 0x7f010003
        };
        public static final int RatioRelativeLayout_rHeightRatio = 1;
        public static final int RatioRelativeLayout_rWidthRatio = 0;
    };
}
