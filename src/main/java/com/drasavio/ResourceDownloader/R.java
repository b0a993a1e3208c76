package com.drasavio.ResourceDownloader;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020083;
        public static final int notify_panel_notification_icon_bg=0x7f020088;
    }

    public static final class id {
        public static final int appIcon=0x7f0900a1;
        public static final int description=0x7f0900a7;
        public static final int linearLayout=0x7f09009b;
        public static final int notificationLayout=0x7f0900a0;
        public static final int progress_bar=0x7f0900a6;
        public static final int progress_bar_frame=0x7f0900a5;
        public static final int progress_text=0x7f0900a2;
        public static final int progressbar=0x7f09009c;
        public static final int textoutput=0x7f09009d;
        public static final int time_remaining=0x7f0900a4;
        public static final int title=0x7f0900a3;
    }

    public static final class layout {
        public static final int resource_downloader_main=0x7f030027;
        public static final int status_bar_ongoing_event_progress_bar=0x7f03002a;
    }

    public static final class string {
        public static final int kilobytes_per_second=0x7f060030;
        public static final int notification_download_complete=0x7f06001c;
        public static final int notification_download_failed=0x7f06001d;
        public static final int resource_downloader_name=0x7f060033;
        public static final int state_completed=0x7f060023;
        public static final int state_connecting=0x7f060021;
        public static final int state_downloading=0x7f060022;
        public static final int state_failed=0x7f06002f;
        public static final int state_failed_cancelled=0x7f06002e;
        public static final int state_failed_fetching_url=0x7f06002c;
        public static final int state_failed_sdcard_full=0x7f06002d;
        public static final int state_failed_unlicensed=0x7f06002b;
        public static final int state_fetching_url=0x7f060020;
        public static final int state_idle=0x7f06001f;
        public static final int state_paused_by_request=0x7f060026;
        public static final int state_paused_network_setup_failure=0x7f060025;
        public static final int state_paused_network_unavailable=0x7f060024;
        public static final int state_paused_roaming=0x7f060029;
        public static final int state_paused_sdcard_unavailable=0x7f06002a;
        public static final int state_paused_wifi_disabled=0x7f060028;
        public static final int state_paused_wifi_unavailable=0x7f060027;
        public static final int state_unknown=0x7f06001e;
        public static final int time_remaining=0x7f060031;
        public static final int time_remaining_notification=0x7f060032;
    }

    public static final class style {
        public static final int ButtonBackground=0x7f070005;
        public static final int NotificationText=0x7f070002;
        public static final int NotificationTextSecondary=0x7f070006;
        public static final int NotificationTextShadow=0x7f070003;
        public static final int NotificationTitle=0x7f070004;
    }
}
