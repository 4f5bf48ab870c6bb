package com.landeza.liveSnow;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen that the wallpaper picker opens: the snow speed, in the wallpaper's preferences. */
public class SnowWallpaperSettings extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    getPreferenceManager().setSharedPreferencesName(SnowWallpaper.SHARED_PREFS_NAME);
    addPreferencesFromResource(R.xml.settings);
  }
}
