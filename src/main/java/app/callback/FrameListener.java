/*
 * Callback interface with separate begin and end notifications, each receiving an ExpandableItem.
 */
package app.callback;

import app.expand.ExpandableItem;

public interface FrameListener {
    void onBegin(ExpandableItem item);

    void onEnd(ExpandableItem item);
}
