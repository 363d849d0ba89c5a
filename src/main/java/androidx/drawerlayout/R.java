package androidx.drawerlayout;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int drawerLayoutStyle = 0x7f030162;
        public static final int elevation = 0x7f03016a;
    }

    public static final class dimen {
        private dimen() {}

        public static final int def_drawer_elevation = 0x7f060061;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] DrawerLayout = { 0x7f03016a };
        public static final int DrawerLayout_elevation = 0x00000000;
    }
}
