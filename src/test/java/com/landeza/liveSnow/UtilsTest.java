/*
 * Tests Utils on PNGs written to a temporary folder and on rows inserted into Robolectric's media
 * store, covering image loading with downscaling, path lookup, and title and size lookup for
 * content and file uris, with null or 0 for uris that match nothing. One test swaps in the Media
 * provider to check that each query's cursor is closed, and another counts open descriptors to
 * check that image files are closed.
 */
package com.landeza.liveSnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Utils against Robolectric's own media store, which starts empty. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  /**
   * A new folder for each test, deleted afterwards.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * A blank ARGB image; the name carries its size, and newFile throws if the name is already taken
   * in this test's folder.
   */
  private File png(int width, int height) throws IOException {
    File file = folder.newFile(width + "x" + height + ".png");
    try (OutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /**
   * Inserts an audio row and returns its content uri as a string.
   */
  private String sound(String displayName, String title, long size) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
    values.put(MediaStore.Audio.Media.TITLE, title);
    values.put(MediaStore.Audio.Media.SIZE, size);
    return context.getContentResolver()
        .insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values).toString();
  }

  /** A media store that answers "1" in every column and keeps the cursor it gave. */
  public static class Media extends ContentProvider {
    /**
     * Static, so it holds only the cursor of the latest query, which the test reads after each
     * Utils call.
     */
    static MatrixCursor last;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // The columns are exactly those requested; a null projection would throw
      // NullPointerException on projection.length.
      last = new MatrixCursor(projection);
      last.addRow(Collections.nCopies(projection.length, "1"));
      return last;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  /** How many of this process's open files are the given one (Linux). */
  private static int opened(File file) throws IOException {
    int count = 0;
    // Each entry links to one of this process's open descriptors; the canonical path resolves the
    // link to the file behind it.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      if (fd.getCanonicalPath().equals(file.getCanonicalPath())) count++;
    }
    return count;
  }

  @Test
  public void anImageIsHalvedWhileBothHalvesStayAtOrAboveMaxDim() throws IOException {
    // With maxDim 200, 1000 by 600 halves once to 500 by 300; halving again would give 150, below
    // 200, so it stops. 100 by 80 is never halved, as 50 and 40 are already under 200.
    File file = png(1000, 600);
    Bitmap large = Utils.imageUriToBitmap(context, Uri.fromFile(file).toString(), 200);
    // No descriptor may still point at the file once the bitmap is returned.
    assertEquals(0, opened(file));
    assertEquals(500, large.getWidth());
    assertEquals(300, large.getHeight());
    Bitmap small = Utils.imageUriToBitmap(context, Uri.fromFile(png(100, 80)).toString(), 200);
    assertEquals(100, small.getWidth());
    assertEquals(80, small.getHeight());

    // A file that does not exist and an http uri both give null rather than throwing.
    assertNull(Utils.imageFilePathToBitmap(context, folder.getRoot() + "/none.png", 200));
    assertNull(Utils.imageUriToBitmap(context, "http://example.com/snow.png", 200));
  }

  @Test
  public void aUriGivesItsFilePath() {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, "snow.png");
    Uri image = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    // the media store names the file in its Pictures folder after the display name
    String path = Utils.uriToFilePath(context, image.toString());
    // A pattern rather than an exact path, as the store may add a suffix to the file name.
    assertTrue(path, path.matches("/.*/Pictures/snow.*\\.png"));

    // A file uri gives its own path.
    assertEquals("/sdcard/Pictures/snow.png", Utils.uriToFilePath(context, "file:///sdcard/Pictures/snow.png"));
    assertNull(Utils.uriToFilePath(context, "http://example.com/snow.png"));
  }

  @Test
  public void aSoundGivesItsTitle() {
    sound("ring.ogg", "Ring", 1234);
    String bell = sound("bell.ogg", "Bell", 5678);

    assertEquals("Bell", Utils.uriTitle(context, bell));
    // The only row for ring.ogg is the one inserted above, so that row answers the file uri;
    // none.ogg matches no row and gives null.
    assertEquals("Ring", Utils.uriTitle(context, "file:///sdcard/Ringtones/ring.ogg"));
    assertNull(Utils.uriTitle(context, "file:///sdcard/Ringtones/none.ogg"));
  }

  @Test
  public void aSoundGivesItsSize() {
    sound("ring.ogg", "Ring", 1234);
    String bell = sound("bell.ogg", "Bell", 5678);

    assertEquals(5678, Utils.uriFileSize(context, bell));
    assertEquals(1234, Utils.uriFileSize(context, "file:///sdcard/Ringtones/ring.ogg"));
    // A uri matching no row gives size 0.
    assertEquals(0, Utils.uriFileSize(context, "file:///sdcard/Ringtones/none.ogg"));
  }

  @Test
  public void everyQueryClosesItsCursor() {
    // Registers Media under the authority "media", so for this test every query answers one row of
    // "1" and leaves its cursor in Media.last.
    Robolectric.setupContentProvider(Media.class, "media");
    for (String uri : new String[] {"content://media/external/audio/media/1", "file:///sdcard/ring.ogg"}) {
      Utils.uriTitle(context, uri);
      // Checked after every call, for both the content uri and the file uri.
      assertTrue(uri, Media.last.isClosed());
      Utils.uriFileSize(context, uri);
      assertTrue(uri, Media.last.isClosed());
    }
    Utils.uriToFilePath(context, "content://media/external/images/media/1");
    assertTrue(Media.last.isClosed());
  }
}
