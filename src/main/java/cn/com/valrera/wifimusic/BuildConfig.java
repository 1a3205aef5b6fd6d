package cn.com.valrera.wifimusic;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
