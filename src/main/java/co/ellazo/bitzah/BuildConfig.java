package co.ellazo.bitzah;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
