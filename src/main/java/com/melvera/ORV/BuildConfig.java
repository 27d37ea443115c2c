package com.melvera.ORV;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
