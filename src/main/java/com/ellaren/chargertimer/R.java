package com.ellaren.chargertimer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int connection_manager_512=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int button1=0x7f070006;
        public static final int button2=0x7f070007;
        public static final int button3=0x7f070008;
        public static final int buttonAbout=0x7f07000c;
        public static final int buttonPrefs=0x7f07000b;
        public static final int chronometer1=0x7f070005;
        public static final int progressBar1=0x7f070003;
        public static final int textStopWatch=0x7f070009;
        public static final int textView1=0x7f070000;
        public static final int textView2=0x7f070001;
        public static final int textView3=0x7f070002;
        public static final int textView4=0x7f070004;
        public static final int textView5=0x7f07000a;
    }
    public static final class layout {
        public static final int debug=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class raw {
        public static final int chime=0x7f050000;
    }
    public static final class string {
        public static final int abort_interupted_message=0x7f06000f;
        public static final int abort_interupted_title=0x7f06000e;
        public static final int abort_unplugged_message=0x7f06000d;
        public static final int abort_unplugged_title=0x7f06000c;
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
        public static final int test_complete_message=0x7f060002;
        public static final int test_complete_title=0x7f060006;
        public static final int test_good_to_go_message=0x7f060004;
        public static final int test_good_to_go_title=0x7f060003;
        public static final int test_not_ready_message=0x7f060005;
        public static final int test_not_ready_title=0x7f060007;
        public static final int test_recording=0x7f060008;
        public static final int test_waiting=0x7f060009;
        public static final int title_main=0x7f06000a;
        public static final int title_subtitle=0x7f06000b;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
