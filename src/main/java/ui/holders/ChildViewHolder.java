/*
 * Wraps a child row view as a RecyclerView holder with no extra behaviour.
 */
package ui.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
