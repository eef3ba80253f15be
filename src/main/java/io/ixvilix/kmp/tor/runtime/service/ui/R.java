package io.ixvilix.kmp.tor.runtime.service.ui;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static int kmp_tor_ui_color_ready = 2130969239;
  }

  public static final class dimen {
    private dimen() {
    }

    public static int kmp_tor_ui_action_container_margin_end = 2131165378;

    public static int kmp_tor_ui_action_container_margin_start = 2131165379;

    public static int kmp_tor_ui_action_list_divider_padding = 2131165380;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_kmp_tor_ui_action_newnym = 2131230973;

    public static int ic_kmp_tor_ui_action_next = 2131230974;

    public static int ic_kmp_tor_ui_action_previous = 2131230975;

    public static int ic_kmp_tor_ui_action_restart = 2131230976;

    public static int ic_kmp_tor_ui_action_stop = 2131230977;
  }

  public static final class id {
    private id() {
    }

    public static int kmp_tor_ui_action = 2131362102;

    public static int kmp_tor_ui_action_image = 2131362103;

    public static int kmp_tor_ui_actions_load_instance = 2131362104;

    public static int kmp_tor_ui_actions_load_selector = 2131362105;

    public static int kmp_tor_ui_actions_selector_text = 2131362106;

    public static int kmp_tor_ui_container_actions = 2131362107;

    public static int kmp_tor_ui_container_actions_selector = 2131362108;

    public static int kmp_tor_ui_content_info_progress = 2131362109;

    public static int kmp_tor_ui_content_info_text = 2131362110;

    public static int kmp_tor_ui_content_title_state = 2131362111;

    public static int kmp_tor_ui_content_title_text = 2131362112;

    public static int kmp_tor_ui_header_app_name = 2131362113;

    public static int kmp_tor_ui_header_duration = 2131362114;

    public static int kmp_tor_ui_header_icon = 2131362115;
  }

  public static final class layout {
    private layout() {
    }

    public static int kmp_tor_ui = 2131558464;

    public static int kmp_tor_ui_action_disabled = 2131558465;

    public static int kmp_tor_ui_action_enabled = 2131558466;

    public static int kmp_tor_ui_actions = 2131558467;

    public static int kmp_tor_ui_content = 2131558468;

    public static int kmp_tor_ui_header = 2131558469;
  }

  public static final class string {
    private string() {
    }

    public static int kmp_tor_action_restart = 2131951828;

    public static int kmp_tor_action_start = 2131951829;

    public static int kmp_tor_action_stop = 2131951830;

    public static int kmp_tor_bootstrapped = 2131951831;

    public static int kmp_tor_bootstrapped_formated = 2131951832;

    public static int kmp_tor_newnym_no_network = 2131951833;

    public static int kmp_tor_newnym_rate_limited = 2131951834;

    public static int kmp_tor_newnym_success = 2131951835;

    public static int kmp_tor_notification_action_newnym = 2131951836;

    public static int kmp_tor_notification_action_restart = 2131951837;

    public static int kmp_tor_notification_action_stop = 2131951838;

    public static int kmp_tor_tor_state_off = 2131951839;

    public static int kmp_tor_tor_state_on = 2131951840;

    public static int kmp_tor_tor_state_starting = 2131951841;

    public static int kmp_tor_tor_state_stopping = 2131951842;

    public static int kmp_tor_ui_action_permission_description = 2131951843;

    public static int kmp_tor_waiting_on_network = 2131951844;
  }

  public static final class style {
    private style() {
    }

    public static int TextAppearance_KmpTorUI = 2132017674;

    public static int TextAppearance_KmpTorUI_Info = 2132017675;

    public static int TextAppearance_KmpTorUI_Text = 2132017676;

    public static int TextAppearance_KmpTorUI_Time = 2132017677;

    public static int TextAppearance_KmpTorUI_Title = 2132017678;

    public static int Widget_KmpTorUI_ProgressBar = 2132018061;
  }
}
