package com.zenridex.android_pusher;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020076;
    }
    public static final class id {
        public static final int channel_name=0x7f050125;
        public static final int event_data=0x7f05012b;
        public static final int event_name=0x7f050128;
        public static final int linearLayout1=0x7f05011d;
        public static final int linearLayout2=0x7f050120;
        public static final int linearLayout3=0x7f050123;
        public static final int linearLayout4=0x7f050126;
        public static final int linearLayout6=0x7f050129;
        public static final int linearLayout7=0x7f05012c;
        public static final int scrollView1=0x7f05011c;
        public static final int send_button=0x7f05012d;
        public static final int textView1=0x7f05011e;
        public static final int textView2=0x7f050121;
        public static final int textView3=0x7f050124;
        public static final int textView4=0x7f050127;
        public static final int textView5=0x7f05012a;
        public static final int toggleButton1=0x7f05011f;
        public static final int toggleButton2=0x7f050122;
    }
    public static final class layout {
        public static final int main=0x7f03003c;
    }
    public static final class string {
        public static final int app_name=0x7f070034;
    }
}
