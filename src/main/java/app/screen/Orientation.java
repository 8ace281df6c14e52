/*
 * Four screen orientations with fixed angles, tests of their kind, and the angle from one
 * orientation to another.
 */
package app.screen;

public enum Orientation {
  LANDSCAPE, PORTRAIT, PORTRAIT_REVERSE, LANDSCAPE_REVERSE;

  public static int angleBetween(Orientation from, Orientation until) {
    int a1 = from.getAngle();
    int a2 = until.getAngle();

    // The result stays in 0..359: LANDSCAPE_REVERSE (270) to LANDSCAPE (90) gives 360 - 180 = 180,
    // and PORTRAIT to LANDSCAPE gives 90.
    return a2 >= a1 ? a2 - a1 : 360 - (a1 - a2);
  }

  public static boolean differsInKind(Orientation first, Orientation second) {
    // Every constant is either portrait or landscape, so this is true exactly when one of each is
    // given.
    return !(first.isPortrait() && second.isPortrait() || first.isLandscape() && second.isLandscape());
  }

  public int getAngle() {
    switch (this) {
      case PORTRAIT:
        return 0;
      case LANDSCAPE:
        return 90;
      case PORTRAIT_REVERSE:
        return 180;
      case LANDSCAPE_REVERSE:
        return 270;
      default:
        return 0;
    }
  }

  public boolean isLandscape() {
    return this == LANDSCAPE || this == LANDSCAPE_REVERSE;
  }

  public boolean isPortrait() {
    return this == PORTRAIT || this == PORTRAIT_REVERSE;
  }

  public boolean isReverse() {
    return this == LANDSCAPE_REVERSE || this == PORTRAIT_REVERSE;
  }
}
