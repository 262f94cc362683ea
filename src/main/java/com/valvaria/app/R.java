package com.valvaria.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131230892;
    public static int ic_launcher_foreground = 2131230893;
    public static int splash = 2131230977;
  }
  public static final class color {
    private color() {}
    public static int colorPrimaryDark = 2131099698;
    public static int colorPrimary = 2131099697;
    public static int colorAccent = 2131099696;
    public static int ic_launcher_background = 2131099758;
    public static int splashBackground = 2131100600;
  }
  public static final class string {
    private string() {}
    public static int title_activity_main = 2131755220;
    public static int shortcut_tasks_long = 2131755214;
    public static int package_name = 2131755202;
    public static int shortcut_tasks_short = 2131755215;
    public static int custom_url_scheme = 2131755074;
    public static int shortcut_naya_lead_short = 2131755213;
    public static int capacitor_background_geolocation_notification_channel_name = 2131755050;
    public static int shortcut_naya_lead_long = 2131755212;
    public static int app_name = 2131755036;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 2131492895;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher_round = 2131623940;
    public static int ic_launcher_foreground = 2131623939;
    public static int ic_launcher_background = 2131623938;
    public static int ic_launcher = 2131623937;
  }
  public static final class xml {
    private xml() {}
    public static int shortcuts = 2131951623;
    public static int config = 2131951616;
    public static int file_paths = 2131951617;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131820555;
    public static int AppTheme_NoActionBarLaunch = 2131820558;
    public static int AppTheme_NoActionBar = 2131820557;
  }
}
