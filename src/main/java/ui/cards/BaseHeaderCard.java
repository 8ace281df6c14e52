/*
 * Adds to the small header card by setting a caller-supplied image resource on the network_badge
 * view, after the base constructor has wired the buttons and the tag.
 */
package ui.cards;

import android.view.View;
import android.widget.ImageView;

import com.bravaren.manycam.R;

public class BaseHeaderCard extends BaseSmallHeaderCard {
    public BaseHeaderCard(View root, View.OnClickListener closeListener, View.OnClickListener optionsListener, int iconResource) {
        super(root, closeListener, optionsListener);

        ImageView networkIconView = root.findViewById(R.id.network_badge);
        networkIconView.setImageResource(iconResource);
    }
}
