package a7;

import android.view.View;

import com.bravaren.manycam.R;

import j8.OutgoingCallViewModel;

/** The outgoing call screen's hang-up button, bound to the view model. */
public class OutgoingCallFragmentLayoutBinding {
    public final View hangUpButton;

    private OutgoingCallFragmentLayoutBinding(View root) {
        hangUpButton = root.findViewById(R.id.hang_up_button);
    }

    public static OutgoingCallFragmentLayoutBinding bind(View root) {
        return new OutgoingCallFragmentLayoutBinding(root);
    }

    public void setViewModel(OutgoingCallViewModel viewModel) {
        hangUpButton.setOnClickListener(v -> viewModel.onHangUp());
    }
}
