/*
 * Fills the large header card from a Google account: the display name, the profile photo loaded
 * through Glide with a large placeholder, and a help text that is visible only while an account is
 * present. The badge drawable is handed to the base card once, at construction. updateAccount is
 * then called again on every sign-in, sign-out and resume, so the card always shows the latest
 * state.
 */
package youtube;

import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.bravaren.manycam.R;

import ui.cards.BaseHeaderCard;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

class LargeYoutubeHeader extends BaseHeaderCard {
    LargeYoutubeHeader(View layout, View.OnClickListener closeListener, View.OnClickListener expandListener) {
        super(layout, closeListener, expandListener, R.drawable.youtube_badge);
        getViews().helpLink.setText(R.string.youtube_dashboard);
        // LinkMovementMethod is what makes any link spans in the dashboard text respond to taps;
        // without it the text would only render.
        getViews().helpLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    void updateAccount(GoogleSignInAccount account) {
        if (account != null) {
            getViews().nameText.setText(account.getDisplayName());
            ImageView view = getViews().photoView;
            Uri photo = account.getPhotoUrl();
            Glide.with(root)
                    .load(photo)
                    .apply(new RequestOptions().placeholder(R.drawable.rtmp_target_photo_default_large).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(view);

            getViews().helpLink.setVisibility(View.VISIBLE);
        } else {
            getViews().nameText.setText(R.string.no_account_name);
            // Clearing through Glide also cancels a load still pending from an earlier account, so
            // a late result cannot put the old photo back.
            Glide.with(root).clear(getViews().photoView);
            getViews().helpLink.setVisibility(View.GONE);
        }
    }
}
