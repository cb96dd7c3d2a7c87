package com.zenretor.app;

/**
 * Automatically generated resource identifiers.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int yetu_dark_bg = 2130837523;

    public static int yetu_dark_border = 2130837524;

    public static int yetu_dark_border_strong = 2130837525;

    public static int yetu_dark_card = 2130837526;

    public static int yetu_dark_card_elevated = 2130837527;

    public static int yetu_dark_secondary = 2130837528;

    public static int yetu_light_accent = 2130837529;

    public static int yetu_light_bg = 2130837530;

    public static int yetu_light_border = 2130837531;

    public static int yetu_light_border_strong = 2130837532;

    public static int yetu_light_card = 2130837533;

    public static int yetu_light_secondary = 2130837534;

    public static int yetu_orange_alpha12 = 2130837535;

    public static int yetu_orange_alpha30 = 2130837536;

    public static int yetu_orange_hover = 2130837537;

    public static int yetu_orange_light = 2130837538;

    public static int yetu_orange_primary = 2130837539;

    public static int yetu_status_danger = 2130837540;

    public static int yetu_status_info = 2130837541;

    public static int yetu_status_success = 2130837542;

    public static int yetu_status_warning = 2130837543;

    public static int yetu_text_dark_primary = 2130837544;

    public static int yetu_text_dark_secondary = 2130837545;

    public static int yetu_text_primary = 2130837546;

    public static int yetu_text_secondary = 2130837547;

    public static int yetu_text_subtle = 2130837548;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_yetu_logo = 2130968604;

    public static int logotipo = 2130968605;

    public static int mascote = 2130968606;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;

    public static int gcm_defaultSenderId = 2131361825;

    public static int google_api_key = 2131361826;

    public static int google_app_id = 2131361827;

    public static int google_crash_reporting_api_key = 2131361828;

    public static int google_storage_bucket = 2131361829;

    public static int project_id = 2131361891;

    public static int slogan = 2131361895;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZenreTor = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131558400;

    public static int network_security_config = 2131558402;
  }
}
