/*
 * Wraps a single Bitmap and returns it unchanged from getBitmap.
 */
package app.effect;

import android.graphics.Bitmap;

public class ThumbnailHolder {

  private Bitmap bitmap;

  public ThumbnailHolder(Bitmap bitmap, String thumbnailName) {
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
