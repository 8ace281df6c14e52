/*
 * Lists every PrivacyOption as a tappable row and reports the tapped one back through an
 * activity-scoped PrivacyViewModel before navigating up. onViewCreated binds the layout, fills a
 * RecyclerView adapter with the enum values and loads the display titles. Each view holder looks
 * up its title by the option's ordinal and, on click, stores the option and pops this screen. The
 * back button only navigates up, leaving the stored privacy unchanged.
 */
package com.bravaren.manycam.ui.activity.start.rtmp.youtube

import a7.SimpleEnumItemBinding
import a7.SimpleEnumViewLayoutBinding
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
import b9.ObjectDiffCallback
import com.bravaren.manycam.R
import v8.PrivacyOption
import v8.PrivacyViewModel

class SelectYoutubePrivacyFragment : Fragment(R.layout.simple_enum_view_layout) {

    /**
     * Titles are indexed by PrivacyOption ordinal, so the string array needs one entry per option
     * in enum order. Rows read it when they are bound, after onViewCreated has assigned it.
     */
    private lateinit var privacyTitles: Array<String>

    private lateinit var binding: SimpleEnumViewLayoutBinding
    // Shared with the activity so the chosen privacy is visible to the calling screen
    private val viewModel : PrivacyViewModel by activityViewModels()

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        binding = SimpleEnumViewLayoutBinding.bind(v)
        binding.apply {
            setTitle(R.string.privacy_title)
            backButton.setOnClickListener { findNavController().navigateUp() }

            val adapter = PrivacyAdapter()
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = adapter
            // The list is the full enum in declaration order, which onBindViewHolder depends on.
            adapter.submitList(PrivacyOption.values().toList())
        }

        privacyTitles = resources.getStringArray(R.array.youtube_stream_privacy_names)
    }

    private inner class PrivacyAdapter :
        ListAdapter<PrivacyOption, PrivacyViewHolder>(ObjectDiffCallback<PrivacyOption>()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrivacyViewHolder {
            val itemBinding = SimpleEnumItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false)
            return PrivacyViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: PrivacyViewHolder, position: Int) {
            // Reads from values() instead of getItem, so each position must match the order of the
            // submitted list.
            holder.bind(PrivacyOption.values()[position])
        }

    }

    private inner class PrivacyViewHolder(private val binding: SimpleEnumItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: PrivacyOption) {
            binding.titleText.text = privacyTitles[item.ordinal]
            binding.titleText.contentDescription = privacyTitles[item.ordinal]
            // Hides the item's trailing action, since a tap on the whole row is the only action.
            binding.rightActionButton.visibility = View.GONE

            // Stores the choice before navigating, so the previous screen can read it from the
            // shared view model once it is shown again.
            binding.root.setOnClickListener {
                viewModel.setPrivacy(item)
                findNavController().navigateUp()
            }
        }
    }
}
