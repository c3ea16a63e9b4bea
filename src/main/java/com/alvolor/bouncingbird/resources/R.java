package com.alvolor.bouncingbird.resources;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static final int ll_fcm_push_services_enabled = 0x7f030003;
        public static final int ll_places_background_service_enabled = 0x7f030004;
        public static final int ll_places_enabled = 0x7f030005;
        public static final int ll_push_tracking_activity_enabled = 0x7f030006;
        public static final int ll_referral_receiver_enabled = 0x7f030007;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_icon = 0x7f0600b1;
    }

    public static final class integer {
        private integer() {}

        public static final int ll_default_places_channel_priority = 0x7f080005;
        public static final int ll_default_push_channel_priority = 0x7f080006;
        public static final int ll_session_timeout_seconds = 0x7f080007;
    }

    public static final class string {
        private string() {}

        public static final int ll_app_key = 0x7f0b005f;
        public static final int ll_default_places_channel_description = 0x7f0b0060;
        public static final int ll_default_places_channel_id = 0x7f0b0061;
        public static final int ll_default_places_channel_name = 0x7f0b0062;
        public static final int ll_default_push_channel_description = 0x7f0b0063;
        public static final int ll_default_push_channel_id = 0x7f0b0064;
        public static final int ll_default_push_channel_name = 0x7f0b0065;
    }
}
