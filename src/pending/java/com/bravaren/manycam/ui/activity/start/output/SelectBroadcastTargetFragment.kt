/*
 * Shows a dialog anchored to the bottom of the screen with a three-column grid of broadcast
 * destinations: three fixed services, then the custom servers from the activity-scoped
 * TargetViewModel sorted by order, then an entry for adding a server. Each change to
 * viewModel.targets rebuilds the list through buildTargetList and submits it to GridAdapter, which
 * binds each Target through TargetViewHolder. Custom servers have a selection mode: a long click
 * selects one and enters the mode, later clicks toggle selection, and the delete button removes
 * the selected hosts. Because the view model outlives the dialog, onPause resets the mode and
 * every selection flag.
 */
package com.bravaren.manycam.ui.activity.start.output

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.databinding.ObservableField
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import util.NavActions
import com.bravaren.manycam.R
import model.ServerTarget
import viewmodel.TargetViewModel
import navigation.NavControllerProvider
import databinding.SelectBroadcastTargetFragmentDialogBinding
import databinding.TargetItemBinding

class SelectBroadcastTargetFragment : AppCompatDialogFragment(R.layout.select_broadcast_target_fragment_dialog) {
    private lateinit var binding: SelectBroadcastTargetFragmentDialogBinding
    private lateinit var adapter: GridAdapter
    private val viewModel: TargetViewModel by activityViewModels()

    /**
     * The fixed targets are built once per fragment and put into every rebuilt list, so their ids
     * stay 1 to 4 across updates.
     */
    private val facebookTarget = FacebookTarget(this)
    private val youtubeTarget = YoutubeTarget(this)
    private val ndiTarget = NdiTarget(this)
    private val addCustomServerTarget = AddCustomServerTarget(this)
    private val diffCallback = TargetDiffCallback()

    override fun onPause() {
        super.onPause()
        this.viewModel.exitSelectionMode()
        // Only CustomTarget has a writable isSelected, and its setter also pushes false into
        // selectedState so views bound to it redraw.
        this.adapter.currentList.forEach { (it as? CustomTarget)?.isSelected = false }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.binding = SelectBroadcastTargetFragmentDialogBinding.bind(view)
        this.binding.setViewModel(viewModel)
        // The loading state stays on until the first list submitted in the observer below has been
        // committed.
        this.binding.setIsLoading(true)
        this.adapter = GridAdapter()
        this.binding.targetsGrid.layoutManager = GridLayoutManager(context, 3).also {
            it.orientation = GridLayoutManager.VERTICAL
        }
        this.binding.targetsGrid.adapter = this.adapter
        // With clipping off, items and their spacing may draw into the grid's padding and beyond
        // their own bounds.
        this.binding.targetsGrid.clipToPadding = false
        this.binding.targetsGrid.clipChildren = false
        this.binding.deleteButton.setOnClickListener { onDeleteClicked(it) }
        val spacingSize = resources.getDimensionPixelSize(R.dimen.broadcast_targets_spacing)
        this.binding.targetsGrid.addItemDecoration(SpacingDecoration(spacingSize))
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val wlp = window.attributes
            wlp.gravity = Gravity.BOTTOM
            // The vertical margin is a fraction of the screen height, so 0.02f lifts the dialog by
            // 2% of the height above the bottom edge.
            wlp.verticalMargin = 0.02f
            window.attributes = wlp
        }
        this.viewModel.targets.observe(viewLifecycleOwner) { set ->
            val targets = buildTargetList(set)
            // The callback runs after the diff has been applied, so the loading state ends only
            // once the new items are in the adapter.
            this.adapter.submitList(targets) { this.binding.setIsLoading(false) }
        }
    }

    private fun onDeleteClicked(view: View) = with(viewModel) {
        // Only CustomTarget items can report isSelected as true, so the cast holds for each
        // selected item.
        removeTargets(getSelectedCustomTargets().map { (it as CustomTarget).host })
        exitSelectionMode()
    }

    private fun buildTargetList(set: Set<ServerTarget>): List<Target> {
        val result = mutableListOf<Target>(this.facebookTarget, this.youtubeTarget, this.ndiTarget)
        // Custom servers are sorted by ascending order and placed after the three fixed targets
        // and before the add entry; for orders 5 and 2 the server with order 2 comes first.
        val remoteTargets = set.sortedWith { b1, b2 -> compareTargetOrder(b1, b2) }.map { b ->
            // Reuse the item already shown so its selection state is kept
            val oldItem = adapter.currentList.firstOrNull { item ->
                item.id == b.key.hashCode()
            }
            return@map if (oldItem != null) oldItem else CustomTarget(b)
        }
        result.addAll(remoteTargets)
        result.add(addCustomServerTarget)
        return result
    }

    /**
     * Filters the adapter's current list, so the result reflects the last committed list and not
     * the view model's set.
     */
    private fun getSelectedCustomTargets(): List<Target> =
        (binding.targetsGrid.adapter as GridAdapter).currentList.filter { it.isSelected }

    private fun updateDeleteButton() {
        val size = getSelectedCustomTargets().size
        // The plural form is chosen by the count and also formatted with it; for example, two
        // selected items use the form for 2 with the number 2 filled in.
        binding.deleteButtonTitle.text = resources.getQuantityString(
            R.plurals.delete_button_title, size, size)
    }

    /**
     * The id is what TargetDiffCallback uses to match items between lists, so it must stay stable
     * for the same destination.
     */
    interface Target {
        val id: Int
        val title: String
        val iconRes: Int
        val isSelectable: Boolean
        val isSelected: Boolean
        val selectedState: ObservableField<Boolean>
        val clickListener: View.OnClickListener
        val longClickListener: View.OnLongClickListener
    }

    /**
     * Fixed targets can never be selected, and their long click returns true, which consumes the
     * event so no click follows it.
     */
    private abstract class BaseTarget : Target {
        override val isSelectable = false
        override val isSelected = false
        override val selectedState = ObservableField<Boolean>(false)
        override val longClickListener: View.OnLongClickListener =
            View.OnLongClickListener { _ -> true }
    }

    private inner class TargetViewHolder(private val itemBinding: TargetItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * The icon is set directly, while the view model and item are handed to the item layout's
         * binding variables.
         */
        fun bind(item: Target) {
            itemBinding.icon.setImageResource(item.iconRes)
            itemBinding.setViewModel(viewModel)
            itemBinding.setItem(item)
        }
    }

    private inner class GridAdapter : ListAdapter<Target, TargetViewHolder>(diffCallback) {
        override fun onBindViewHolder(holder: TargetViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetViewHolder {
            return TargetViewHolder(TargetItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false))
        }
    }

    class TargetDiffCallback : DiffUtil.ItemCallback<Target>() {
        /**
         * Contents always count as equal, so an item kept under the same id is never rebound by a
         * list update; selection changes reach the view only through selectedState.
         */
        override fun areContentsTheSame(oldItem: Target, newItem: Target): Boolean = true
        override fun areItemsTheSame(oldItem: Target, newItem: Target): Boolean = oldItem.id == newItem.id
    }

    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Each item gets the full spacing on both sides and half of it above and below; with a
            // spacing of 16 px, neighbouring columns are 32 px apart and neighbouring rows 16 px
            // apart.
            outRect.set(spacing, spacing / 2, spacing, spacing / 2)
        }
    }

    // implementations

    private class FacebookTarget(private val fragment: SelectBroadcastTargetFragment) : BaseTarget() {
        override val id = 1
        /**
         * The title is a getter, so getString runs only when it is read, after the fragment is
         * attached, and never while the fragment is being constructed.
         */
        override val title: String get() { return fragment.getString(R.string.facebook) }
        override val iconRes = R.drawable.facebook_selection_item
        override val clickListener: View.OnClickListener = View.OnClickListener {
            NavActions.navigate(NavControllerProvider.findNavController(this.fragment),
                R.id.action_open_facebook_fragment)
        }
    }

    private class YoutubeTarget(private val fragment: SelectBroadcastTargetFragment) : BaseTarget() {
        override val id = 2
        override val title: String get() { return fragment.getString(R.string.youtube) }
        override val iconRes = R.drawable.youtube_selection_item
        override val clickListener: View.OnClickListener = View.OnClickListener {
            NavActions.navigate(NavControllerProvider.findNavController(this.fragment),
                R.id.action_open_youtube_fragment)
        }
    }

    private class NdiTarget(private val fragment: SelectBroadcastTargetFragment) : BaseTarget() {
        override val id = 3
        override val title: String get() { return fragment.getString(R.string.ndi) }
        override val iconRes = R.drawable.ndi_selection_item
        override val clickListener: View.OnClickListener = View.OnClickListener {
            with(fragment) {
                // The NDI target is picked right away in the view model, and navigating up then
                // leaves this dialog with no further screen.
                viewModel.selectNdiTarget()
                NavControllerProvider.findNavController(this).navigateUp()
            }
        }
    }

    private class AddCustomServerTarget(private val fragment: SelectBroadcastTargetFragment) : BaseTarget() {
        override val id = 4
        override val title: String get() = fragment.getString(R.string.add_custom_server)
        override val iconRes = R.drawable.add_rtmp_server_selection_item
        override val clickListener: View.OnClickListener = View.OnClickListener {
            NavActions.navigate(NavControllerProvider.findNavController(this.fragment),
                R.id.action_open_custom_rtmp_target_fragment)
        }
    }

    private inner class CustomTarget(val host: ServerTarget) : Target {
        /**
         * The id is derived from the server key, which is how buildTargetList finds the existing
         * item for a server on the next rebuild.
         */
        override val id = host.key.hashCode()
        override val title = host.name
        override val iconRes = R.drawable.custom_selection_item
        override val isSelectable = true
        /**
         * The setter mirrors each write into selectedState, the observable form that bound views
         * can follow.
         */
        override var isSelected = false
            set(value) {
                field = value
                selectedState.set(value)
            }

        override val selectedState = ObservableField<Boolean>(false)
        override val clickListener: View.OnClickListener = View.OnClickListener {
            // A null selectionMode counts as not being in selection mode, so the click opens the
            // custom server screen with the server key under "target".
            if (viewModel.selectionMode.get() != true)
                NavActions.navigateWithArgs(NavControllerProvider.findNavController(this@SelectBroadcastTargetFragment),
                    R.id.action_open_custom_rtmp_target_fragment, bundleOf("target" to this.host.key)) else {
                isSelected = !isSelected
                updateDeleteButton()
            }
        }
        /**
         * A long click always selects the item and turns selection mode on, and returning true
         * consumes the event so the click listener does not also toggle it.
         */
        override val longClickListener = View.OnLongClickListener { _ ->
            isSelected = true
            viewModel.enterSelectionMode()
            updateDeleteButton()
            return@OnLongClickListener true
        }
    }

    companion object {
        /**
         * Returns a negative value when b1 has the lower order, which sorts custom servers in
         * ascending order.
         */
        private fun compareTargetOrder(b1: ServerTarget, b2: ServerTarget): Int {
            // Compares the orders directly, so orders far apart keep the correct sign.
            return b1.order.compareTo(b2.order)
        }
    }
}
