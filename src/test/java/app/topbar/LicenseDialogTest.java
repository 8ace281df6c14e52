/*
 * Checks the licence flow from the launcher activity. tapLockedBox taps the third box, which
 * starts disabled, and returns the LicenseDialog that opens. One test buys with no owned purchase
 * and expects an error toast, boxes still locked, and Have licence opening the login screen. The
 * other gives BillingClient an owned purchase for the licence first and expects boxes 2 and 3 to
 * unlock and the dialog to close. The owned purchases are static, so stopPreview empties them
 * after every test.
 */
package app.topbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.preview.LivePreview;
import app.preview.PreviewController;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bravaren.manycam.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence job from the launcher activity: a tap on a locked box opens the licence dialog, whose
 * purchase goes to the billing stand-in. Unpaid, the boxes stay locked; only a purchase that the
 * test gave the stand-in, handed back by its purchase flow, unlocks them.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseDialogTest {
    private LivePreview preview;
    private PreviewController controller;

    @After
    public void stopPreview() throws Exception {
        // Emptied after each test so a purchase set by one test does not unlock the boxes in the
        // next.
        BillingClient.setOwnedPurchasesForTest(Collections.emptyList());
        preview.stop();
    }

    /** Starts the launcher activity and taps the third box, which the licence locks. */
    private Dialog tapLockedBox() throws Exception {
        preview = LivePreview.start();
        controller = new ViewModelProvider((FragmentActivity) preview.activity).get(MainViewModel.class).getVideoLayer();
        // Checked before anything happens: the third box begins locked.
        assertFalse(controller.getItem(2).isEnabled());
        // Until the pane is laid out the box's position is empty and a tap would land nowhere.
        LivePreview.waitFor("the pane lays its boxes out", () -> !controller.getItem(2).getPosition().isEmpty());
        RectF box = controller.getItem(2).getPosition();
        // The lower-left quarter of the box, as in the other tap-driven tests.
        float x = box.left + box.width() / 4f;
        float y = box.bottom - box.height() / 4f;
        long down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The dialog is expected right after the tap, with no wait.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the licence dialog opens", dialog instanceof LicenseDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void anUnpaidPurchaseLeavesTheBoxesLockedAndHavingALicenceOpensTheLogin() throws Exception {
        Dialog dialog = tapLockedBox();
        // The count is taken before the click, so exactly one new toast is the error.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.purchase_button).performClick();
        LivePreview.waitFor("the store answers that it takes no payment: an error shows", () -> ShadowToast.shownToastCount() == toasts + 1);
        assertTrue(dialog.isShowing());
        assertFalse("the third box stays locked", controller.getItem(2).isEnabled());

        dialog.findViewById(R.id.have_license_button).performClick();
        // Both must hold: the dialog has closed and the login fragment is present under that tag.
        LivePreview.waitFor("the login screen opens in the drawer", () -> !dialog.isShowing()
                && ((FragmentActivity) preview.activity).getSupportFragmentManager().findFragmentByTag("login_fragment_selection_fragment_id") != null);
        assertFalse(controller.getItem(2).isEnabled());
    }

    @Test
    public void aPurchaseHandedBackByTheStoreUnlocksTheBoxes() throws Exception {
        // One owned, unacknowledged purchase for the licence product, with the token the flow
        // hands back.
        BillingClient.setOwnedPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productIds\":[\"com.bravaren.manycam.pro_license\"],\"purchaseState\":0,\"acknowledged\":false,\"purchaseToken\":\"token-1\"}", "")));
        Dialog dialog = tapLockedBox();
        dialog.findViewById(R.id.purchase_button).performClick();
        // Boxes 2 and 3 unlock, and the dialog closes, only after the purchase is acknowledged.
        LivePreview.waitFor("acknowledged, the purchase unlocks the boxes and closes the dialog",
                () -> controller.getItem(2).isEnabled() && controller.getItem(3).isEnabled() && !dialog.isShowing());
    }
}
