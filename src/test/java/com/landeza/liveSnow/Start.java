package com.landeza.liveSnow;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import screen.ShadowBaseSurfaceHolder;

/**
 * Starts the wallpaper as the wallpaper system does and saves its screen to target/snow.png:
 * mvn -B test -Dtest=Start [-Dwidth=480] [-Dheight=800] [-Dseconds=3]
 * Surefire's default run leaves it out, as its name does not end in Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** The wallpaper system's part: an engine from the service, on a surface, made visible. */
  static SnowWallpaper.SnowEngine attach(int width, int height) {
    SnowWallpaper service = Robolectric.setupService(SnowWallpaper.class);
    SnowWallpaper.SnowEngine engine = (SnowWallpaper.SnowEngine) service.onCreateEngine();
    SurfaceHolder holder = engine.getSurfaceHolder();
    engine.onCreate(holder);
    ((BaseSurfaceHolder) holder).setSurfaceFrameSize(width, height);
    engine.onSurfaceCreated(holder);
    engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    engine.onVisibilityChanged(true);
    return engine;
  }

  static ShadowBaseSurfaceHolder screen(WallpaperService.Engine engine) {
    return Shadow.extract(engine.getSurfaceHolder());
  }

  static void pass(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void run() throws IOException {
    SnowWallpaper.SnowEngine engine =
        attach(Integer.getInteger("width", 480), Integer.getInteger("height", 800));
    pass(1000L * Integer.getInteger("seconds", 3));
    engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);

    File png = new File("target/snow.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      screen(engine).getScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(png.getAbsolutePath() + " after " + screen(engine).getPosted() + " frames");
    engine.onVisibilityChanged(false);
    engine.onDestroy();
  }
}
