package com.prisafen.frpc;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int box_stroke_black = 0x7f050022;
    public static int btn_config_bg = 0x7f050029;
    public static int btn_start_bg = 0x7f05002a;
    public static int btn_stop_bg = 0x7f05002b;
    public static int card_bg = 0x7f050030;
    public static int divider = 0x7f05005f;
    public static int hint_black = 0x7f050066;
    public static int list_item_arrow = 0x7f050067;
    public static int list_item_text = 0x7f050068;
    public static int purple_200 = 0x7f0502fe;
    public static int purple_500 = 0x7f0502ff;
    public static int purple_700 = 0x7f050300;
    public static int status_connecting = 0x7f050307;
    public static int status_error = 0x7f050308;
    public static int status_not_ready = 0x7f050309;
    public static int status_ready = 0x7f05030a;
    public static int status_running = 0x7f05030b;
    public static int status_stopped = 0x7f05030c;
    public static int switch_thumb_tint = 0x7f050313;
    public static int switch_track_decoration_tint = 0x7f050314;
    public static int switch_track_tint = 0x7f050315;
    public static int teal_200 = 0x7f050316;
    public static int teal_700 = 0x7f050317;
    public static int white = 0x7f05031a;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_floating_ball = 0x7f070079;
    public static int bg_token_input = 0x7f07007a;
    public static int circle_green = 0x7f070083;
    public static int cursor_black = 0x7f070084;
    public static int cursor_gray = 0x7f070085;
    public static int ic_frpc_logo_core = 0x7f070094;
    public static int ic_launcher_background = 0x7f070096;
    public static int ic_launcher_foreground = 0x7f070097;
  }

  public static final class id {
    private id() {}

    public static int btnBatterySetting = 0x7f080062;
    public static int btnClearIcon = 0x7f080063;
    public static int btnCopy = 0x7f080064;
    public static int btnNotificationSetting = 0x7f080065;
    public static int btnRefresh = 0x7f080066;
    public static int btnRomSetting = 0x7f080067;
    public static int btnSetToken = 0x7f080068;
    public static int cardConfig = 0x7f08006d;
    public static int cardKeepScreenOn = 0x7f08006e;
    public static int cardStartStop = 0x7f08006f;
    public static int cardTokenInfo = 0x7f080070;
    public static int editToken = 0x7f0800b6;
    public static int floatingIcon = 0x7f0800cf;
    public static int floatingRoot = 0x7f0800d0;
    public static int layoutAbout = 0x7f0800f6;
    public static int layoutBuyService = 0x7f0800f7;
    public static int layoutContact = 0x7f0800f8;
    public static int layoutSettings = 0x7f0800f9;
    public static int layoutStatus = 0x7f0800fa;
    public static int layoutTitleBar = 0x7f0800fb;
    public static int layoutTokenEmpty = 0x7f0800fc;
    public static int layoutTutorial = 0x7f0800fd;
    public static int switchFloatingWindow = 0x7f0801c1;
    public static int toolbar = 0x7f0801e5;
    public static int tvAdbStatus = 0x7f0801f1;
    public static int tvAgreementPrivacyContent = 0x7f0801f2;
    public static int tvAgreementPrivacyTitle = 0x7f0801f3;
    public static int tvAgreementTermsContent = 0x7f0801f4;
    public static int tvAgreementTermsTitle = 0x7f0801f5;
    public static int tvBatteryStatus = 0x7f0801f6;
    public static int tvConfigSub = 0x7f0801f7;
    public static int tvFloatingHint = 0x7f0801f8;
    public static int tvInfoBandwidth = 0x7f0801f9;
    public static int tvInfoExpire = 0x7f0801fa;
    public static int tvInfoTraffic = 0x7f0801fb;
    public static int tvNotificationStatus = 0x7f0801fc;
    public static int tvStartMain = 0x7f0801fd;
    public static int tvStartSub = 0x7f0801fe;
    public static int tvStatusIndicator = 0x7f0801ff;
    public static int tvTitle = 0x7f080200;
    public static int tvTokenDesc = 0x7f080201;
    public static int tvTokenValue = 0x7f080202;
  }

  public static final class layout {
    private layout() {}

    public static int activity_config = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int activity_settings = 0x7f0b001e;
    public static int dialog_agreement = 0x7f0b002f;
    public static int dialog_token_input = 0x7f0b0030;
    public static int floating_window = 0x7f0b0031;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
    public static int btn_config = 0x7f0f0024;
    public static int btn_sub_running = 0x7f0f0025;
    public static int btn_sub_stopped = 0x7f0f0026;
    public static int btn_token_load = 0x7f0f0027;
    public static int btn_token_stop = 0x7f0f0028;
    public static int config_btn_clear = 0x7f0f0034;
    public static int config_btn_copy = 0x7f0f0035;
    public static int config_clear_confirm = 0x7f0f0036;
    public static int config_copied = 0x7f0f0037;
    public static int config_empty_error = 0x7f0f0038;
    public static int config_set_token = 0x7f0f0039;
    public static int config_status_expired = 0x7f0f003a;
    public static int config_status_inactive = 0x7f0f003b;
    public static int config_status_invalid = 0x7f0f003c;
    public static int config_status_no_android = 0x7f0f003d;
    public static int config_status_ready = 0x7f0f003e;
    public static int config_title = 0x7f0f003f;
    public static int config_token_cleared = 0x7f0f0040;
    public static int config_token_empty = 0x7f0f0041;
    public static int config_token_hint = 0x7f0f0042;
    public static int config_token_not_ready = 0x7f0f0043;
    public static int config_token_ready = 0x7f0f0044;
    public static int config_token_required = 0x7f0f0045;
    public static int hint_token_input = 0x7f0f004c;
    public static int home_token_invalid = 0x7f0f004d;
    public static int keepalive_battery_action = 0x7f0f0050;
    public static int keepalive_battery_desc = 0x7f0f0051;
    public static int keepalive_battery_label = 0x7f0f0052;
    public static int keepalive_battery_off = 0x7f0f0053;
    public static int keepalive_battery_on = 0x7f0f0054;
    public static int keepalive_floating_desc = 0x7f0f0055;
    public static int keepalive_floating_label = 0x7f0f0056;
    public static int keepalive_floating_need_permission = 0x7f0f0057;
    public static int keepalive_guide_title = 0x7f0f0058;
    public static int keepalive_later = 0x7f0f0059;
    public static int keepalive_ok = 0x7f0f005a;
    public static int keepalive_opt_battery = 0x7f0f005b;
    public static int keepalive_opt_rom = 0x7f0f005c;
    public static int keepalive_rom_action = 0x7f0f005d;
    public static int keepalive_rom_desc = 0x7f0f005e;
    public static int keepalive_rom_label = 0x7f0f005f;
    public static int keepalive_title = 0x7f0f0060;
    public static int list_about = 0x7f0f0061;
    public static int list_buy_service = 0x7f0f0062;
    public static int list_contact = 0x7f0f0063;
    public static int list_settings = 0x7f0f0064;
    public static int list_watch_tutorial = 0x7f0f0065;
    public static int notification_channel_desc = 0x7f0f00ca;
    public static int notification_channel_name = 0x7f0f00cb;
    public static int notification_network_reconnect = 0x7f0f00cc;
    public static int notification_reconnecting = 0x7f0f00cd;
    public static int notification_running = 0x7f0f00ce;
    public static int notification_running_desc = 0x7f0f00cf;
    public static int notification_stop = 0x7f0f00d0;
    public static int notification_watchdog_reconnect = 0x7f0f00d1;
    public static int record_invalid_expired = 0x7f0f00d7;
    public static int record_invalid_inactive = 0x7f0f00d8;
    public static int record_invalid_missing = 0x7f0f00d9;
    public static int record_invalid_not_android = 0x7f0f00da;
    public static int record_invalid_stopped = 0x7f0f00db;
    public static int record_invalid_title = 0x7f0f00dc;
    public static int service_expired_hint = 0x7f0f00e1;
    public static int status_connecting = 0x7f0f00e5;
    public static int status_error = 0x7f0f00e6;
    public static int status_running = 0x7f0f00e7;
    public static int status_stopped = 0x7f0f00e8;
    public static int toast_config_invalid = 0x7f0f00e9;
    public static int toast_stopped = 0x7f0f00ea;
    public static int token_expire_time = 0x7f0f00eb;
    public static int token_load_failed = 0x7f0f00ec;
    public static int token_load_success = 0x7f0f00ed;
    public static int token_loading = 0x7f0f00ee;
    public static int token_no_active = 0x7f0f00ef;
    public static int token_record_info = 0x7f0f00f0;
    public static int token_started_ok = 0x7f0f00f1;
    public static int token_traffic = 0x7f0f00f2;
    public static int update_check = 0x7f0f00f3;
    public static int update_check_failed = 0x7f0f00f4;
    public static int update_later = 0x7f0f00f5;
    public static int update_latest = 0x7f0f00f6;
    public static int update_msg = 0x7f0f00f7;
    public static int update_no_notes = 0x7f0f00f8;
    public static int update_now = 0x7f0f00f9;
    public static int update_title = 0x7f0f00fa;
  }

  public static final class style {
    private style() {}

    public static int CustomAlertDialogShape = 0x7f100122;
    public static int CustomAlertDialogTheme = 0x7f100123;
    public static int RectButton = 0x7f100146;
    public static int RoundedCorner8dp = 0x7f100147;
    public static int Theme_FrpcAndroid = 0x7f10022b;
    public static int TokenCursorTheme = 0x7f1002e8;
    public static int TokenInputLayoutStyle = 0x7f1002e9;
  }
}
