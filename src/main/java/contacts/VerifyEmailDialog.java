/*
 * Dialog that shows which email address a verification link was sent to. It lets the user recheck
 * verification, resend the link, or leave to change the address. It reads the address and a
 * VerificationState from the activity-scoped VerifyEmailViewModel, and closes itself once the
 * state is Confirmed. Each request starts with setBusy, which disables every control and shows
 * progress. It ends in resetLoading, which re-enables them and disposes the subscription. Back and
 * onPause also call resetLoading, so a pending request is dropped.
 */
package contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModelProvider;

import app.logging.LoggerFacade;
import app.screen.ScreenHelper;
import app.di2.Injector;

import com.bravaren.manycam.R;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class VerifyEmailDialog extends AppCompatDialogFragment {
    private final static String TAG = VerifyEmailDialog.class.getSimpleName();
    @Inject ScreenHelper brandConfig;
    private View changeEmailText;
    private View linkResentView;
    private View notVerifiedView;
    private VerifyEmailViewModel viewModel;
    private View closeButton;
    private TextView messageText;
    private View progressBar;
    private View resendLinkText;
    private Disposable requestSubscription;
    private View submitButton;
    /**
     * True from setBusy until resetLoading. It decides whether back cancels a request or closes
     * the dialog.
     */
    private boolean sending = false;

    private View pictureView;

    public VerifyEmailDialog() {
        Injector.inject(this);
    }

    /**
     * Also used as the success callback of both requests, so completion and cancellation restore
     * the controls the same way.
     */
    private void resetLoading() {
        sending = false;
        progressBar.setVisibility(View.GONE);
        submitButton.setEnabled(true);
        changeEmailText.setEnabled(true);
        resendLinkText.setEnabled(true);
        closeButton.setEnabled(true);
        if (requestSubscription != null) {
            requestSubscription.dispose();
            requestSubscription = null;
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onSubmitClick(View v) {
        checkVerification();
    }

    private void onChangeEmailClick(View v) {
        onDoneClick();
    }

    private void onResendClick(View v) {
        resendVerificationLink();
    }

    /**
     * Confirmed closes the dialog rather than changing which views are shown.
     */
    private void onVerificationStateChanged(VerifyEmailViewModel.VerificationState state) {
        switch (state) {
            case None -> {
                notVerifiedView.setVisibility(View.GONE);
                linkResentView.setVisibility(View.GONE);
            }
            case NotVerified -> {
                notVerifiedView.setVisibility(View.VISIBLE);
                linkResentView.setVisibility(View.GONE);
            }
            case LinkResent -> {
                notVerifiedView.setVisibility(View.GONE);
                linkResentView.setVisibility(View.VISIBLE);
            }
            case Confirmed -> dismiss();
        }
    }

    /**
     * Only the down event of the back key is handled, so its up event does not act a second time.
     * Other keys return false and pass through.
     */
    private boolean onKeyDown(DialogInterface dialog,
                              int keyCode, KeyEvent event) {
        var handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (sending) {
                resetLoading();
            } else dismiss();
            handled = true;
        }
        return handled;
    }

    private void onResendError(Throwable throwable) {
        resetLoading();
        LoggerFacade.error(TAG, throwable);
        Toast.makeText(requireContext(), throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike onResendError, this does not log the failure.
     */
    private void onCheckError(Throwable throwable) {
        resetLoading();
        Toast.makeText(requireContext(), throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private void resendVerificationLink() {
        setBusy();
        // The view model's doOnComplete sets LinkResent before this completion handler resets the
        // controls.
        requestSubscription = viewModel.resendLink().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetLoading, this::onResendError);
    }

    private void showVerificationMessage(String email) {
        var message = requireContext().getString(R.string.verification_link_was_sent, email);
        // Html.fromHtml renders the markup in the formatted string resource, with the address
        // inserted.
        messageText.setText(Html.fromHtml(message));
    }

    private void setBusy() {
        sending = true;
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        changeEmailText.setEnabled(false);
        resendLinkText.setEnabled(false);
        closeButton.setEnabled(false);
    }

    private void checkVerification() {
        setBusy();
        requestSubscription = viewModel.requestVerification().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetLoading, this::onCheckError);
    }

    /**
     * Passes RESULT_OK with request code 170 to the target fragment, if one is set, before
     * closing.
     */
    private void onDoneClick() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(170, Activity.RESULT_OK, null);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerFacade.info(TAG, "Opening VerifyEmailDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(VerifyEmailViewModel.class);
        View root = inflater.inflate(R.layout.verify_email_dialog, container);
        pictureView = root.findViewById(R.id.picture);
        // The picture is shown only in portrait orientation.
        pictureView.setVisibility(brandConfig.getOrientation().isPortrait() ? View.VISIBLE : View.GONE);
        closeButton = root.findViewById(R.id.button_close);
        closeButton.setOnClickListener(this::onCloseClick);
        submitButton = root.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this::onSubmitClick);
        changeEmailText = root.findViewById(R.id.change_email_text);
        changeEmailText.setOnClickListener(this::onChangeEmailClick);
        resendLinkText = root.findViewById(R.id.resend_activation_link_text);
        resendLinkText.setOnClickListener(this::onResendClick);
        messageText = root.findViewById(R.id.verification_message_text);
        notVerifiedView = root.findViewById(R.id.mail_not_verified);
        linkResentView = root.findViewById(R.id.link_resent_text);
        progressBar = root.findViewById(R.id.progress_bar);
        var window = requireDialog().getWindow();
        // In portrait the dialog sits at the bottom on a transparent window. The verticalMargin of
        // 0.02 is read by the window manager as a fraction of the container height, so it lifts
        // the dialog by 2%.
        if (window != null && brandConfig.getOrientation().isPortrait()) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            var params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.verticalMargin = 0.02f;
            window.setAttributes(params);
        }
        // Observers are tied to the view lifecycle. A Confirmed value already held is delivered on
        // attach and closes the dialog at once.
        viewModel.getStateData().observe(getViewLifecycleOwner(), this::onVerificationStateChanged);
        viewModel.getEmailData().observe(getViewLifecycleOwner(), this::showVerificationMessage);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        resetLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is set on each resume, once the dialog exists.
        requireDialog().setOnKeyListener(this::onKeyDown);
    }
}
