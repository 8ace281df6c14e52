/*
 * Header card for the RTMP screen built on the shared small header. It hides the help link and
 * enlarges the name text. Callers can set the title from a resource or a string, and can show or
 * hide the options button.
 */
package app.rtmp.target;

import android.view.View;

import ui.cards.BaseSmallHeaderCard;

public class RtmpHeaderCard extends BaseSmallHeaderCard {

    public RtmpHeaderCard(View header, View.OnClickListener close, View.OnClickListener menu) {
        super(header, close, menu);

        getViews().helpLink.setVisibility(View.GONE);
        getViews().nameText.setTextSize(20);
    }

    public void setTitleRes(int title) {
        getViews().nameText.setText(title);
    }

    public void setTitle(String title) {
        getViews().nameText.setText(title);
    }

    public void setFooterVisible(boolean visible) {
        getViews().optionsButton.setVisibility(visible
                ? View.VISIBLE
                : View.GONE);
    }
}
