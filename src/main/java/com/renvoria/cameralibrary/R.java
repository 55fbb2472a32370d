package com.renvoria.cameralibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int gg_ic_video_play_on = 0x7f020133;
        public static final int icon_rec = 0x7f020159;
        public static final int btn_play_vedio = 0x7f02006b;
        public static final int thumb_guide_tips_new = 0x7f02028f;
        public static final int video_player_bg = 0x7f02032c;
        public static final int progressbar_bg = 0x7f020187;
        public static final int gg_ic_video_play = 0x7f020132;
        public static final int picture_setting_album_checkbox = 0x7f020183;
        public static final int albumset_selected = 0x7f020053;
        public static final int focus_focused = 0x7f02012f;
        public static final int btn_play_vedio_b = 0x7f02006c;
        public static final int progressbar_thumb_record_mix = 0x7f020189;
        public static final int focus_focus_failed = 0x7f02012e;
        public static final int focus_focusing = 0x7f020130;
        public static final int video_pause_bg = 0x7f02032b;
        public static final int ic_error = 0x7f02014c;
        public static final int video_detail_player_start = 0x7f02032a;
        public static final int albumset_preselected = 0x7f020052;
        public static final int ic_stub = 0x7f020158;
        public static final int video_detail_player_pause = 0x7f020329;
    }
    public static final class string {
        public static final int app_name = 0x7f0701d8;
        public static final int Image = 0x7f0701b4;
        public static final int api_cancel = 0x7f0701d7;
        public static final int common_delete = 0x7f0701e3;
        public static final int album_enter_select = 0x7f0701ce;
        public static final int album_message = 0x7f0701cf;
        public static final int Thumbnail = 0x7f0701b5;
        public static final int Files = 0x7f0701b3;
        public static final int common_cut = 0x7f0701e2;
        public static final int album_phoot_select_all = 0x7f0701d0;
        public static final int Video = 0x7f0701b6;
        public static final int pgcommon_share = 0x7f070285;
        public static final int album_phoot_unselect_all = 0x7f0701d1;
        public static final int album_photo_select_tip = 0x7f0701d2;
        public static final int common_edit = 0x7f0701e4;
        public static final int album_title = 0x7f0701d3;
    }
    public static final class id {
        public static final int recordInfo = 0x7f0e01c4;
        public static final int checkbox = 0x7f0e0094;
        public static final int image = 0x7f0e0081;
        public static final int tvVideoPlayTime = 0x7f0e0356;
        public static final int zoomSeekBar = 0x7f0e01c6;
        public static final int btnVideoPlayOrPause = 0x7f0e0355;
        public static final int cameraView = 0x7f0e01c1;
        public static final int tempImageView = 0x7f0e01c2;
        public static final int videoPlayerView = 0x7f0e0353;
        public static final int sbVideoDetailPlayer = 0x7f0e0358;
        public static final int focusImageView = 0x7f0e01c3;
        public static final int llVideoDetailPlayerBottom = 0x7f0e0354;
        public static final int tvVideoPlayRemainTime = 0x7f0e0357;
        public static final int loading = 0x7f0e02aa;
        public static final int videoicon = 0x7f0e02a9;
        public static final int imgThumbnail = 0x7f0e02a8;
        public static final int waterMark = 0x7f0e01c5;
    }
    public static final class style {
        public static final int CheckBoxStyle = 0x7f0a00c7;
        public static final int video_detail_player_bottom_btn = 0x7f0a0187;
        public static final int video_detail_player = 0x7f0a0186;
    }
    public static final class dimen {
        public static final int thumbnail_imageview_size = 0x7f090089;
        public static final int top_menu_bar_height = 0x7f09008e;
        public static final int album_header_bar_height = 0x7f090047;
        public static final int text_size_actionbar_sub_title = 0x7f090087;
        public static final int bottom_bar_height = 0x7f09004c;
        public static final int title_view_left_back_padding_right = 0x7f09008d;
        public static final int shutter_bottom_size = 0x7f090081;
        public static final int video_bottom_bar_height = 0x7f090091;
        public static final int album_header_btn_width = 0x7f090048;
        public static final int text_size_zb_username = 0x7f090088;
        public static final int videodetails_textsize_time = 0x7f090092;
        public static final int album_rooter_bar_text_size = 0x7f09004a;
        public static final int title_view_left_back_padding_left = 0x7f09008c;
        public static final int album_rooter_bar_height = 0x7f090049;
        public static final int activity_horizontal_margin = 0x7f090012;
        public static final int activity_vertical_margin = 0x7f090046;
    }
    public static final class layout {
        public static final int item_album_pager = 0x7f0400a9;
        public static final int cameracontainer = 0x7f04004b;
        public static final int video_bottom_bar = 0x7f04012d;
        public static final int item_album_grid = 0x7f0400a8;
    }
    public static final class color {
        public static final int common_title_text = 0x7f0d0041;
        public static final int album_item_bg = 0x7f0d000a;
        public static final int main_menu_bg = 0x7f0d0075;
        public static final int common_text_yellow = 0x7f0d003f;
        public static final int video_playter_bg = 0x7f0d00cb;
        public static final int primary_title_text_color = 0x7f0d0090;
        public static final int common_title_bg = 0x7f0d0040;
    }
    public static final class attr {
        public static final int focus_success_id = 0x7f0100ec;
        public static final int animat_id = 0x7f010141;
        public static final int focus_focusing_id = 0x7f0100eb;
        public static final int focus_fail_id = 0x7f0100ed;
    }
    public static final class anim {
        public static final int focusview_show = 0x7f05000e;
        public static final int tempview_show = 0x7f050020;
    }
    public static final class styleable {
        public static final int[] FocusImageView = { 0x7f0100eb, 0x7f0100ec, 0x7f0100ed };
        public static final int FocusImageView_focus_focusing_id = 0;
        public static final int FocusImageView_focus_success_id = 1;
        public static final int FocusImageView_focus_fail_id = 2;
        public static final int[] TempImageView = { 0x7f010141 };
        public static final int TempImageView_animat_id = 0;
    }
}
