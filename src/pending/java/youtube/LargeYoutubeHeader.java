package youtube;

import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.bravaren.manycam.R;

import header.BaseHeaderCard;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Full-size account header with the YouTube badge and a dashboard link.
 */
class LargeYoutubeHeader extends BaseHeaderCard {
    LargeYoutubeHeader(View layout, View.OnClickListener closeListener, View.OnClickListener expandListener) {
        super(layout, closeListener, expandListener, R.drawable.youtube_badge);
        getHolder().linkText.setText(R.string.youtube_dashboard);
        // LinkMovementMethod is what makes links in the dashboard text clickable.
        getHolder().linkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A null account shows the no-account name, clears the photo and hides the dashboard link;
     * otherwise the photo loads with a large placeholder.
     */
    void updateAccount(GoogleSignInAccount account) {
        if (account != null) {
            getHolder().nameText.setText(account.getDisplayName());
            ImageView view = getHolder().photoView;
            Uri photo = account.getPhotoUrl();
            Glide.with(rootView)
                    .load(photo)
                    .apply(new RequestOptions().placeholder(R.drawable.rtmp_target_photo_default_large).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(view);

            getHolder().linkText.setVisibility(View.VISIBLE);
        } else {
            getHolder().nameText.setText(R.string.no_account_name);
            // Clearing cancels any pending load so an earlier account's photo cannot appear later.
            Glide.with(rootView).clear(getHolder().photoView);
            getHolder().linkText.setVisibility(View.GONE);
        }
    }
}
