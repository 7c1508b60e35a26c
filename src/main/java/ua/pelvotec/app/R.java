package ua.pelvotec.app;

/** Resource ID constants. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int web     = 0x7f0900c2;
        public static int splash  = 0x7f090098;
        public static int bioLock = 0x7f090043;
        public static int bioBtn  = 0x7f090042;
        public static int bioText = 0x7f090044;
        public static int splashText = 0x7f090099;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notify = 0x7f080076;
        public static int ic_launcher_foreground = 0x7f080075;
        public static int ic_launcher_background = 0x7f080074;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name            = 0x7f0e001c;
        public static int starting            = 0x7f0e0047;
        public static int start_failed        = 0x7f0e0046;
        public static int no_app              = 0x7f0e0042;
        public static int sync_channel        = 0x7f0e0049;
        public static int notify_channel      = 0x7f0e0043;
        public static int notify_channel_hint = 0x7f0e0044;
    }

    public static final class style {
        private style() {}
        public static int Theme_Pelvotec = 0x7f0f010a;
    }

    /** XML resources (xml/). */
    public static final class xml {
        private xml() {}
        public static int file_paths         = 0x7f110000;
        public static int network_security   = 0x7f110001;
    }
}
