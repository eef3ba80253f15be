package com.elvibex.tor;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int tor_purple = 2131100452;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_tor_notready = 2131230990;

    public static int ic_tor_ready = 2131230991;
  }

  public static final class string {
    private string() {
    }

    public static int tor_channel_desc = 2131951991;

    public static int tor_channel_name = 2131951992;
  }
}
