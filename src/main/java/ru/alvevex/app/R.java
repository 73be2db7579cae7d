package ru.alvevex.app;

/**
 * Simple R helper for drawables and strings.
 */
public final class R {
    private R() {}
    public static final class drawable {
        public static int icon2 = 2131165380;
        public static int icon3 = 2131165381;
        public static int icon5 = 2131165382;
        public static int icon6 = 2131165383;

        public static int icon8 = 2131165384;

        public static int icon9 = 2131165385;
        public static int icon10 = 2131165379;
        public static int push = 2131165408;
        public static int icon = 2131165378;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }
}
