/*
 * Compact counterpart of the large header, with the same binding of name and photo, but the
 * picture request is 40 times density pixels per side and uses the small placeholder. A null
 * profile shows the no-name text and clears the image.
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

import ui.cards.BaseSmallHeaderCard;

public class SmallHeaderHolder extends BaseSmallHeaderCard {
    public SmallHeaderHolder(View rootView, View.OnClickListener closeListener, View.OnClickListener swallowListener) {
        super(rootView, closeListener, swallowListener);
        final UserCardViews holder = getViews();
        root.findViewById(R.id.network_badge).setVisibility(View.INVISIBLE);
    }

    public void bindProfile(Profile token) {
        if (token != null) {
            final UserCardViews holder = getViews();
            holder.nameText.setText(token.getName());
            final ImageView photoView = holder.photoView;

            // At density 3.0 this requests a 120 by 120 pixel picture; the int cast truncates any
            // fraction.
            final Uri photoUri = token.getProfilePictureUri((int) (40 * density),
                    (int) (40 * density));

            Glide.with(root.getContext())
                    .load(photoUri)
                    .apply(new RequestOptions().placeholder(R.drawable.rtmp_target_photo_default_small)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    ).into(photoView);
        } else {
            final UserCardViews holder = getViews();
            holder.nameText.setText(R.string.no_name);
            // Cancels any pending load so a late result cannot fill the view.
            Glide.with(root.getContext()).clear(holder.photoView);
        }
    }
}
