package com.landeza.liveSnow;

public final class R {
    public static final class array {
        public static final int listSnowSpeed=0x7f040000;
        public static final int valueSnowSpeed=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg1_1=0x7f020000;
        public static final int bg800=0x7f020001;
        public static final int bg_p400=0x7f020002;
        public static final int bg_p600=0x7f020003;
        public static final int bg_p800=0x7f020004;
        public static final int floc0=0x7f020005;
        public static final int floc1=0x7f020006;
        public static final int floc2=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int thumbnail=0x7f020009;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int author=0x7f050005;
        public static final int desc=0x7f050002;
        public static final int prefSnowSpeedSummary=0x7f050007;
        public static final int prefSnowSpeedTitle=0x7f050006;
        public static final int preferences_label=0x7f050003;
        public static final int settings_title=0x7f050004;
        public static final int w_name=0x7f050001;
    }
    public static final class xml {
        public static final int settings=0x7f030000;
        public static final int snow=0x7f030001;
    }
}
