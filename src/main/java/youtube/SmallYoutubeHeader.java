/*
 * Compact version of the YouTube account header: it shows the account name and photo with the
 * small placeholder, or the no-account text with the photo cleared. It has no help link and passes
 * no badge drawable to its base card.
 */
package youtube;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.bravaren.manycam.R;

import ui.cards.BaseSmallHeaderCard;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

class SmallYoutubeHeader extends BaseSmallHeaderCard {
    SmallYoutubeHeader(View layout, View.OnClickListener closeListener, View.OnClickListener expandListener) {
        super(layout, closeListener, expandListener);
    }

    void updateAccount(GoogleSignInAccount account) {
        if (account != null) {
            getViews().nameText.setText(account.getDisplayName());
            ImageView view = getViews().photoView;
            Uri photo = account.getPhotoUrl();
            Glide.with(root)
                    .load(photo)
                    .apply(new RequestOptions().placeholder(R.drawable.rtmp_target_photo_default_small).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(view);
        } else {
            getViews().nameText.setText(R.string.no_account_name);
            // Clearing cancels any pending photo load, so a slow request for the previous account
            // cannot repaint the view.
            Glide.with(root).clear(getViews().photoView);
        }
    }
}
