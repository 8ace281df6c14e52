/*
 * Binds a user header card layout. The constructor looks up the child views once, attaches the
 * close and options listeners, and stores the lookups as the root view's tag so getViews can
 * return them without searching again. setVisible switches the whole card between visible and
 * gone.
 */
package ui.cards;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bravaren.manycam.R;

public class BaseSmallHeaderCard {
    protected final View root;

    protected float density;

    public BaseSmallHeaderCard(View root, View.OnClickListener closeListener, View.OnClickListener optionsListener)
    {
        this.root = root;

        // Pixels per dp for the current display, for example 2.0 on a 320 dpi screen; the
        // protected field makes it available to subclasses.
        this.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, root.getContext().getResources().getDisplayMetrics());

        UserCardViews tag = new UserCardViews();
        tag.nameText = root.findViewById(R.id.user_name);
        tag.photoView = root.findViewById(R.id.user_photo);
        tag.placeholderCard = root.findViewById(R.id.user_photo_placeholder);
        tag.helpLink = root.findViewById(R.id.help_link);
        tag.closeButton = root.findViewById(R.id.button_close);
        tag.optionsButton = root.findViewById(R.id.button_options);

        tag.closeButton.setOnClickListener(closeListener);
        tag.optionsButton.setOnClickListener(optionsListener);

        // Overwrites any earlier tag on root, and getViews casts it back, so a different tag set
        // later would make that cast fail.
        root.setTag(tag);
    }

    public UserCardViews getViews()
    {
        return (UserCardViews)root.getTag();
    }

    public void setVisible(boolean isVisible)
    {
        // GONE removes the card from the layout rather than leaving an empty gap.
        root.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public class UserCardViews
    {
        public TextView nameText;
        public ImageView photoView;
        public CardView placeholderCard;
        public TextView helpLink;
        public ImageView closeButton;
        public ImageView optionsButton;
    }
}
