package com.rennelin.eminview.mobile.rmsa;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
