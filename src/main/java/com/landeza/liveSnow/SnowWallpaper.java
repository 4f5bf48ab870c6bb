/*
 * A live wallpaper service that hands each host a SnowEngine, which runs a frame loop on a Handler
 * while visible. Each frame, the engine adds a flake once the configured interval has passed,
 * moves every flake, and paints a translucent background into an offscreen bitmap. It then copies
 * that bitmap to the surface and draws the flakes over it. Shared preferences feed in the
 * background colour, the image toggle and the flake interval, and a listener applies changes as
 * they happen. Surface size and launcher offsets decide which background bitmap is chosen, how it
 * is scaled and where it is placed.
 */
package com.landeza.liveSnow;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class SnowWallpaper extends WallpaperService {
	  /** Colors **/
    // Back
    public static final int BG_COLOR = 0x0037;
    // Front
    public static final int FG_COLOR = 0xC8C800;
    public static final int WAVE_COLOR = 0x7700AA;

    /**  Preferences  */
    public static final String SHARED_PREFS_NAME = "snowsettings"; 
    
    /** Delay **/
    // Delay in milliseconds to update the live wallpaper (20ms)
    // Draw at most 50 frames per second
    private static final int FRAME_INTERVAL = 20;
    
    /** 0-255 --> 0 = transparent, 255 = full background color **/
    private static final int DEFAULT_ALPHA = 70;

    /**
     * One handler serves every engine; the frame Runnable is posted to it and removed from it to
     * start and stop the loop.
     */
    private final Handler mHandler = new Handler();

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public Engine onCreateEngine() {
    return new SnowEngine(this);
  }

  class SnowEngine extends Engine
	implements OnSharedPreferenceChangeListener {
	  
	private static final String TAG = "com.landeza.snowWallpaper";
	
    /**
     * Live flakes. updatePhysics marks a flake for removal by nulling its bitmap, and doNextFrame
     * drops the marked ones before drawing.
     */
    private ArrayList<GraphicObject> _graphics = new ArrayList<GraphicObject>();
    private final Paint mPaint = new Paint();
    private Canvas mCanvas= null;
    /**
     * Offscreen buffer sized to the surface; mCanvas draws into it. It is rebuilt on every surface
     * change.
     */
    private Bitmap mBitmap = null;
    private boolean mVisible = true;
    private int mHeight = 0;
    private int mWidth = 0;
    /**
     * Raw launcher offsets are kept so loadBgBitmap can recompute the pixel offsets after the
     * bitmap is replaced.
     */
    private float mXOff = 0f;
    private float mYOff = 0;
    private int mXOffPix = 0;
    private int mYOffPix = 0;

    private WallpaperService mContext = null;

    private SharedPreferences mPrefs = null;
    
    // X position of the last flake added
    private int lastPoint = -65;
    
    /**
     * Zero means no flake has been added yet, so addSnow adds the first one at once.
     */
    long lastTime = 0;
    long curTime = 0;
    /**
     * Minimum milliseconds between two new flakes, read from the "snowSpeed" preference.
     */
    long snowSpeed = 1000;
    
    SnowEngine(WallpaperService ws) {
    	
    	super();
      
      mPaint.setColor(0xFFFFFFFF);
      mPaint.setAntiAlias(true);
      mPaint.setStrokeWidth(2);
      mPaint.setStrokeCap(Cap.ROUND);
      mPaint.setStyle(Paint.Style.STROKE);

      mContext = ws;
      mPrefs = SnowWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
      mPrefs.registerOnSharedPreferenceChangeListener(this);
      // Initialize the rest of our preferences.
      onSharedPreferenceChanged(mPrefs, null);
      
      Log.v(TAG,"started");
      
    }
    
    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      
      setTouchEventsEnabled(true);
    }
    
    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
    return super.onCommand(action, x, y, z, extras, resultRequested);
    }

   public void onDestroy() {
      super.onDestroy();
      // Drop the pending frame and stop listening, so nothing runs on a destroyed engine.
      mHandler.removeCallbacks(mDoNextFrame);
      mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
      // Becoming visible starts the loop right away; hiding drops the pending frame so nothing is
      // drawn off screen.
      mVisible = visible;
      if (visible) {
        doNextFrame();
      } else {
        mHandler.removeCallbacks(mDoNextFrame);
      }
    }
    
    /**
     * all surface change stuff is handled here
     */
    public void onSurfaceChanged(SurfaceHolder holder, int format,
										  			int width, int height) {

      super.onSurfaceChanged(holder, format, width, height);
      mWidth = width;
  	  mHeight = height;
  	  // The buffer must exist before the first frame, because doNextFrame paints into mCanvas
  	  // without a null check.
  	  mCanvas = createCanvasBuffer(format, width, height);
  	  loadBgBitmap();

    }

    /**
     * this method is only called once at the creation of this surface
     */
    public void onSurfaceCreated(SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
    }

    /**
     * is called when it needs to hide and close everything
     */
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);
      mVisible = false;
      // Remove pending frame updates.
      mHandler.removeCallbacks(mDoNextFrame);
    }
    
    @Override
    public void onOffsetsChanged(float xOffset, float yOffset,
    		float xStep, float yStep, 
    		int xPixels, int yPixels) {
    	mXOff = xOffset;
    	mYOff = yOffset;
    	if (mBgBitmap != null) {
    		// With offsets from 0 to 1, the bitmap slides across its overflow. Example: a 480 px
    		// screen, a 960 px bitmap and xOffset 0.5 give mXOffPix = 0.5 * (480 - 960) = -240.
    		mXOffPix = (int) (mXOff * (mWidth - mBgBitmap.getWidth()));
    		mYOffPix = (int) (mYOff * (mHeight - mBgBitmap.getHeight()));
    	}
    	doNextFrame();
    }
    
    /**
     * all touch stuff is handled here
     */
    public void onTouchEvent(MotionEvent event) {
      super.onTouchEvent(event);

    }
    
    /**
     * move every flake by its speed and mark the ones that left the screen
     */
    public void updatePhysics() {
    	// A direction of 1 adds the speed on that axis, and any other value subtracts it.
    	for (GraphicObject graphic : _graphics) {
    		GraphicObject.Coordinates coord = graphic.getCoordinates();
    		GraphicObject.Speed speed = graphic.getSpeed();
    		if (speed.getXDirection() == 1) {
    			coord.setX(coord.getX() + speed.getX());
    		} else {
    			coord.setX(coord.getX() - speed.getX());
    		}
    		if (speed.getYDirection() == 1) {
    			coord.setY(coord.getY() + speed.getY());
    		} else {
    			coord.setY(coord.getY() - speed.getY());
    		}
    		
    		// Remove out of the screen sprites/graphics
    		if (coord.getY() >= 0 && coord.getY() + graphic.getGraphic().getHeight() > mHeight) {
    			// Nulling the bitmap only marks the flake, so this loop can keep iterating. The
    			// flake is removed later in doNextFrame, before anything draws it. Example: with
    			// mHeight 800 and a 20 px flake, y = 781 gives 801 > 800, so the flake is marked.
    			graphic.setGraphic(null);
    		}
    	}
    }
    
    /**
     * used to create the canvas buffer on which all drawing will happen
     */
    Canvas createCanvasBuffer(int fmt, int w, int h) {

      // Create the file buffer
      mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

      // Create a new place to draw
      return new Canvas(mBitmap);

    }
    
    /**
     * adds a new flake at a random position once snowSpeed ms have passed
     */
    private void addSnow() {
    	
    	boolean go = false;
    	
			SharedPreferences snowSpdPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			String spd = snowSpdPrefs.getString("snowSpeed", "1000");
				
    	// The interval test needs strictly more than snowSpeed ms. At 20 ms frames and a 1000 ms
    	// interval, a flake appears about every 1020 ms.
    	if (lastTime == 0) {
    		go = true;
    		lastTime = SystemClock.elapsedRealtime();
    	} else {
    		curTime = SystemClock.elapsedRealtime();
    		if ((curTime - lastTime) > snowSpeed) {
    			go = true;
    			lastTime = curTime;
    		}
    	}
    	
    	if (go) {
    		Random r = new Random();
    		// mWidth must be above 50, or nextInt gets a non-positive bound and throws. The flake
    		// is centred on a random x in [0, mWidth - 50).
    		lastPoint = r.nextInt(mWidth - 50);

    		int rFLoc = r.nextInt(3);
    		GraphicObject graphic;
    		switch (rFLoc) {
    		case 0:
    			graphic = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.floc0));
    			break;
    		case 1:
    			graphic = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.floc1));
    			break;
    		case 2:
    			graphic = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.floc2));
    			break;
    		default:
    			graphic = new GraphicObject(BitmapFactory.decodeResource(getResources(), R.drawable.floc0));
    			break;
    		}
    		// Centring the bitmap puts its middle at lastPoint horizontally and at y = 50
    		// vertically.
    		graphic.getCoordinates().setX(lastPoint - (graphic.getGraphic().getWidth() / 2));
    		graphic.getCoordinates().setY(50 - (graphic.getGraphic().getHeight() / 2));
    		_graphics.add(graphic);
    	}
    }
    
    void doNextFrame() {
      // Finish the canvas, etc.
      SurfaceHolder holder = getSurfaceHolder();

      // Order matters: a new flake is moved once before its first draw, and flakes marked by
      // updatePhysics are removed before the surface loop dereferences their bitmaps.
      addSnow();
      
      updatePhysics();

      Canvas c = null;
      
      	mBgImageString= "oijh";
        // Reload the background image, if it has changed.
        if (mUseBgImage && mBgImageString != null && mBgBitmap == null) {
          loadBgBitmap();
        }
      	// Use image as background if set in prefs, else use color.
      	if (mUseBgImage && mBgBitmap != null) {
      		// Painting at alpha 70 over the previous buffer content blends each frame toward the
      		// background, instead of replacing it.
      		mPaint.setAlpha(DEFAULT_ALPHA);
      		mCanvas.drawBitmap(mBgBitmap, mXOffPix, mYOffPix, mPaint);
      		mPaint.setAlpha(255);
      	} else {
      		mCanvas.drawARGB(DEFAULT_ALPHA, 0, 0, mBgColor);
      	}
      
      if ( mCanvas != null )
        {
    	  	// This must run before the surface draw, because drawing a flake whose bitmap was
    	  	// nulled would fail.
    	  	for (Iterator<GraphicObject> it = _graphics.iterator(); it.hasNext();) {
					GraphicObject gTemp = it.next();
					
					if (gTemp.getGraphic() == null) {
						it.remove();
					}
				}
        }
      
      try {
        c = holder.lockCanvas();
        
        if (c != null) {
        	
          // Draw the bitmap
          c.drawBitmap(mBitmap, 0, 0, mPaint);
          // Flakes are drawn straight onto the surface canvas, after the buffer. They never enter
          // mBitmap, so the buffer holds only the background.
          for (GraphicObject graphic : _graphics) {
        	  Bitmap bitmap = graphic.getGraphic();
        	  GraphicObject.Coordinates coords = graphic.getCoordinates();
        	  c.drawBitmap(bitmap, coords.getX() , coords.getY() , null);
          }

        }
        
      } finally {
        // The canvas is posted in finally, so a drawing exception still releases the surface lock.
        if (c != null) holder.unlockCanvasAndPost(c);
      }
      
      // Reschedule the next redraw
      mHandler.removeCallbacks(mDoNextFrame);
      if (mVisible) {
        mHandler.postDelayed(mDoNextFrame, FRAME_INTERVAL);
      }

    }

    private final Runnable mDoNextFrame = new Runnable() {
      public void run() {
        doNextFrame();
      }
    };
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    	// A specific key updates only its own setting. Long.parseLong throws NumberFormatException
    	// if the stored interval is not numeric.
    	if (key != null) {
    		if (key.equals("bgColorPref")) {
    			changeBackgroundPref(sharedPreferences.getInt("bgColorPref", BG_COLOR));
    		} else if (key.equals("useImagePref")) {
    			changeUseImagePref(sharedPreferences.getBoolean("useImagePref", false));
    		}
    		
    		if (key.equals("snowSpeed")) {
    			snowSpeed = Long.parseLong(sharedPreferences.getString("snowSpeed", "1000"));
    		}
    	} else {
    		// A null key comes only from the constructor, where the initial colour and interval
    		// are loaded.
    		changeBackgroundPref(sharedPreferences.getInt("bgColorPref", BG_COLOR));
    		snowSpeed = Long.parseLong(sharedPreferences.getString("snowSpeed", "1000"));
    	}
    	
    }

    private int mBgColor = BG_COLOR;
    private String mBgImageString = null;
    private Bitmap mBgBitmap = null;
    private boolean mUseBgImage = true;
    
    private void changeBackgroundPref(int value) {
    	mBgColor = value;
    }
    
    private void changeBgImagePref(String value) {
    	mBgImageString = value;
    	if (mUseBgImage) loadBgBitmap();
    }
    
    private void loadBgBitmap() {
    	// It returns early until the surface size is known and mBgImageString is set. On the first
    	// onSurfaceChanged mBgImageString is still null, so the first load happens in doNextFrame.
    	if (mBgImageString == null || mWidth <= 0 || mHeight <= 0) return;

    	Bitmap bmp;
    	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg1_1);
    	int orientation = getScreenOrientation();
    	
    	// Landscape always uses bg1_1. Portrait picks a bitmap by surface width: up to 400 px, up
    	// to 600 px, or wider.
    	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
  			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg1_1);
    	} else {
    		if (mWidth <= 400) {
    			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_p400);
    		} else if (mWidth <= 600) {
    			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_p600);
    		} else {
    			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_p800);
    		}
    		
    	}
    	  
    	if (bmp != null) {
    		mBgBitmap = scaleBgBitmap(bmp);
    	}
    	if (mBgBitmap != null) {
    		// Recomputed here because the new bitmap can differ in size from the one the launcher
    		// offsets were last applied to.
    		mXOffPix = (int) (mXOff * (mWidth - mBgBitmap.getWidth()));
    		mYOffPix = (int) (mYOff * (mHeight - mBgBitmap.getHeight()));
    	}
    }
    
    public int getScreenOrientation()
 {
     Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
     int orientation;
     // a square display counts as landscape
     if ((display.getWidth() == display.getHeight())) {
         orientation = Configuration.ORIENTATION_LANDSCAPE;
     } else { 
         if(display.getWidth() < display.getHeight()) {
             orientation = Configuration.ORIENTATION_PORTRAIT;
         }else { 
              orientation = Configuration.ORIENTATION_LANDSCAPE;
         }
     }
     return orientation;
 }
    
    // Scale the image to fill the screen width and height.
    private Bitmap scaleBgBitmap(Bitmap b) {
    	int bw = b.getWidth();
    	int bh = b.getHeight();
    	// The height scale is applied to both sides to keep the aspect ratio, unless the width
    	// then falls short. Example: 400x600 on a 480x800 screen gives s = 1.33 and 533x800;
    	// 300x800 gives 300, which is raised to 480 and stretches the image.
    	double s = (double) mHeight / bh;
    	int newW = (int) (bw * s);
    	if (newW < mWidth) newW = mWidth;
    	return Bitmap.createScaledBitmap(b, newW, mHeight, false);
    }
    
    private void changeUseImagePref(boolean value) {
    	// Without the image the bgColorPref colour is drawn; doNextFrame reloads the image when it is back on
    	mUseBgImage = value;
    	if (!mUseBgImage) mBgBitmap = null;
    }
    
	private void faitTomberLaNeige() {
		// Starts a thread that adds a flake every 750 ms until it is interrupted; an interrupted
		// sleep is caught, so the loop goes on.
		new Thread(new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(750);
					} catch (Exception e) {
					}

					Random r = new Random();
					lastPoint = r.nextInt(mWidth - 50);

					int rFLoc = r.nextInt(3);
					GraphicObject graphic;
					// The lock is the class object of the frame Runnable, so this block is
					// exclusive only with code that synchronizes on that same object.
					synchronized (mDoNextFrame.getClass()) {
						switch (rFLoc) {
						case 0:
							graphic = new GraphicObject(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.floc0));
							break;
						case 1:
							graphic = new GraphicObject(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.floc1));
							break;
						case 2:
							graphic = new GraphicObject(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.floc2));
							break;
						default:
							graphic = new GraphicObject(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.floc0));
							break;
						}
						graphic.getCoordinates().setX(
								lastPoint - (graphic.getGraphic().getWidth() / 2));
						graphic.getCoordinates().setY(
								50 - (graphic.getGraphic().getHeight() / 2));
						_graphics.add(graphic);
					}
				}
			}
		}).start();
	}
  } // SnowEngine

}
