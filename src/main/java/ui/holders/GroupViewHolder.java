package ui.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.IntFilter;

/**
 * A RecyclerView.ViewHolder for the parent item which passes clicks to a listener
 * and reacts to its answer.
 */
public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Optional; when none is set, clicks do nothing.
     */
    private IntFilter listener;

    /**
     * Default constructor.
     *
     * @param itemView The {@link View} being hosted in this ViewHolder
     */
    public GroupViewHolder(View itemView) {
        super(itemView);
        // The whole row is clickable; setting another click listener on itemView later stops
        // onClick from running.
        itemView.setOnClickListener(this);
    }

    public void setListener(IntFilter controller) {
        this.listener = controller;
    }


    /**
     * {@link View.OnClickListener} callback for responding to a click on the visible parent.
     * {@code onSelected()} or {@code onDeselected()} are called based on the listener's answer.
     *
     * @param view    The {@link View} that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            // getAdapterPosition can be NO_POSITION (-1) during layout changes; the listener
            // receives it unchanged.
            if (listener.test(getAdapterPosition())) {
                onSelected();
            } else {
                onDeselected();
            }
        }
    }

    /**
     * Triggered when the listener accepts the clicked position.
     */
    public void onSelected() {
    }

    /**
     * Triggered when the listener rejects the clicked position.
     */
    public void onDeselected() {
    }

}
