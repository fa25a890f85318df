package com.renvivex.yujuu;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
