package com.drasavio.RSSReader;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }

    public static final class drawable {
        public static final int ic_launcher=0x7f020083;
    }

    public static final class id {
        public static final int action_settings=0x7f0900a9;
        public static final int container=0x7f09009e;
        public static final int rss_feed=0x7f09009f;
    }

    public static final class layout {
        public static final int rssreader=0x7f030028;
        public static final int rssreader_fragment=0x7f030029;
    }

    public static final class menu {
        public static final int rss_menu=0x7f0b0000;
    }

    public static final class string {
        public static final int action_settings=0x7f060035;
        public static final int rss_reader_name=0x7f060034;
        public static final int rss_reader_title=0x7f060036;
    }
}
