/*
 * Checks the snow engine by what it draws: each test attaches a fresh engine with Start.attach at
 * a chosen surface size, advances the main looper with Start.pass, then reads the shadow surface
 * holder's last posted bitmap and its frame count. Pixel checks go through near, so blending does
 * not fail exact comparisons. Flakes are counted by reading the engine's private _graphics list
 * through reflection. The timings asserted are looper time, not wall-clock time, so they hold
 * however slowly the test machine runs.
 */
package com.landeza.liveSnow;

import static com.landeza.liveSnow.Start.attach;
import static com.landeza.liveSnow.Start.pass;
import static com.landeza.liveSnow.Start.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine on the screen stand-in, joined as Start joins it. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

  /**
   * Decodes the drawable from the application's own resources, giving the reference pixel each
   * screen check compares with.
   */
  static Bitmap drawable(int id) {
    return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id);
  }

  /** Each channel within a few units: repeated blending at alpha 70 stops just short. */
  static boolean near(int expected, int actual) {
    return Math.abs(Color.red(expected) - Color.red(actual)) < 6
        && Math.abs(Color.green(expected) - Color.green(actual)) < 6
        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 6;
  }

  /** The top right pixel, which no flake reaches, shows the background's field. */
  static int corner(SnowWallpaper.SnowEngine engine) {
    Bitmap screen = screen(engine).getScreen();
    return screen.getPixel(screen.getWidth() - 1, 0);
  }

  /**
   * Scans rows from the bottom up and returns the first row holding an exactly white pixel, or -1
   * if there is none; blended pixels at a flake's edge do not count.
   */
  static int lowestWhiteRow(Bitmap screen) {
    for (int y = screen.getHeight() - 1; y >= 0; y--) {
      for (int x = 0; x < screen.getWidth(); x++) {
        if (screen.getPixel(x, y) == Color.WHITE) return y;
      }
    }
    return -1;
  }

  /**
   * The cast from Field.get is unchecked; renaming the engine's _graphics field breaks these tests
   * only at run time, with NoSuchFieldException.
   */
  @SuppressWarnings("unchecked")
  static List<GraphicObject> flakes(SnowWallpaper.SnowEngine engine) throws Exception {
    Field graphics = SnowWallpaper.SnowEngine.class.getDeclaredField("_graphics");
    graphics.setAccessible(true);
    return (List<GraphicObject>) graphics.get(engine);
  }

  @Test
  public void snowFallsOverTheBackground() {
    // A 480-wide portrait surface, which the table in theBackgroundSuitsTheScreen pairs with
    // bg_p600.
    SnowWallpaper.SnowEngine engine = attach(480, 800);
    pass(3000);
    assertTrue(near(drawable(R.drawable.bg_p600).getPixel(0, 0), corner(engine)));
    int lowest = lowestWhiteRow(screen(engine).getScreen());
    // Greater than zero also rules out the -1 that means no white pixel at all.
    assertTrue("no flake on the screen", lowest > 0);

    // Another 500 ms must push the lowest white row further down, showing the flakes fall rather
    // than merely appear.
    pass(500);
    assertTrue(lowestWhiteRow(screen(engine).getScreen()) > lowest);
  }

  @Test
  public void aNewFlakeComesOnceMoreThanSnowSpeedHasPassed() throws Exception {
    SnowWallpaper.SnowEngine engine = attach(480, 800);
    // At 1000 ms there is exactly one flake and by 1020 ms a second, so the default spawn interval
    // must end inside that 20 ms window.
    pass(1000);
    assertEquals(1, flakes(engine).size());
    pass(20);
    assertEquals(2, flakes(engine).size());
  }

  @Test
  public void aFlakeGoesOnceItsBottomPassesTheSurfaceBottom() throws Exception {
    // A surface only 100 pixels high, so the first flake leaves it quickly; at 1000 ms the second
    // flake is not yet due (see the previous test), so a count of 0 shows the first one was
    // removed.
    SnowWallpaper.SnowEngine engine = attach(480, 100);
    pass(400);
    assertEquals(1, flakes(engine).size());
    pass(600);
    assertEquals(0, flakes(engine).size());
  }

  @Test
  public void theBackgroundSuitsTheScreen() {
    // Each pair is a surface width and the drawable expected on an 800-high portrait surface; 600
    // and 601 pin the width at which the choice switches.
    int[][] portrait = {{400, R.drawable.bg_p400}, {600, R.drawable.bg_p600}, {601, R.drawable.bg_p800}};
    for (int[] widthAndImage : portrait) {
      SnowWallpaper.SnowEngine engine = attach(widthAndImage[0], 800);
      pass(1000);
      assertTrue(near(drawable(widthAndImage[1]).getPixel(0, 0), corner(engine)));
    }
    // Adds the landscape resource qualifier, so the 480 by 800 surface now expects bg1_1 instead
    // of bg_p600.
    RuntimeEnvironment.setQualifiers("+land");
    SnowWallpaper.SnowEngine engine = attach(480, 800);
    pass(1000);
    assertTrue(near(drawable(R.drawable.bg1_1).getPixel(0, 0), corner(engine)));
  }

  @Test
  public void framesStopWhenHiddenOrDestroyed() {
    // One fresh engine per way of stopping.
    List<Consumer<SnowWallpaper.SnowEngine>> stops = List.of(
        engine -> engine.onVisibilityChanged(false),
        engine -> engine.onSurfaceDestroyed(engine.getSurfaceHolder()),
        engine -> engine.onDestroy());
    for (Consumer<SnowWallpaper.SnowEngine> stop : stops) {
      SnowWallpaper.SnowEngine engine = attach(480, 800);
      pass(100);
      stop.accept(engine);
      // The frame count right after the stop must not change over the next 500 ms, so no frame may
      // be posted once any of the three calls returns.
      int posted = screen(engine).getPosted();
      pass(500);
      assertEquals(posted, screen(engine).getPosted());
    }
  }

  /** The background moves by offset x (surface width - image width). */
  @Test
  public void theBackgroundScrollsWithTheOffset() {
    SnowWallpaper.SnowEngine engine = attach(480, 800);
    pass(1000);
    int before = shapeLeftEdge(screen(engine).getScreen());
    // xOffset 0.5 with xOffsetStep 0.25; the y values and pixel offsets are zero.
    engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
    pass(1000);

    Bitmap image = drawable(R.drawable.bg_p600);
    // The image is scaled to the 800-pixel height, keeping its aspect ratio; an image of 1200 by
    // 1000, say, would come to 960 wide, and the expected shift 0.5 × (480 − 960) = −240 moves the
    // shape left.
    int imageWidth = image.getWidth() * 800 / image.getHeight();
    assertEquals((int) (0.5f * (480 - imageWidth)), shapeLeftEdge(screen(engine).getScreen()) - before);
  }

  /** With useImagePref off the bgColorPref colour is drawn; on again, the image. */
  @Test
  public void theColourShowsWhileTheImageIsOff() {
    SnowWallpaper.SnowEngine engine = attach(480, 800);
    SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(SnowWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    // commit writes synchronously, so both values are stored before the next frames are drawn.
    prefs.edit().putInt("bgColorPref", 0xAA).putBoolean("useImagePref", false).commit();
    pass(1000);
    assertTrue(near(Color.rgb(0, 0, 0xAA), corner(engine)));

    prefs.edit().putBoolean("useImagePref", true).commit();
    pass(1000);
    assertTrue(near(drawable(R.drawable.bg_p600).getPixel(0, 0), corner(engine)));
  }

  /** The first pixel of the middle row that shows the shape drawn on bg_p600. */
  static int shapeLeftEdge(Bitmap screen) {
    // The colour at the image's centre is taken as the shape's colour; the result is the first
    // matching x on the screen's middle row, or -1.
    Bitmap image = drawable(R.drawable.bg_p600);
    int shape = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    for (int x = 0; x < screen.getWidth(); x++) {
      if (near(shape, screen.getPixel(x, screen.getHeight() / 2))) return x;
    }
    return -1;
  }
}
