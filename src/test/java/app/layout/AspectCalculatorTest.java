package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import app.media.Size2;
import app.screen.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectCalculatorTest {

    @Test
    public void theFourBoxesShareTheShortSideAfterTheSlider() {
        Size2 portrait = AspectCalculator.computeBoxSize(Orientation.PORTRAIT, new Size2(320, 470), 8);
        assertEquals(new Size2(70, 124), portrait);
        assertEquals(new Size2(124, 70), AspectCalculator.computeBoxSize(Orientation.LANDSCAPE, new Size2(470, 320), 8));

        RectF pane = new RectF(0, 300, 320, 470);
        RectF first = AspectCalculator.computeBoxBounds(Orientation.PORTRAIT, 0, pane, portrait, 8, 24);
        RectF last = AspectCalculator.computeBoxBounds(Orientation.PORTRAIT, 3, pane, portrait, 8, 24);
        assertEquals(new RectF(8, 324, 78, 448), first);
        assertEquals("the last box ends a spacing before the edge", 312f, last.right, 0f);

        RectF side = AspectCalculator.computeBoxBounds(Orientation.LANDSCAPE, 1, new RectF(300, 0, 470, 320),
                new Size2(124, 70), 8, 24);
        assertEquals(new RectF(324, 86, 448, 156), side);
    }

    @Test
    public void framesFitWholeAndCentred() {
        RectF fit = AspectCalculator.computeFit(Orientation.PORTRAIT, Size2.AspectRatio.R16TO9,
                new Size2(1280, 720), new RectF(0, 0, 320, 470));
        assertEquals(new RectF(0, 145, 320, 325), fit);

        RectF pip = AspectCalculator.getDefaultRect(new Size2(640, 940), Orientation.PORTRAIT, 2f);
        assertEquals(420f, pip.height(), 0.01f);
        assertEquals(236.25f, pip.width(), 0.01f);
        assertTrue(new RectF(0, 0, 640, 940).contains(pip));
    }

    @Test
    public void meshesStayInsideTheBoxThatHoldsThem() {
        RectF ndc = new RectF(-1, 0.5f, 1, -0.5f);
        assertEquals(new RectF(-1, 0.5f, 1, -0.5f), AspectCalculator.frameFor(new RectF(0, 0, 200, 400), ndc, 4).getBounds());

        RectF icon = AspectCalculator.layoutIcon(new Size2(200, 400), new Size2(200, 200), 20, 20,
                Orientation.PORTRAIT, 10).getBounds();
        assertEquals("the menu icon sits in the top right corner", new RectF(0.7f, 0.45f, 0.9f, 0.35f), icon);
    }
}
