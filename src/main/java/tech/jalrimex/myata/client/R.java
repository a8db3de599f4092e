package tech.jalrimex.myata.client;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 2131820575;
    public static int expo_runtime_version = 2131820660;
    public static int expo_splash_screen_resize_mode = 2131820661;
    public static int gcm_defaultSenderId = 2131820676;
    public static int google_api_key = 2131820680;
    public static int google_app_id = 2131820681;
    public static int google_crash_reporting_api_key = 2131820682;
    public static int project_id = 2131820881;
    public static int react_native_dev_server_ip = 2131820885;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
  }
  public static final class raw {
    private raw() {}
    public static int keep = 2131755009;
    public static int node_modules_expogooglefonts_golostext_400regular_golostext_400regular = 2131755010;
    public static int node_modules_expogooglefonts_golostext_500medium_golostext_500medium = 2131755011;
    public static int node_modules_expogooglefonts_golostext_600semibold_golostext_600semibold = 2131755012;
    public static int node_modules_expogooglefonts_golostext_700bold_golostext_700bold = 2131755013;
    public static int node_modules_expogooglefonts_golostext_800extrabold_golostext_800extrabold = 2131755014;
    public static int node_modules_expogooglefonts_golostext_900black_golostext_900black = 2131755015;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131755016;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131886093;
    public static int Theme_App_SplashScreen = 2131886697;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131361864;
  }
  public static final class color {
    private color() {}
    public static int colorPrimary = 2131099702;
    public static int iconBackground = 2131099762;
    public static int notification_icon_color = 2131100590;
    public static int splashscreen_background = 2131100605;
  }
  public static final class drawable {
    private drawable() {}
    public static int assets_addtogooglewalletru = 2131230839;
    public static int assets_splash = 2131230840;
    public static int ic_launcher_background = 2131230894;
    public static int node_modules_exporouter_assets_arrow_down = 2131230967;
    public static int node_modules_exporouter_assets_arrow_right = 2131230968;
    public static int node_modules_exporouter_assets_checkmark = 2131230969;
    public static int node_modules_exporouter_assets_error = 2131230970;
    public static int node_modules_exporouter_assets_file = 2131230971;
    public static int node_modules_exporouter_assets_forward = 2131230972;
    public static int node_modules_exporouter_assets_pkg = 2131230973;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230974;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230975;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230976;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230977;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230978;
    public static int node_modules_exporouter_assets_sitemap = 2131230979;
    public static int node_modules_exporouter_assets_unmatched = 2131230980;
    public static int notification_icon = 2131230988;
    public static int rn_edit_text_material = 2131230999;
    public static int splashscreen_logo = 2131231001;
  }
}
