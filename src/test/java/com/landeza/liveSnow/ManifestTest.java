/*
 * Resolves services for WallpaperService.SERVICE_INTERFACE as a wallpaper picker would, and
 * requires exactly one match: SnowWallpaper, guarded by BIND_WALLPAPER, whose wallpaper metadata
 * points to R.xml.snow.
 */
package com.landeza.liveSnow;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

  /** The host finds the wallpaper service through the packaged manifest. */
  @Test
  public void wallpaperIsOffered() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // Without GET_META_DATA, serviceInfo.metaData would be null and the last check would throw.
    List<ResolveInfo> found = pm.queryIntentServices(
        new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

    assertEquals(1, found.size());
    ServiceInfo service = found.get(0).serviceInfo;
    assertEquals(SnowWallpaper.class.getName(), service.name);
    assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);
    assertEquals(R.xml.snow, service.metaData.getInt(WallpaperService.SERVICE_META_DATA));
  }
}
