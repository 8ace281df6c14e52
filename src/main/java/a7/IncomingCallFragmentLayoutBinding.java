package a7;

import android.view.View;

import com.bravaren.manycam.R;

import j8.IncomingCallViewModel;

/** The incoming call screen's views: answer (with its label) and decline, bound to the view model's actions. */
public class IncomingCallFragmentLayoutBinding {
    public final View root;
    public final View callButton;
    public final View callButtonLabel;
    public final View cameraButton;

    private IncomingCallFragmentLayoutBinding(View root) {
        this.root = root;
        callButton = root.findViewById(R.id.call_button);
        callButtonLabel = root.findViewById(R.id.call_button_label);
        cameraButton = root.findViewById(R.id.camera_button);
    }

    public static IncomingCallFragmentLayoutBinding bind(View root) {
        return new IncomingCallFragmentLayoutBinding(root);
    }

    public View getRoot() {
        return root;
    }

    public void setViewModel(IncomingCallViewModel viewModel) {
        callButton.setOnClickListener(v -> viewModel.onAnswer());
        cameraButton.setOnClickListener(v -> viewModel.onDecline());
    }
}
