/*
 * Large header card showing the profile's name and photo, with the network badge hidden.
 * bindProfile loads a picture of 80 times density pixels per side through Glide, with a
 * placeholder while it loads. A null profile shows the no-name text and clears the image.
 */
package facebook;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.Profile;
import com.bravaren.manycam.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.RequestOptions;

import ui.cards.BaseHeaderCard;

class LargeHeaderHolder extends BaseHeaderCard {

    public LargeHeaderHolder(View rootView, View.OnClickListener closeClickListener, View.OnClickListener swallowClickListener) {
        super(rootView, closeClickListener, swallowClickListener, R.drawable.facebook_badge);
        final UserCardViews holder = getViews();
        root.findViewById(R.id.network_badge).setVisibility(View.INVISIBLE);
    }

    public void bindProfile(Profile token) {
        if (token != null) {
            final UserCardViews holder = getViews();
            holder.nameText.setText(token.getName());
            final ImageView photoView = holder.photoView;

            // At density 2.0 this asks for a 160 by 160 pixel picture; the int cast truncates any
            // fraction.
            final Uri photoUri = token.getProfilePictureUri((int) (80 * density),
                    (int) (80 * density));

            Glide.with(root.getContext())
                    .load(photoUri)
                    .apply(new RequestOptions().placeholder(R.drawable.rtmp_target_photo_default_large)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    ).into(photoView);
        } else {
            UserCardViews holder = getViews();
            holder.nameText.setText(R.string.no_name);
            // Clearing cancels any pending load into the view, so a request still in flight cannot
            // fill it later.
            Glide.with(root.getContext()).clear(holder.photoView);
        }
    }
}
