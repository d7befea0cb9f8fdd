package com.rensazo.cene;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int ab_btn_normal=0x7f07000b;
        public static final int ab_btn_pressed=0x7f07000c;
        public static final int ab_btn_text_normal=0x7f07000d;
        public static final int ab_btn_text_pressed=0x7f07000e;
        public static final int actionbar_background=0x7f07000a;
        public static final int cv_list_divider=0x7f070006;
        public static final int cv_row_normal=0x7f070003;
        public static final int cv_row_pressed=0x7f070004;
        public static final int cv_row_selected=0x7f070005;
        public static final int green_btn_color=0x7f070007;
        public static final int progress_indicator=0x7f070002;
        public static final int startup_theme_window_background=0x7f070000;
        public static final int theme_window_background=0x7f070001;
        public static final int white_text_normal=0x7f070008;
        public static final int white_text_pressed=0x7f070009;
    }
    public static final class drawable {
        public static final int ab_btn_background=0x7f020000;
        public static final int ab_btn_selector=0x7f020001;
        public static final int ab_btn_text_selector=0x7f020002;
        public static final int clipview_row_divider=0x7f020003;
        public static final int clipview_row_selector=0x7f020004;
        public static final int green_text_btn_color_selector=0x7f020005;
        public static final int ic_back_arrow=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int ic_rec=0x7f020008;
        public static final int ic_stop_rec=0x7f020009;
        public static final int ic_switch_camera=0x7f02000a;
        public static final int playagain=0x7f02000b;
        public static final int playagain_sel=0x7f02000c;
        public static final int playagain_selector=0x7f02000d;
        public static final int record_btn_selector=0x7f02000e;
        public static final int splash_icon=0x7f02000f;
        public static final int watermark=0x7f020010;
    }
    public static final class dimen {
        public static final int horizontal_page_margin=0x7f090005;
        public static final int margin_huge=0x7f090004;
        public static final int margin_large=0x7f090003;
        public static final int margin_medium=0x7f090002;
        public static final int margin_small=0x7f090001;
        public static final int margin_tiny=0x7f090000;
        public static final int vertical_page_margin=0x7f090006;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int btn_latest=0x7f060001;
        public static final int btn_top100=0x7f060002;
        public static final int camera_open_failed=0x7f060004;
        public static final int clip_download_failed=0x7f060003;
        public static final int makeAnother_btn=0x7f06000b;
        public static final int preview_save=0x7f060006;
        public static final int saveshareview_title=0x7f060007;
        public static final int share_btn=0x7f06000a;
        public static final int share_media_extra=0x7f06000e;
        public static final int share_media_subject=0x7f06000d;
        public static final int share_media_title=0x7f06000c;
        public static final int share_titleText1=0x7f060008;
        public static final int share_titleText2=0x7f060009;
        public static final int videopreview_title=0x7f060005;
    }
    public static final class style {
        public static final int AppTheme=0x7f080005;
        public static final int CeneActionBar=0x7f080002;
        public static final int CeneTheme=0x7f080001;
        public static final int StartupTheme=0x7f080000;
        public static final int Theme_Base=0x7f080003;
        public static final int Theme_Sample=0x7f080004;
        public static final int Widget=0x7f080006;
        public static final int Widget_SampleMessage=0x7f080007;
        public static final int Widget_SampleMessageTile=0x7f080008;
    }
    public static final class anim {
        public static final int in_from_left=0x7f040000;
        public static final int in_from_right=0x7f040001;
        public static final int out_to_left=0x7f040002;
        public static final int out_to_right=0x7f040003;
    }
    public static final class layout {
        public static final int cameraview=0x7f030000;
        public static final int centertext_ab=0x7f030001;
        public static final int clipview=0x7f030002;
        public static final int clipview_ab=0x7f030003;
        public static final int clipview_row=0x7f030004;
        public static final int main=0x7f030005;
        public static final int previewview=0x7f030006;
        public static final int saveshareview=0x7f030007;
        public static final int startup=0x7f030008;
    }
    public static final class menu {
        public static final int test_menu=0x7f0a0000;
    }
    public static final class raw {
        public static final int blit_color_fs=0x7f050000;
        public static final int blit_color_vs=0x7f050001;
        public static final int blit_ext_fs=0x7f050002;
        public static final int blit_ext_uyvy_fs=0x7f050003;
        public static final int blit_fs=0x7f050004;
        public static final int blit_vs=0x7f050005;
        public static final int green_fs=0x7f050006;
        public static final int green_vs=0x7f050007;
        public static final int lut_alpha7=0x7f050008;
    }
    public static final class id {
        public static final int ab_latestBtn=0x7f0b0008;
        public static final int ab_title=0x7f0b0005;
        public static final int ab_top100Btn=0x7f0b0009;
        public static final int camera_view=0x7f0b000e;
        public static final int clip_view=0x7f0b000d;
        public static final int cv_bottomBar=0x7f0b0002;
        public static final int cv_captureBtn=0x7f0b0004;
        public static final int cv_listView=0x7f0b0007;
        public static final int cv_switchCamBtn=0x7f0b0003;
        public static final int cv_videoProgress=0x7f0b0001;
        public static final int cv_videoView=0x7f0b0000;
        public static final int cv_viewRoot=0x7f0b0006;
        public static final int cvr_thumb=0x7f0b000a;
        public static final int cvr_title=0x7f0b000b;
        public static final int main_viewFlipper=0x7f0b000c;
        public static final int pv_playBtn=0x7f0b0012;
        public static final int pv_save=0x7f0b0014;
        public static final int pv_videoProgress=0x7f0b0013;
        public static final int pv_videoView=0x7f0b0011;
        public static final int saveshare_view=0x7f0b0010;
        public static final int ssv_makeAnother=0x7f0b0016;
        public static final int ssv_share=0x7f0b0015;
        public static final int video_preview=0x7f0b000f;
    }
}
