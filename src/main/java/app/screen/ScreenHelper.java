/*
 * Keeps the screen size, density and orientation, read from the window manager and display metrics
 * set up in init. Orientation lookups map the display rotation to an Orientation and, when init
 * found that rotation and metrics disagree, shift the result by 90 degrees so the kind matches the
 * actual screen shape. Size changes only through updateMetrics, and publishOrientation pushes the
 * current display orientation to the subject's subscribers.
 */
package app.screen;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

import app.di2.Injector;
import io.reactivex.subjects.PublishSubject;
import app.media.Size2;

import javax.inject.Inject;

public class ScreenHelper {
  private final PublishSubject<Orientation> orientationSubject = PublishSubject.create();
  private float density;
  private int height;
  private boolean rotated = false;
  private int width;
  private WindowManager windowManager;

  public ScreenHelper() {
    Injector.inject(this);
  }

  private Orientation currentOrientation() {
    // Requires init to have run first, because windowManager is unset before then.
    int rotation = windowManager.getDefaultDisplay().getRotation();

    switch (rotation) {
      case Surface.ROTATION_0:
        return Orientation.PORTRAIT;
      case Surface.ROTATION_90:
        return Orientation.LANDSCAPE;
      case Surface.ROTATION_180:
        return Orientation.PORTRAIT_REVERSE;
      case Surface.ROTATION_270:
        return Orientation.LANDSCAPE_REVERSE;
      default:
        return Orientation.LANDSCAPE;
    }
  }

  /**
   * Shifts the angle back by 90 degrees: LANDSCAPE (90) gives PORTRAIT (0), and PORTRAIT (0) gives
   * LANDSCAPE_REVERSE (270).
   */
  private Orientation getFlippedOrientation() {
    Orientation orientation = currentOrientation();

    switch (orientation) {
      case LANDSCAPE:
        return Orientation.PORTRAIT;
      case LANDSCAPE_REVERSE:
        return Orientation.PORTRAIT_REVERSE;
      case PORTRAIT_REVERSE:
        return Orientation.LANDSCAPE;
      default:
        return Orientation.LANDSCAPE_REVERSE;
    }
  }

  public Orientation getOrientation() {
    // Drops the reverse variants, so callers see only LANDSCAPE or PORTRAIT.
    return getDisplayOrientation().isLandscape() ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
  }

  public PointF getCenterPoint() {
    Orientation orientation = getOrientation();

    switch (orientation) {
      case LANDSCAPE:
        // Uses the size stored by the last updateMetrics: a 1920x1080 landscape screen gives
        // (1536, 540), which is 80% across and halfway down.
        return new PointF(width * 0.8f, height / 2.0f);
      default:
        return new PointF(width / 2.0f, height * 0.8f);
    }
  }

  public float scale(float value) {
    // Converts dp to pixels; with a density of 2.0, scale(16) returns 32.
    return value * density;
  }

  public float getDensity() {
    return density;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public Orientation getDisplayOrientation() {
    return rotated ? getFlippedOrientation() : currentOrientation();
  }

  public Size2 getSize() {
    return new Size2(width, height);
  }

  @Inject
  void init(Context context) {
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    // The rotation reports portrait while the screen is wider than tall: the natural orientation is landscape.
    rotated = currentOrientation().isPortrait() && metrics.heightPixels < metrics.widthPixels;
    // Pixels per dp: applyDimension of 1 dip equals the metrics density.
    density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics);
    updateMetrics(metrics);
  }

  public boolean isPortrait() {
    return getOrientation().isPortrait();
  }

  public void publishOrientation() {
    Orientation orientation = getDisplayOrientation();
    orientationSubject.onNext(orientation);
  }

  public void updateMetrics(DisplayMetrics metrics) {
    height = metrics.heightPixels;
    width = metrics.widthPixels;
  }
}
