package com.telbevo.sdk;

public final class R {
    public static final class drawable {
        public static final int safe_face_icon=0x7f0207a7;
        public static final int face=0x7f02053c;
        public static final int voice_tips_bg=0x7f020853;
        public static final int voice_click_talk_1=0x7f02084f;
        public static final int voice_click_talk_2=0x7f020850;
        public static final int voice_click_talk_3=0x7f020851;
        public static final int safe_voice_icon=0x7f0207ac;
        public static final int voice_record_anim=0x7f020852;
    }
    public static final class layout {
        public static final int telbevo_title_bar=0x7f03014a;
    }
    public static final class dimen {
        public static final int telbevo_text_16sp=0x7f0900e1;
        public static final int telbevo_text_18sp=0x7f0900e2;
        public static final int telbevo_text_20sp=0x7f0900e3;
        public static final int telbevo_text_22sp=0x7f0900e4;
        public static final int telbevo_text_24sp=0x7f0900e5;
        public static final int telbevo_text_32sp=0x7f0900e6;
    }
    public static final class color {
        public static final int telbevo_text_color2=0x7f0e0130;
        public static final int telbevo_bg_color=0x7f0e012b;
        public static final int telbevo_white=0x7f0e0132;
        public static final int telbevo_red=0x7f0e012e;
        public static final int telbevo_content_bg=0x7f0e012d;
        public static final int telbevo_transparent=0x7f0e0131;
        public static final int telbevo_black=0x7f0e012c;
        public static final int telbevo_text_color=0x7f0e012f;
    }
    public static final class string {
        public static final int check_laoding=0x7f0800d7;
        public static final int check_fail1=0x7f0800d6;
        public static final int check_fail=0x7f0800d5;
        public static final int voice_tip=0x7f08073b;
        public static final int voice_speek_tips=0x7f080739;
        public static final int voice_low=0x7f08072e;
        public static final int voice_no_enough_audio=0x7f08072f;
        public static final int voice_noise=0x7f080730;
        public static final int voice_truncated=0x7f08073e;
        public static final int voice_store=0x7f08073a;
        public static final int voice_title=0x7f08073c;
        public static final int voice_again=0x7f080729;
        public static final int voice_regist_fail=0x7f080736;
        public static final int voice_speak=0x7f080737;
        public static final int voice_last=0x7f08072d;
        public static final int check_ok=0x7f0800d8;
        public static final int voice_regist=0x7f080735;
        public static final int face_dialog_placeholder=0x7f08078e;
        public static final int voice_speeching=0x7f080738;
        public static final int voice_uploading=0x7f08073f;
        public static final int do_fail=0x7f08018b;
        public static final int voice_general=0x7f08072b;
        public static final int context_error=0x7f080147;
        public static final int getpassword=0x7f080215;
        public static final int voice_train_title=0x7f08073d;
        public static final int voice_isexit=0x7f08072c;
        public static final int handle_loading=0x7f08023b;
    }
    public static final class id {
        public static final int tv_title=0x7f0f04aa;
    }
    public static final class style {
        public static final int Telbevo_Dialog=0x7f0a00f7;
    }
    public static final class raw {
        public static final int telbevo_beep=0x7f070006;
    }
}
