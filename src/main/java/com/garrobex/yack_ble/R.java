package com.garrobex.yack_ble;

public final class R {
    private R() {}

    public static final class array {
        public static int type_suffix = 0x7f030000;
        public static int type_suffix_value = 0x7f030001;

        private array() {}
    }

    public static final class color {
        public static int Black = 0x7f060000;
        public static int Blue = 0x7f060001;
        public static int Blue1 = 0x7f060002;
        public static int Green = 0x7f060003;
        public static int NavyBlue = 0x7f060004;
        public static int Red = 0x7f060005;
        public static int White = 0x7f060006;
        public static int black = 0x7f060029;
        public static int colorAccent = 0x7f060038;
        public static int colorPrimary = 0x7f060039;
        public static int colorPrimaryDark = 0x7f06003a;
        public static int colorPrimaryLight = 0x7f06003b;
        public static int colorYellow = 0x7f06003c;
        public static int editBackground = 0x7f060072;
        public static int sysDkGray = 0x7f060302;
        public static int sysGray = 0x7f060303;
        public static int toggle_color = 0x7f060304;
        public static int whitegrey = 0x7f060307;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;
        public static int horizontal_page_margin = 0x7f07009e;
        public static int margin_huge = 0x7f07020c;
        public static int margin_large = 0x7f07020d;
        public static int margin_medium = 0x7f07020e;
        public static int margin_small = 0x7f07020f;
        public static int margin_tiny = 0x7f070210;
        public static int vertical_page_margin = 0x7f070316;

        private dimen() {}
    }

    public static final class drawable {
        public static int background_splash = 0x7f080079;
        public static int color_picker_seekbar_b = 0x7f080082;
        public static int color_picker_seekbar_g = 0x7f080083;
        public static int color_picker_seekbar_r = 0x7f080084;
        public static int ic_arrow_back = 0x7f08009f;
        public static int ic_barcode_scanner = 0x7f0800a1;
        public static int ic_edit = 0x7f0800aa;
        public static int ic_edit_28 = 0x7f0800ab;
        public static int ic_hex = 0x7f0800ac;
        public static int ic_hex_28 = 0x7f0800ad;
        public static int ic_launcher = 0x7f0800af;
        public static int ic_menu_connect = 0x7f0800b3;
        public static int ic_menu_disconnect = 0x7f0800b4;
        public static int ic_menu_reconnect = 0x7f0800b5;
        public static int ic_setting = 0x7f0800bb;
        public static int logo_serialio = 0x7f0800bc;
        public static int piano_black = 0x7f080104;
        public static int piano_white = 0x7f080105;
        public static int rn42switcher = 0x7f080106;
        public static int stat_ble = 0x7f080107;
        public static int tile = 0x7f080109;

        private drawable() {}
    }

    public static final class id {
        public static int LL1 = 0x7f090005;
        public static int LL2 = 0x7f090006;
        public static int LLnosupport = 0x7f090007;
        public static int LLtop = 0x7f090008;
        public static int action_about = 0x7f090035;
        public static int action_bluetooth_settings = 0x7f09003d;
        public static int action_color = 0x7f09003e;
        public static int action_command_macro = 0x7f09003f;
        public static int action_connect_via_qr = 0x7f090040;
        public static int action_convert = 0x7f090043;
        public static int action_delete_all = 0x7f090044;
        public static int action_disable_pairing_bb3 = 0x7f090045;
        public static int action_enable_pairing_bb3 = 0x7f090047;
        public static int action_exit = 0x7f090048;
        public static int action_firmwareupgrade = 0x7f090049;
        public static int action_fw_ota = 0x7f09004a;
        public static int action_get_tru_ble_name = 0x7f09004b;
        public static int action_hid_mode = 0x7f09004c;
        public static int action_pairing_mode = 0x7f090053;
        public static int action_read_battery = 0x7f090054;
        public static int action_read_disto = 0x7f090055;
        public static int action_read_settings_rs3 = 0x7f090056;
        public static int action_save_factory = 0x7f090057;
        public static int action_set_m6a_baudrate = 0x7f090058;
        public static int action_settings = 0x7f090059;
        public static int action_setup_rn42_idchamp_rs = 0x7f09005a;
        public static int action_setup_s4 = 0x7f09005b;
        public static int action_sound = 0x7f09005c;
        public static int action_str_hex = 0x7f09005d;
        public static int action_temperature = 0x7f09005e;
        public static int action_tilt = 0x7f090060;
        public static int action_tilt_pm = 0x7f090061;
        public static int bb3_botloader_panel = 0x7f090076;
        public static int bb3_botloader_panel_buttons = 0x7f090077;
        public static int btconnect = 0x7f09007e;
        public static int btnApplay = 0x7f09007f;
        public static int btnDownloadFirmware = 0x7f090080;
        public static int btnFactoryRreset = 0x7f090081;
        public static int btnFlash = 0x7f090082;
        public static int btnLoadList = 0x7f090083;
        public static int btn_clear_log_no = 0x7f090084;
        public static int btn_clear_log_ok = 0x7f090085;
        public static int btn_continue = 0x7f090086;
        public static int btn_sendlog = 0x7f090087;
        public static int buttonClear = 0x7f090088;
        public static int buttonNo = 0x7f090089;
        public static int buttonYes = 0x7f09008b;
        public static int button_bb3_boot_keyboard = 0x7f09008c;
        public static int button_bb3_boot_read_state = 0x7f09008d;
        public static int button_bb3_boot_serial = 0x7f09008e;
        public static int button_clear = 0x7f09008f;
        public static int button_history = 0x7f090090;
        public static int button_select_device = 0x7f090091;
        public static int button_send = 0x7f090092;
        public static int cbActive = 0x7f090096;
        public static int chAlternativeScan = 0x7f09009c;
        public static int chBoxFilter = 0x7f09009d;
        public static int chBox_getbatt = 0x7f09009e;
        public static int checkBoxCR = 0x7f0900a1;
        public static int checkBox_ScanRecord = 0x7f0900a2;
        public static int checkBox_batt_service = 0x7f0900a3;
        public static int checkSendChat = 0x7f0900a4;
        public static int checkSendLogcat = 0x7f0900a5;
        public static int colorPickerSeekBarB = 0x7f0900af;
        public static int colorPickerSeekBarG = 0x7f0900b0;
        public static int colorPickerSeekBarR = 0x7f0900b1;
        public static int colorPickerTextB = 0x7f0900b2;
        public static int colorPickerTextG = 0x7f0900b3;
        public static int colorPickerTextR = 0x7f0900b4;
        public static int colorPickerViewer = 0x7f0900b5;
        public static int colorPickerViewerText = 0x7f0900b6;
        public static int content = 0x7f0900ba;
        public static int device_addr = 0x7f0900d0;
        public static int device_address = 0x7f0900d1;
        public static int device_name = 0x7f0900d2;
        public static int device_rssi = 0x7f0900d3;
        public static int editLogPassword = 0x7f0900e7;
        public static int editTextDescription = 0x7f0900e8;
        public static int editTextTextPersonName = 0x7f0900e9;
        public static int edit_period_batt = 0x7f0900ea;
        public static int edit_row = 0x7f0900ec;
        public static int etHex = 0x7f0900f4;
        public static int etSendData = 0x7f0900f5;
        public static int etString = 0x7f0900f6;
        public static int et_edit_comment = 0x7f0900f7;
        public static int et_maxsize = 0x7f0900f8;
        public static int et_message = 0x7f0900f9;
        public static int et_period_send = 0x7f0900fa;
        public static int gpio_panel = 0x7f090112;
        public static int hex_image = 0x7f090118;
        public static int hex_image1 = 0x7f090119;
        public static int include = 0x7f090126;
        public static int ivColor = 0x7f09012d;
        public static int listDevices = 0x7f090139;
        public static int listLog = 0x7f09013a;
        public static int llLogPassword = 0x7f09013d;
        public static int llRootTesting = 0x7f09013e;
        public static int llgpio3 = 0x7f09013f;
        public static int llgpio4 = 0x7f090140;
        public static int menu_connect = 0x7f09015b;
        public static int menu_disconnect = 0x7f09015c;
        public static int menu_refresh = 0x7f09015d;
        public static int menu_scan = 0x7f09015e;
        public static int menu_start = 0x7f09015f;
        public static int menu_stop = 0x7f090160;
        public static int menu_test1 = 0x7f090161;
        public static int menu_test2 = 0x7f090162;
        public static int menu_test3 = 0x7f090163;
        public static int open_bluetoot_info = 0x7f090196;
        public static int progressBar = 0x7f0901a9;
        public static int progressFlash = 0x7f0901aa;
        public static int progressLoad = 0x7f0901ab;
        public static int rbBLE = 0x7f0901b0;
        public static int rbDisableBB3Pairing = 0x7f0901b1;
        public static int rbEnableBB3Pairing = 0x7f0901b2;
        public static int rbIOS = 0x7f0901b3;
        public static int rbWin = 0x7f0901b4;
        public static int rgHID = 0x7f0901b8;
        public static int rgPairing = 0x7f0901b9;
        public static int sbDelay = 0x7f0901c4;
        public static int scrollView1 = 0x7f0901cb;
        public static int scrollView2 = 0x7f0901cc;
        public static int seekBar = 0x7f0901e6;
        public static int seekBar2 = 0x7f0901e7;
        public static int spinnerFirmware = 0x7f0901f9;
        public static int spinner_baudrate = 0x7f0901fa;
        public static int spinner_sec_min = 0x7f0901fb;
        public static int switch1 = 0x7f090211;
        public static int switch2 = 0x7f090212;
        public static int switchTemp = 0x7f090213;
        public static int textProgressProcess = 0x7f090225;
        public static int textView = 0x7f09022a;
        public static int textView5 = 0x7f09022b;
        public static int textViewEmail = 0x7f09022c;
        public static int text_data = 0x7f09022d;
        public static int textv1 = 0x7f090237;
        public static int textv2 = 0x7f090238;
        public static int textv3 = 0x7f090239;
        public static int textv4 = 0x7f09023a;
        public static int tilt_edit1 = 0x7f09023b;
        public static int tilt_edit2 = 0x7f09023c;
        public static int title_set_nordic_name = 0x7f090240;
        public static int toggleButtonHex = 0x7f090243;
        public static int toggleButtonMode = 0x7f090244;
        public static int toolbar = 0x7f090245;
        public static int tv1 = 0x7f090251;
        public static int tv2 = 0x7f090252;
        public static int tv3 = 0x7f090253;
        public static int tvAddress = 0x7f090254;
        public static int tvAdress = 0x7f090255;
        public static int tvBoard = 0x7f090256;
        public static int tvBoardLabel = 0x7f090257;
        public static int tvBorder = 0x7f090258;
        public static int tvBuilt = 0x7f090259;
        public static int tvBuiltLabel = 0x7f09025a;
        public static int tvConnectDev = 0x7f09025b;
        public static int tvCurBaudCaption = 0x7f09025c;
        public static int tvCurPairingCaption = 0x7f09025d;
        public static int tvGPIO3 = 0x7f09025e;
        public static int tvGPIO4 = 0x7f09025f;
        public static int tvHeaderHex = 0x7f090260;
        public static int tvHeaderStr = 0x7f090261;
        public static int tvHidMode = 0x7f090262;
        public static int tvMessage = 0x7f090263;
        public static int tvModule = 0x7f090264;
        public static int tvModuleLabel = 0x7f090265;
        public static int tvN = 0x7f090266;
        public static int tvName = 0x7f090267;
        public static int tvNewBaudCaption = 0x7f090268;
        public static int tvPiano1 = 0x7f090269;
        public static int tvPiano10 = 0x7f09026a;
        public static int tvPiano11 = 0x7f09026b;
        public static int tvPiano12 = 0x7f09026c;
        public static int tvPiano2 = 0x7f09026d;
        public static int tvPiano3 = 0x7f09026e;
        public static int tvPiano4 = 0x7f09026f;
        public static int tvPiano5 = 0x7f090270;
        public static int tvPiano6 = 0x7f090271;
        public static int tvPiano7 = 0x7f090272;
        public static int tvPiano8 = 0x7f090273;
        public static int tvPiano9 = 0x7f090274;
        public static int tvRestock = 0x7f090275;
        public static int tvSatatus = 0x7f090276;
        public static int tvSelectairingCaption = 0x7f090277;
        public static int tvSwitch = 0x7f090278;
        public static int tvThermistor = 0x7f090279;
        public static int tvTilt = 0x7f09027a;
        public static int tvVer = 0x7f09027b;
        public static int tvVersionLabel = 0x7f09027c;
        public static int tvVersionName = 0x7f09027d;
        public static int tv_DeviceName = 0x7f09027e;
        public static int tv_edit_comment = 0x7f09027f;
        public static int tv_maxsize = 0x7f090280;
        public static int txtLogString = 0x7f090281;
        public static int unpair_all_devices = 0x7f090286;

        private id() {}
    }

    public static final class layout {
        public static int actionbar_indeterminate_progress = 0x7f0c001c;
        public static int activity_about = 0x7f0c001d;
        public static int activity_color = 0x7f0c001e;
        public static int activity_firmware_upgrade = 0x7f0c001f;
        public static int activity_history = 0x7f0c0020;
        public static int activity_main_ble = 0x7f0c0021;
        public static int activity_main_ble_portrait = 0x7f0c0022;
        public static int activity_piano = 0x7f0c0025;
        public static int activity_rn42_sitch = 0x7f0c0026;
        public static int activity_splash = 0x7f0c0027;
        public static int activity_thermistor = 0x7f0c0028;
        public static int activity_tilt = 0x7f0c0029;
        public static int activity_tilt_pm = 0x7f0c002a;
        public static int app_bar_main = 0x7f0c002b;
        public static int device_field = 0x7f0c003c;
        public static int device_list_item = 0x7f0c003d;
        public static int device_scan = 0x7f0c003e;
        public static int dialog_clear_log_file = 0x7f0c003f;
        public static int dialog_edit_comment = 0x7f0c0040;
        public static int dialog_hid_mode = 0x7f0c0041;
        public static int dialog_log = 0x7f0c0042;
        public static int dialog_m6a_baudrate = 0x7f0c0043;
        public static int dialog_pairing_bb3_mode = 0x7f0c0044;
        public static int dialog_pref_testing = 0x7f0c0045;
        public static int dialog_strtohex = 0x7f0c0046;
        public static int forcecloseactivity = 0x7f0c0047;
        public static int listitem_device = 0x7f0c0048;
        public static int listitem_history = 0x7f0c0049;
        public static int log_password = 0x7f0c004a;
        public static int logitem = 0x7f0c004b;
        public static int pref_layout = 0x7f0c008f;
        public static int preference_activity = 0x7f0c0090;
        public static int progress_dialog_with_text = 0x7f0c0091;
        public static int progressbar = 0x7f0c0092;
        public static int scan_start_and_count = 0x7f0c0093;

        private layout() {}
    }

    public static final class menu {
        public static int activity_history = 0x7f0e0000;
        public static int color = 0x7f0e0001;
        public static int device_scan_menu = 0x7f0e0002;
        public static int firmware_upgrade = 0x7f0e0003;
        public static int main_activity_ble = 0x7f0e0004;
        public static int piano = 0x7f0e0007;
        public static int send_cmd_menu = 0x7f0e0008;
        public static int thermistor = 0x7f0e0009;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int hs_test_badgeid = 0x7f110000;

        private raw() {}
    }

    public static final class string {
        public static int action_about = 0x7f12001b;
        public static int action_bluetooth_settings = 0x7f12001c;
        public static int action_color = 0x7f12001d;
        public static int action_command_macro = 0x7f12001e;
        public static int action_convert = 0x7f12001f;
        public static int action_delete_all = 0x7f120020;
        public static int action_disable_pairing_bb3 = 0x7f120021;
        public static int action_enable_pairing_bb3 = 0x7f120022;
        public static int action_exit = 0x7f120023;
        public static int action_firmwareupgrade = 0x7f120024;
        public static int action_fw_ota = 0x7f120025;
        public static int action_get_tru_ble_name = 0x7f120026;
        public static int action_hid_mode = 0x7f120027;
        public static int action_pairing_mode = 0x7f120028;
        public static int action_read_battery = 0x7f120029;
        public static int action_read_disto = 0x7f12002a;
        public static int action_read_settings_rs3 = 0x7f12002b;
        public static int action_rn42_command_mode = 0x7f12002c;
        public static int action_rn42_switch = 0x7f12002d;
        public static int action_save_factory = 0x7f12002e;
        public static int action_set_m6a_baudrate = 0x7f12002f;
        public static int action_settings = 0x7f120030;
        public static int action_setup_rn42_idchamp_rs = 0x7f120031;
        public static int action_setup_s4 = 0x7f120032;
        public static int action_sound = 0x7f120033;
        public static int action_str_hex = 0x7f120034;
        public static int action_temperature = 0x7f120035;
        public static int action_tilt = 0x7f120036;
        public static int action_tilt_pm = 0x7f120037;
        public static int app_name = 0x7f12003a;
        public static int bb3_bootloader_commands = 0x7f12003f;
        public static int ble_not_supported = 0x7f120040;
        public static int bt_hid_ios = 0x7f120049;
        public static int bt_hid_win10 = 0x7f12004a;
        public static int button_scan = 0x7f12004b;
        public static int clear_log_file = 0x7f120056;
        public static int cloud_account = 0x7f120058;
        public static int color_picker_blue = 0x7f120059;
        public static int color_picker_green = 0x7f12005a;
        public static int color_picker_red = 0x7f12005b;
        public static int color_picker_viewer = 0x7f12005c;
        public static int connected = 0x7f12006f;
        public static int delete = 0x7f120072;
        public static int disconnected = 0x7f120076;
        public static int do_yo_want_send_log_to_cih = 0x7f120077;
        public static int error_bluetooth_not_supported = 0x7f120079;
        public static int force_close_title = 0x7f12007e;
        public static int hid_bt_ble = 0x7f120081;
        public static int keyboard = 0x7f120085;
        public static int location_permission_is_needed = 0x7f120090;
        public static int location_permission_not_granted = 0x7f120091;
        public static int logging = 0x7f120092;
        public static int menu_command = 0x7f1200b8;
        public static int menu_connect = 0x7f1200b9;
        public static int menu_disconnect = 0x7f1200ba;
        public static int menu_refresh = 0x7f1200bb;
        public static int menu_scan = 0x7f1200bc;
        public static int menu_start = 0x7f1200bd;
        public static int menu_stop = 0x7f1200be;
        public static int menu_stream = 0x7f1200bf;
        public static int menu_test1 = 0x7f1200c0;
        public static int menu_test2 = 0x7f1200c1;
        public static int no_data = 0x7f120102;
        public static int no_permission_to_discovering_ble_dev = 0x7f120103;
        public static int none_found = 0x7f120104;
        public static int none_paired = 0x7f120105;
        public static int open_bluetoot_info = 0x7f120107;
        public static int open_permission_and_grant_location_permission_to_disc_ble = 0x7f120108;
        public static int pref_header_notifications = 0x7f12010e;
        public static int pref_ringtone_silent = 0x7f12010f;
        public static int pref_title_new_message_notifications = 0x7f120110;
        public static int pref_title_ringtone = 0x7f120111;
        public static int pref_title_vibrate = 0x7f120112;
        public static int read_state = 0x7f120113;
        public static int scanning = 0x7f120114;
        public static int select_device = 0x7f120119;
        public static int send_log_title = 0x7f12011a;
        public static int serial = 0x7f12011b;
        public static int title_action_connect_via_qr = 0x7f120121;
        public static int title_activity_about = 0x7f120122;
        public static int title_activity_activity_history = 0x7f120123;
        public static int title_activity_color = 0x7f120124;
        public static int title_activity_dialog_clear_log_file = 0x7f120125;
        public static int title_activity_firmware_upgrade = 0x7f120126;
        public static int title_activity_notif_controller = 0x7f120127;
        public static int title_activity_piano = 0x7f120128;
        public static int title_activity_rn42_switch = 0x7f120129;
        public static int title_activity_splash = 0x7f12012a;
        public static int title_activity_thermistor = 0x7f12012b;
        public static int title_activity_tilt = 0x7f12012c;
        public static int title_activity_tilt_pm = 0x7f12012d;
        public static int title_delete_log = 0x7f12012e;
        public static int title_inter_character_delay = 0x7f12012f;
        public static int title_max_log_size = 0x7f120130;
        public static int title_other_devices = 0x7f120131;
        public static int title_paired_devices = 0x7f120132;
        public static int title_prefActivity = 0x7f120133;
        public static int title_set_nordic_name = 0x7f120134;
        public static int title_testing = 0x7f120135;
        public static int unknown_characteristic = 0x7f120136;
        public static int unknown_device = 0x7f120137;
        public static int unknown_service = 0x7f120138;
        public static int unpair_all_devices = 0x7f120139;
        public static int wait_device = 0x7f12013a;
        public static int write_permission_is_needed = 0x7f12013b;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f130009;
        public static int AppTheme_AppBarOverlay = 0x7f13000a;
        public static int AppTheme_NoActionBar = 0x7f13000b;
        public static int AppTheme_PopupOverlay = 0x7f13000c;
        public static int AppTheme_SplashScreen = 0x7f13000d;
        public static int Base_Theme_ThemeAppCompat = 0x7f130077;
        public static int ButtonTheme = 0x7f13011f;
        public static int MyAlertDialogStyle = 0x7f130137;
        public static int MyDialogTheme = 0x7f130138;
        public static int MyDialogWithoutTitle = 0x7f130139;
        public static int MyTitleTextStyle = 0x7f13013a;
        public static int Theme_HoloTitle = 0x7f13022e;
        public static int Theme_Transparent = 0x7f130279;
        public static int Toolbar_TitleText = 0x7f1302e9;
        public static int dialog_light = 0x7f130460;

        private style() {}
    }

    public static final class xml {
        public static int pref = 0x7f150000;
        public static int preference_action = 0x7f150001;
        public static int preference_cih = 0x7f150002;
        public static int preference_logging = 0x7f150003;
        public static int preference_notification = 0x7f150004;

        private xml() {}
    }
}
