package com.jallatia.bramkasms;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
