/*
 * Tests how the preview's boxes respond to touches and to the licence. Each test calls start,
 * which writes one picture to external storage and registers the media store over it before the
 * preview starts. The test then taps or drags on the GL view and checks the PreviewController's
 * items. fill, choose and tapBox together put that picture into a box through the box menu and the
 * picker's result. The @After method clears the owned purchases, which one test sets, before it
 * stops the preview.
 */
package app.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.bravaren.manycam.R;

import app.effect.ObjectEffect;
import app.effect.ZipEffectReader;
import app.render2.CapturedFrame;
import app.topbar.LicenseDialog;
import app.topbar.MainViewModel;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import host.mediastore.MediaStoreProvider;
import io.reactivex.observers.TestObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The scene rules the preview rests on: a tapped box goes live, the licence gate on the pane's
 * boxes, the deletion area, the "+" button's picture-in-picture box, and the pane's edge let go
 * part way or flung.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private LivePreview preview;
    /**
     * The live layer's controller from the activity's view model; start sets it.
     */
    private PreviewController controller;

    @After
    public void stopPreview() throws Exception {
        // Reset after every test so that a paid licence does not carry into the next one.
        BillingClient.setOwnedPurchasesForTest(Collections.emptyList());
        preview.stop();
    }

    private void start() throws Exception {
        // The 8 x 8 picture is written under DCIM/Camera of the root before the media store is
        // registered over that root.
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "DCIM/Camera/box.jpg");
        LivePreview.writeJpeg(file, 8, 8, Color.TRANSPARENT);
        MediaStoreProvider.register(root);
        // The user has let the app read the pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The read permission is granted before start, so the activity has it from its first
        // moment.
        preview = LivePreview.start();
        controller = new ViewModelProvider((ViewModelStoreOwner) preview.activity).get(MainViewModel.class).getVideoLayer();
    }

    /**
     * A tap on an empty box opens its menu: the box that the test taps shows an image, picked in
     * the system's picker (the settings' default).
     */
    private void fill(int id) throws Exception {
        tapBox(id);
        choose(R.string.menu_image);
        // The menu's image entry started the picker for a result. The test answers as the picker
        // would: RESULT_OK and a content URI under the external images.
        ShadowActivity.IntentForResult picker = shadowOf(preview.activity).getNextStartedActivityForResult();
        shadowOf(preview.activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        // The image reaches the box asynchronously, so the box is polled until it is no longer
        // empty.
        LivePreview.waitFor("the image reaches the box", () -> !controller.getItem(id).isEmpty());
    }

    private void choose(int menuItem) {
        // Entries are matched by their shown text against the string resource, so their order does
        // not matter; every matching entry is clicked.
        ViewGroup items = preview.activity.findViewById(R.id.items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(preview.activity.getString(menuItem))) {
                items.getChildAt(i).performClick();
            }
        }
    }

    private void tapBox(int id) {
        // For a box at left 0, top 0, 100 wide and 80 high, the tap lands at (25, 60).
        RectF box = controller.getItem(id).getPosition();
        // Away from the corner where the box opens its menu.
        tap(box.left + box.width() / 4f, box.bottom - box.height() / 4f);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Down and up at the same spot, 50 ms apart.
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void thePlusButtonShowsThePictureInPictureBoxWhichOpensItsMenu() throws Exception {
        start();
        // The picture-in-picture box's place, taken while the box is still hidden.
        RectF pip = controller.getSelected().getPosition();
        View menu = preview.activity.findViewById(R.id.items);
        tap(pip.centerX(), pip.centerY());
        assertFalse("hidden, the box takes no tap", menu.isShown());

        preview.activity.findViewById(R.id.open_pip_button).performClick();
        tap(pip.centerX(), pip.centerY());
        assertTrue(menu.isShown());
        // The live box before the picture-in-picture box gets its source, kept to show that it is
        // not replaced.
        Item live = controller.getCurrent();
        ((ViewGroup) menu).getChildAt(4).performClick();
        LivePreview.waitFor("the box shows the camera", () -> controller.getSelected().hasSource());
        // A tap away from the box's menu corner, placed as tapBox places it.
        tap(pip.left + pip.width() / 4f, pip.bottom - pip.height() / 4f);
        assertSame("a tap on it leaves the live box as it was", live, controller.getCurrent());
    }

    @Test
    public void thePaneLetGoBeforeHalfWaySettlesOpenAgainAndAFlingDownClosesIt() throws Exception {
        start();
        Item first = controller.getItem(0);
        // open is the pane's top while open; the drag starts one slider width above it, on the
        // pane's edge.
        float open = first.getPosition().top;
        float edge = open - preview.activity.getResources().getDimension(R.dimen.layer_video_preview_pane_slider_width);
        float x = first.getPosition().centerX();
        long down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, edge, 0));
        // Three 10 px moves at 100 ms steps, then the same point again at 700 ms. The finger ends
        // 30 px down and has been still before it lifts.
        for (int i = 1; i <= 3; i++) {
            preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE, x, edge + 10 * i, 0));
        }
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_MOVE, x, edge + 30, 0));
        assertTrue("the pane follows the finger", first.getPosition().top > open + 10);
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 720, MotionEvent.ACTION_UP, x, edge + 30, 0));
        LivePreview.waitFor("let go, the pane settles open", () -> first.getPosition().top == open);

        // A fast fling down in the pane's zone closes it.
        float height = preview.glView.getHeight();
        // Starts at 62% of the height and moves 11% of it every 20 ms, up to 95%. For the 470 px
        // view that is about 291 px to 446 px, some 52 px per 20 ms.
        x = preview.glView.getWidth() / 2f;
        down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, height * .62f, 0));
        for (int i = 1; i <= 3; i++) {
            preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, height * (.62f + .11f * i), 0));
        }
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, height * .95f, 0));
        // Closed means the pane's top has moved to the view's bottom edge or below it.
        LivePreview.waitFor("flung down, the pane closes", () -> first.getPosition().top >= height);
    }

    @Test
    public void connectWithNoOtherDeviceListedLeavesTheBoxEmpty() throws Exception {
        start();
        // Box 1 is open without a licence, so the tap opens its menu.
        tapBox(1);
        choose(R.string.menu_device);
        Dialog devices = ShadowDialog.getLatestDialog();
        devices.findViewById(R.id.button_connect).performClick();
        // Runs the main-looper tasks that the connect click posted, before the dialog and the box
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(devices.isShowing());
        assertTrue(controller.getItem(1).isEmpty());
    }

    @Test
    public void aTappedBoxGoesLiveUnlessTheLicenceLocksIt() throws Exception {
        start();
        Item cameraBox = controller.getCurrent();
        assertFalse("unpaid and signed out, the third box is locked", controller.getItem(2).isEnabled());
        assertTrue(controller.getItem(1).isEnabled());
        fill(1);

        // The locked box shows the licence dialog and leaves the live box as it was.
        tapBox(2);
        assertTrue("the locked box offers the licence", ShadowDialog.getLatestDialog() instanceof LicenseDialog);
        assertSame(cameraBox, controller.getCurrent());

        // getCurrent is checked at once, while the items' selected flags are polled.
        tapBox(1);
        assertSame(controller.getItem(1), controller.getCurrent());
        LivePreview.waitFor("the selection moves on the GL thread",
                () -> controller.getItem(1).isSelected() && !cameraBox.isSelected());
        assertTrue("the camera stays in its box", cameraBox.hasSource());
    }

    @Test
    public void theLockedBoxesOpenForAPaidLicence() throws Exception {
        // Set before start, so the licence is already owned when the app first asks for purchases.
        // The second argument, the signature, is empty.
        BillingClient.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productIds\":[\"com.bravaren.manycam.pro_license\"],\"purchaseState\":0,\"acknowledged\":true}", "")));
        start();
        // Polled, because the boxes unlock only after the app has checked the purchases.
        LivePreview.waitFor("the licence unlocks the third and fourth boxes",
                () -> controller.getItem(2).isEnabled() && controller.getItem(3).isEnabled());
        // The fourth box is locked without a licence; here it fills and goes live.
        fill(3);
        tapBox(3);
        assertSame(controller.getItem(3), controller.getCurrent());
    }

    @Test
    public void anObjectDraggedOntoTheDeletionAreaIsRemoved() throws Exception {
        start();
        Item live = controller.getCurrent();
        // The effect is read from the in-memory archive and added straight to the live box.
        live.addEffect(ObjectEffect.fromArchive(new ZipEffectReader(new ByteArrayInputStream(effectArchive()))));
        TestObserver<CapturedFrame> frames = controller.renderer.getOutput().test();
        // More than two frames means the renderer has drawn since the effect was added.
        LivePreview.waitFor("the object reaches the box on the GL thread", () -> frames.valueCount() > 2);

        // Its layout puts the object's centre at (160, 160) of the 320 x 470 portrait view; the
        // deletion area sits at 80% of the height.
        long down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 160, 0));
        // The finger rests for one second of looper time at the object's centre before it moves.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        // 376 is 80% of the 470 px height, the line where the deletion area begins.
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 160, 376, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, now + 20, MotionEvent.ACTION_UP, 160, 376, 0));

        ObjectTouchHandler content = ((PreviewBox) live).getContent();
        // onSingleTap at the object's last place returns false once no object is there to take it;
        // each poll makes a fresh event.
        LivePreview.waitFor("the object is gone from the box", () -> !content.onSingleTap(
                MotionEvent.obtain(down, now, MotionEvent.ACTION_DOWN, 160, 376, 0)));
    }

    /**
     * An object effect archive: a small square image a fifth of the canvas wide, at 40% across.
     */
    private static byte[] effectArchive() throws Exception {
        // One 8 x 8 PNG is written twice: as the main image and as the large thumbnail, whose name
        // ends in .jpg.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("effect.json"));
            zip.write("{\"name\":\"Square\",\"subcategory\":\"shapes\"}".getBytes());
            zip.putNextEntry(new ZipEntry("properties.json"));
            zip.write("{\"position\":[0.4,0.4],\"size\":[0.2,0.2],\"canvas_aspect\":1.0}".getBytes());
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
            zip.putNextEntry(new ZipEntry("images/main/square.png"));
            zip.write(image.toByteArray());
            zip.putNextEntry(new ZipEntry("images/thumbnail/large.jpg"));
            zip.write(image.toByteArray());
        }
        // Read after try-with-resources has closed the zip, so the archive's central directory has
        // been written.
        return bytes.toByteArray();
    }
}
