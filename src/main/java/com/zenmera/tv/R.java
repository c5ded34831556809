package com.zenmera.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int jj_bg=0x7f030009;
        public static int jj_brand=0x7f03000a;
        public static int jj_ctrl_tint=0x7f03000b;
    }
    public static final class drawable {
        private drawable() {}

        public static int banner=0x7f050000;
        public static int jj_button=0x7f050052;
        public static int jj_button_text=0x7f050053;
        public static int jj_ctrl_bg=0x7f050054;
        public static int jj_ic_audio=0x7f050055;
        public static int jj_ic_back=0x7f050056;
        public static int jj_ic_check=0x7f050057;
        public static int jj_ic_episodes=0x7f050058;
        public static int jj_ic_fwd=0x7f050059;
        public static int jj_ic_info=0x7f05005a;
        public static int jj_ic_next=0x7f05005b;
        public static int jj_ic_prev=0x7f05005c;
        public static int jj_ic_settings=0x7f05005d;
        public static int jj_ic_subtitles=0x7f05005e;
        public static int jj_option_bg=0x7f05005f;
        public static int jj_panel=0x7f050060;
        public static int jj_player_scrim=0x7f050061;
        public static int jj_preview_frame=0x7f050062;
        public static int jj_seek_badge=0x7f050063;
        public static int jj_side_panel=0x7f050064;
    }
    public static final class id {
        private id() {}

        public static int jj_audio=0x7f07006b;
        public static int jj_back=0x7f07006c;
        public static int jj_clock=0x7f07006d;
        public static int jj_ends=0x7f07006e;
        public static int jj_episodes=0x7f07006f;
        public static int jj_fwd=0x7f070070;
        public static int jj_info=0x7f070071;
        public static int jj_next=0x7f070072;
        public static int jj_prev=0x7f070073;
        public static int jj_preview=0x7f070074;
        public static int jj_remaining=0x7f070075;
        public static int jj_settings=0x7f070076;
        public static int jj_subs=0x7f070077;
        public static int jj_subtitle=0x7f070078;
        public static int jj_title=0x7f070079;
        public static int player_view=0x7f070084;
        public static int seek_badge=0x7f070088;
        public static int side_items=0x7f070089;
        public static int side_panel=0x7f07008a;
        public static int side_scroll=0x7f07008b;
        public static int side_title=0x7f07008c;
        public static int skip_button=0x7f07008d;
        public static int still_continue=0x7f07008f;
        public static int still_countdown=0x7f070090;
        public static int still_stop=0x7f070091;
        public static int still_title=0x7f070092;
        public static int still_watching=0x7f070093;
        public static int subtitle=0x7f070094;
        public static int title=0x7f0700a7;
        public static int title_box=0x7f0700a8;
        public static int up_next=0x7f0700a9;
        public static int up_next_cancel=0x7f0700aa;
        public static int up_next_image=0x7f0700ab;
        public static int up_next_label=0x7f0700ac;
        public static int up_next_play=0x7f0700ad;
        public static int up_next_title=0x7f0700ae;
    }
    public static final class layout {
        private layout() {}

        public static int activity_player=0x7f090000;
        public static int jj_player_controls=0x7f09000c;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0a0000;
    }
    public static final class string {
        private string() {}

        public static int app_name=0x7f0c0000;
    }
    public static final class style {
        private style() {}

        public static int AppTheme=0x7f0d0000;
        public static int JJControl=0x7f0d0021;
        public static int PlayerTheme=0x7f0d0022;
    }
}
