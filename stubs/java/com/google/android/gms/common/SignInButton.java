// Stand-in for the Google sign-in button of Play services: like the real one, a FrameLayout holding
// one button child that shows the label; clicks on that button reach the listener set on the frame.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout implements android.view.View.OnClickListener {
    private final Button button;
    private OnClickListener listener;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        // Fixed English text, without the real button's Google logo and styles.
        button.setText("Sign in");
        button.setOnClickListener(this);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(android.view.View view) {
        if (view == button && listener != null) {
            listener.onClick(this);
        }
    }
}
