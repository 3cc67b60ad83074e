/*
 * Scales a fixed set of bars, laid out in a 280-unit-wide space, to the width passed to setScale.
 * Each Bar getter multiplies its stored value by the chart's current scale divided by 280, so
 * results follow later setScale calls and are zero until it is called.
 */
package app.link;

public class BarChart {
  private final static int LOGO_WIDTH = 280;

  private float scale;

  public void setScale(float scale) {
    this.scale = scale;
  }

  public float getScaleFactor() {
    // A width of 560 gives a factor of 2.0, doubling every bar coordinate.
    return scale / LOGO_WIDTH;
  }

  private final Bar[] bars = new Bar[] {
    new Bar(10, 40, 56),
    new Bar(38, 96, 42),
    new Bar(62, 20, 42),
    new Bar(68, 67, 34),
    new Bar(94, 98, 27),
    new Bar(105, 34, 68),
    new Bar(125, 108, 20),
    new Bar(161, 16, 27),
    new Bar(163, 84, 56),
    new Bar(177, 39, 42),
    new Bar(217, 70, 34),
    new Bar(224, 45, 20),
    new Bar(248, 41, 42)
  };

  public Bar[] getBars() {
    return bars;
  }

  public float getRatio() {
    return 2.2580645f;
  }

  public class Bar {
    private final int offsetX;
    private final int offsetY;
    private final int height;

    public Bar(int x, int y, int height) {
      // Subtracting 10 and 16 puts the first bar's left edge at x 0.
      this.offsetX = x - 10;
      this.offsetY = y - 16;
      this.height = height;
    }

    public float getX() {
      return offsetX * getScaleFactor();
    }

    public float getY() {
      return offsetY * getScaleFactor();
    }

    public float getHeight() {
      return height * getScaleFactor();
    }

    public float getExtent() {
      return getHeight();
    }

    public float getHalfHeight() {
      return getHeight() / 2.0f;
    }
  }
}
