package com.garrobex.blelib;

public final class R {
    private R() {}
    public static final class layout {
        private layout() {}
        public static int activity_notif_controller=2131492900;
        public static int listitem_device=2131492936;
    }
    public static final class menu {
        private menu() {}
        public static int notif_controller=2131623942;
    }
    public static final class id {
        private id() {}
        public static int action_settings=2131296345;
        public static int button_stop_service=2131296403;
        public static int device_address=2131296465;
        public static int device_name=2131296466;
        public static int devices_connected=2131296468;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher=2131230895;
        public static int stat_ble=2131230983;
    }
    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin=2131165265;
        public static int activity_vertical_margin=2131165266;
    }
    public static final class string {
        private string() {}
        public static int action_settings=2131886128;
        public static int address_not_detected=2131886136;
        public static int app_name=2131886138;
        public static int ask_disconnect=2131886141;
        public static int ask_stop_service=2131886142;
        public static int ble_service_started=2131886145;
        public static int ble_service_stopped=2131886146;
        public static int connected_devices=2131886192;
        public static int devices_connected=2131886195;
        public static int disconnect=2131886196;
        public static int disconnect_device=2131886197;
        public static int error_bluetooth_not_supported=2131886201;
        public static int local_service_label=2131886223;
        public static int name_not_detected=2131886336;
        public static int no_connected_devices=2131886337;
        public static int one_connected_device=2131886342;
        public static int stop=2131886367;
        public static int stop_service=2131886368;
        public static int title_activity_notif_controller=2131886375;
    }
}
