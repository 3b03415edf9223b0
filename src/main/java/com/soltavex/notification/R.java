package com.soltavex.notification;

public final class R {
    public static final class color {
        public static final int tinkerisland=0x7f0c0064;
    }

    public static final class drawable {
        public static final int ic_driftwood_icon=0x7f020092;
        public static final int ic_tinkerisland_notification=0x7f020093;
    }

    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }

    public static final class raw {
        public static final int ping=0x7f060001;
    }

    public static final class string {
        public static final int action_settings=0x7f070049;
        public static final int app_name=0x7f07004a;
        public static final int hello_world=0x7f070052;
    }

}
