package net.cydefen.petplanner;

public final class R {
    public static final class style {
        public static final int PetTheme = 0x7f030000;
    }

    public static final class drawable {
        public static final int pet = 0x7f010000;
        public static final int pet_launcher_bg = 0x7f010001;
        public static final int pet_launcher_fg = 0x7f010002;
    }

    public static final class mipmap {
        public static final int pet_launcher = 0x7f020001;
    }
}
