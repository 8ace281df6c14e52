/*
 * Dialog that shows a string from the SessionManager, offers purchase and close buttons, and
 * dismisses itself when the session stream reports true. The constructor injects the managers,
 * builds the views, then subscribes to the account user-state stream and the session stream.
 * Dismissing releases both subscriptions.
 */
package app.topbar;

import javax.inject.Inject;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.activity.start.MainActivity;
import com.bravaren.manycam.ui.controls.BaseDismissDialog;

import app.contacts.AccountManager;
import app.contacts.SessionManager;
import com.annimon.stream.OptionalBoolean;
import app.di2.Injector;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

public class LicenseDialog extends BaseDismissDialog implements View.OnClickListener {
  private final MainActivity activity;
  @Inject SessionManager licenseManager;
  @Inject AccountManager productManager;
  private Disposable priceSubscription;
  private boolean licensed;
  private TextView priceText;
  private View purchaseButton;
  private Disposable licenseSubscription;

  public LicenseDialog(MainActivity activity) {
    super(activity);
    this.activity = activity;
    // Must come before initViews, which reads licenseManager.
    Injector.inject(this);
    initViews();
    priceSubscription = productManager.getUserStateStream().subscribe(this::updateLicensed);
    licenseSubscription = licenseManager.sessionState().subscribeOn(Schedulers.io()).subscribe(this::onLicenseChanged);
    // Any dismissal, including the one from onLicenseChanged, disposes both subscriptions.
    setOnDismissListener(this::releaseSubscriptions);
  }

  private void updateLicensed(OptionalBoolean purchases) {
    // An empty value counts as not licensed.
    licensed = purchases.orElse(false);
  }

  private void onLicenseChanged(Boolean have) {
    if(have) {
      dismiss();
    }
  }

  private void releaseSubscriptions(DialogInterface dialog) {
    // Nulling after dispose means a second dismiss skips both disposals.
    if(priceSubscription != null) {
      priceSubscription.dispose();
      priceSubscription = null;
    }
    if(licenseSubscription != null) {
      licenseSubscription.dispose();
      licenseSubscription = null;
    }
  }

  private void refreshViews() {
    priceText.setVisibility(licensed ? View.GONE : View.VISIBLE);
    // The purchase button is enabled only while the session manager reports no login.
    purchaseButton.setEnabled(!licenseManager.isLoggedIn());
  }

  private void openPurchaseFlow() {
    dismiss();
    activity.openRemotePanelIfAdded();
  }

  @Override
  protected void initViews() {
    setContentView(R.layout.license_dialog);
    TextView txt = Objects.requireNonNull(findViewById(R.id.price_txt));
    String price = licenseManager.currentUser().orElse("");
    // Text size shrinks with length: up to 6 characters uses price_size_major, 7 to 9 uses minor,
    // and 10 or more uses super_minor. An absent value becomes the empty string and gets the major
    // size.
    if (price.length() <= 6) {
      txt.setTextSize(activity.getResources().getDimension(R.dimen.price_size_major));
    } else if (price.length() <= 9) {
      txt.setTextSize(activity.getResources().getDimension(R.dimen.price_size_minor));
    } else {
      txt.setTextSize(activity.getResources().getDimension(R.dimen.price_size_super_minor));
    }
    txt.setText(price);
    purchaseButton = findViewById(R.id.purchase_button);
    if (purchaseButton != null) purchaseButton.setOnClickListener(this);
    // Each view is optional in the layout; a missing one simply gets no listener.
    priceText = findViewById(R.id.have_license_button);
    if (priceText != null) priceText.setOnClickListener(this);
    View btn = findViewById(R.id.button_close);
    if (btn != null) btn.setOnClickListener(this);
    refreshViews();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.button_close) {
      dismiss();
    } else if (id == R.id.purchase_button) {
      // Passes the activity to the session manager; the dialog stays open.
      licenseManager.attachActivity(activity);
    } else if (id == R.id.have_license_button) {
      openPurchaseFlow();
    }
  }
}
