/*
 * Drives the effects panel through the launcher activity that LivePreview starts, using synthetic
 * touch events and clicks, and polls with LivePreview.waitFor until the UI catches up. The swipe
 * opens the panel, whose recycler lists the filters. Filter picks are checked on the video layer's
 * current target, and the sticker pick through the events recorded by the analytics shadow. The
 * panel's position is read from its translationY measured in panel heights. Closing is confirmed
 * when the fragment tagged effects_panel_fragment is gone.
 */
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.preview.LivePreview;
import app.preview.PreviewController;
import app.session.AnalyticsTest.ShadowFirebaseAnalytics;
import app.shaders.ShaderEffectDescriptor;
import com.bravaren.manycam.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The effects job from the launcher activity: a swipe up on the preview opens the effects panel in
 * the drawer, a filter picked there is set on the live box, "none" removes it, a sticker goes on the
 * live box, and closing the panel slides it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class EffectsPanelTest {
    /**
     * Set by the test and stopped in stopPreview, so each run starts its own activity.
     */
    private LivePreview preview;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    @Test
    public void swipeUpOpensTheEffectsAndAFilterIsSetOnTheLiveBoxThenRemoved() throws Exception {
        preview = LivePreview.start();
        Activity activity = preview.activity;
        // The swipe runs up the middle column of the GL view.
        float x = preview.glView.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        // Above the sub-box pane's zone (the lower 40% in portrait), where a vertical fling slides the pane.
        int[] ys = {preview.glView.getHeight() / 2, preview.glView.getHeight() / 3, preview.glView.getHeight() / 6};
        // Down at half height, then up to a third and a sixth within 40 ms; all three points lie
        // above 60% of the height, where the pane's zone starts.
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, ys[1], 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, ys[2], 0));

        // Two children, the none entry and the one shipped filter; the recycler is looked up
        // inside custom_panel.
        LivePreview.waitFor("the filters (none and the shipped one) show in the drawer's panel", () ->
                activity.findViewById(R.id.custom_panel).findViewById(R.id.recycler_view) != null
                        && ((RecyclerView) activity.findViewById(R.id.custom_panel).findViewById(R.id.recycler_view)).getChildCount() == 2);
        View panel = activity.findViewById(R.id.custom_panel);
        // The drawer lays its panel out one height above the screen; the effects come up from
        // below: in at a translation of one height, out at two.
        LivePreview.waitFor("the panel slides in", () -> panel.getTranslationY() == panel.getHeight());
        RecyclerView filters = activity.findViewById(R.id.custom_panel).findViewById(R.id.recycler_view);
        // The live box's controller, whose current target is the filter set on it, or null when
        // there is none.
        PreviewController controller = preview.model().getVideoLayer();

        // Child 1 is the shipped filter and child 0 is the none entry.
        filters.getChildAt(1).performClick();
        LivePreview.waitFor("the filter is set on the live box", () -> controller.getCurrent().getTarget() != null);
        ShaderEffectDescriptor filter = controller.getCurrent().getTarget();
        assertEquals("Gray", filter.getName());

        filters.getChildAt(0).performClick();
        LivePreview.waitFor("no filter is left on the live box", () -> controller.getCurrent().getTarget() == null);
        assertNull(controller.getCurrent().getTarget());

        // The objects tab: the shipped sticker goes on the live box as a draggable overlay.
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab index 2 is the objects tab.
        tabs.selectTab(tabs.getTabAt(2));
        LivePreview.waitFor("the objects show", () -> activity.findViewById(R.id.image) != null);
        // Clicks the first view with the image id, the shipped sticker.
        activity.findViewById(R.id.image).performClick();
        // The sticker's placement is seen through the event recorded by the analytics shadow.
        LivePreview.waitFor("the live box reports the sticker added",
                () -> ShadowFirebaseAnalytics.events.contains("effects_effect_added Object"));

        activity.findViewById(R.id.button_close).performClick();
        // A translation of two heights is the slid-out position, and the fragment must also be
        // gone from the manager.
        LivePreview.waitFor("the panel slides out below and lets its screen go", () -> panel.getTranslationY() == 2 * panel.getHeight()
                && ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("effects_panel_fragment") == null);
    }
}
