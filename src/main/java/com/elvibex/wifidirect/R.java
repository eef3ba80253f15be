package com.elvibex.wifidirect;

public final class R {
  private R() {
  }
}
