package screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the screen that the wallpaper system gives an engine. Under Robolectric an engine's
 * surface holder has no surface, so lockCanvas() would give null: this shadow of
 * com.android.internal.view.BaseSurfaceHolder (registered in robolectric.properties) hands out a
 * canvas on a bitmap of the holder's surface frame size and counts the frames posted to it.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {

  @RealObject private SurfaceHolder holder;
  private Bitmap screen;
  private int posted;

  @Implementation
  protected Canvas lockCanvas() {
    Rect frame = holder.getSurfaceFrame();
    if (screen == null || screen.getWidth() != frame.width() || screen.getHeight() != frame.height()) {
      screen = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
    }
    return new Canvas(screen);
  }

  @Implementation
  protected void unlockCanvasAndPost(Canvas canvas) {
    posted++;
  }

  /** The screen as the last posted frame left it. */
  public Bitmap getScreen() {
    return screen;
  }

  public int getPosted() {
    return posted;
  }
}
