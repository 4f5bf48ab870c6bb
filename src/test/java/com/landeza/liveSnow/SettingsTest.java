/*
 * Follows a user's path: WallpaperInfo is built from the resolved service, the settings activity
 * it names is launched, a speed is picked from the list dialog, and the stored value, the running
 * engine's snowSpeed and a newly attached engine's snowSpeed are all checked.
 */
package com.landeza.liveSnow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The picker opens the settings screen named in @xml/snow, and its speed reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Test
  @SuppressWarnings("unchecked")
  public void theChosenSnowSpeedReachesTheEngine() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Attached before the change, so this engine must take up the new speed while it runs, not
    // only when it starts.
    SnowWallpaper.SnowEngine engine = Start.attach(480, 800);
    WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
        new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
    PreferenceActivity settings = Robolectric.buildActivity(
        (Class<PreferenceActivity>) Class.forName(info.getSettingsActivity())).setup().get();

    ListPreference speed = (ListPreference) settings.findPreference("snowSpeed");
    Resources res = context.getResources();
    assertArrayEquals(res.getStringArray(R.array.listSnowSpeed), speed.getEntries());
    assertArrayEquals(res.getStringArray(R.array.valueSnowSpeed), speed.getEntryValues());

    // Position 0 is taken to be the snowSpeed preference, whose click opens its list dialog.
    settings.getListView().performItemClick(null, 0, 0);
    AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
    // Picks entry 3, so valueSnowSpeed must hold at least four values.
    list.getListView().performItemClick(null, 3, 3);
    list.dismiss(); // what the preference posts to the dialog's window once a speed is chosen
    // Zero time runs only what is already queued on the main looper, such as work posted by the
    // dismiss.
    Start.pass(0);

    String chosen = res.getStringArray(R.array.valueSnowSpeed)[3];
    assertEquals(chosen, context.getSharedPreferences(SnowWallpaper.SHARED_PREFS_NAME, 0)
        .getString("snowSpeed", null));
    // The stored string is parsed as a long, so each value in valueSnowSpeed must be numeric.
    assertEquals(Long.parseLong(chosen), engine.snowSpeed);
    assertEquals(Long.parseLong(chosen), Start.attach(480, 800).snowSpeed);
  }
}
