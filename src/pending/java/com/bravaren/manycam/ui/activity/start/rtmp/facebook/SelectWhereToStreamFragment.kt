/*
 * Lists every ShareTarget as a tappable row, titled from the facebook_stream_targets string array,
 * and routes the user on from the choice. A tap first stores the target in the activity-scoped
 * WhereToStreamViewModel. It then navigates to the privacy, group or page picker for timeline,
 * group and page targets respectively. The adapter and holder are inner classes so they can read
 * the fragment's titles, view model and navigation controller.
 */
package com.bravaren.manycam.ui.activity.start.rtmp.facebook

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemFacebookTargetBinding
import databinding.SimpleEnumViewLayoutBinding
import utils.NavActions
import utils.ShareTargetDiffCallback
import com.bravaren.manycam.R
import streaming.ShareTarget
import streaming.WhereToStreamViewModel

class SelectWhereToStreamFragment : Fragment(R.layout.simple_enum_view_layout) {
    private lateinit var binding: SimpleEnumViewLayoutBinding
    /**
     * Indexed by ShareTarget ordinal, so the array needs an entry for each enum value, in
     * declaration order. It must be assigned before any row binds.
     */
    private lateinit var whereToPostTitles: Array<String>
    private val viewModel: WhereToStreamViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = SimpleEnumViewLayoutBinding.bind(view)

        binding.title = R.string.where_to_post_title

        binding.backButton.setOnClickListener {
            findNavController().popBackStack()
        }
        val adapter = TargetListAdapter()
        binding.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        // Submits all enum values in declaration order, and onBindViewHolder relies on that order.
        adapter.submitList(ShareTarget.values().toList())
        whereToPostTitles = resources.getStringArray(R.array.facebook_stream_targets)
    }

    private inner class TargetListAdapter : ListAdapter<ShareTarget, TargetViewHolder>(ShareTargetDiffCallback()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetViewHolder {
            return TargetViewHolder(
                ItemFacebookTargetBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }

        override fun onBindViewHolder(holder: TargetViewHolder, position: Int) {
            // Reads the target from values() by position rather than from the submitted list. This
            // gives the same target only while the submitted list is exactly values() in order;
            // for example, position 1 binds the second declared target.
            holder.bind(ShareTarget.values()[position])
        }
    }

    private inner class TargetViewHolder(private val binding: ItemFacebookTargetBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ShareTarget) {
            // Both the title and the content description come from the entry at the target's
            // ordinal, so ordinal 2 reads the third string.
            binding.title.text = whereToPostTitles[item.ordinal]
            binding.title.contentDescription = whereToPostTitles[item.ordinal]
            binding.root.setOnClickListener {
                onItemClick(item)
            }
        }

        private fun onItemClick(item: ShareTarget) {
            // The selection is stored before navigating, so a target with no further screen is
            // still recorded.
            viewModel.selectShareTarget(item)
            when (item) {
                ShareTarget.ShareOnTimeline -> {
                    NavActions.navigate(findNavController(), R.id.action_select_facebook_privacy_from_where_to)
                }
                ShareTarget.ShareInGroup ->
                    NavActions.navigate(findNavController(), R.id.action_select_facebook_group_from_where_to)
                ShareTarget.ShareOnPage ->
                    NavActions.navigate(findNavController(), R.id.action_select_facebook_page_from_where_to)
                else -> {
                }
            }
        }

    }
}
