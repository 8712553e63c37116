package kr.co.dravivan;

/* Automatically generated file. DO NOT MODIFY */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;
    public static int purple_200 = 2131034313;
    public static int purple_500 = 2131034314;
    public static int purple_700 = 2131034315;
    public static int sd_core_background = 2131034319;
    public static int teal_200 = 2131034330;
    public static int teal_700 = 2131034331;
    public static int white = 2131034336;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 2131165269;
    public static int dialog_background = 2131165304;
  }

  public static final class id {
    private id() {}

    public static int confirmTextView = 2131230844;
    public static int noButton = 2131231020;
    public static int swipe = 2131231121;
    public static int web = 2131231185;
    public static int yesButton = 2131231195;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
    public static int dialog_confirm = 2131427373;
    public static int intro = 2131427374;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int sd_core = 2131492864;
    public static int sd_core_foreground = 2131492865;
    public static int sd_core_round = 2131492866;
  }

  public static final class string {
    private string() {}

    public static int alert = 2131689499;
    public static int app_finish = 2131689500;
    public static int app_finish_alert = 2131689501;
    public static int app_name = 2131689502;
    public static int cancel = 2131689506;
    public static int default_web_client_id = 2131689530;
    public static int gcm_defaultSenderId = 2131689536;
    public static int google_api_key = 2131689537;
    public static int google_app_id = 2131689538;
    public static int google_crash_reporting_api_key = 2131689539;
    public static int google_storage_bucket = 2131689540;
    public static int project_id = 2131689604;
  }

  public static final class style {
    private style() {}

    public static int CustomAlertDialog = 2131755239;
    public static int NegativeButtonStyle = 2131755251;
    public static int PositiveButtonStyle = 2131755266;
    public static int Theme_Dravivan = 2131755477;
    public static int Theme_Dravivan_Main = 2131755478;
  }
}
