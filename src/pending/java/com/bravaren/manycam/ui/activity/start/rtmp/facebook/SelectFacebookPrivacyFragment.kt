/*
 * Shows every PrivacyOption as a vertical list of tappable rows and records the one the user taps.
 * onViewCreated loads the title array, binds the layout and fills a PrivacyAdapter. Each
 * PrivacyViewHolder labels its row from privacyTitles by the option's ordinal and sends clicks to
 * onItemClicked. That handler stores the choice in the PrivacyViewModel, which is scoped to the
 * activity so the choice outlives this fragment, then pops the back stack to
 * stream_to_facebook_fragment.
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
import com.bravaren.manycam.R
import databinding.ItemPrivacyBinding
import databinding.SimpleEnumViewLayoutBinding
import rtmp.PrivacyOption
import rtmp.PrivacyViewModel
import util.PrivacyDiffCallback

class SelectFacebookPrivacyFragment
    : Fragment(R.layout.simple_enum_view_layout) {
    private lateinit var binding: SimpleEnumViewLayoutBinding
    private val viewModel by activityViewModels<PrivacyViewModel>()

    private inner class PrivacyViewHolder(private val binding: ItemPrivacyBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: PrivacyOption) {
            // Titles are looked up by ordinal, so facebook_stream_privacy_values must hold a title
            // for each PrivacyOption in declaration order; a shorter array throws
            // ArrayIndexOutOfBoundsException here.
            binding.titleView.text = privacyTitles[item.ordinal]
            binding.titleView.contentDescription = privacyTitles[item.ordinal]

            binding.rightActionButton.visibility = View.GONE

            binding.root.setOnClickListener { onItemClicked(item, it) }
        }
    }

    private inner class PrivacyAdapter
        : ListAdapter<PrivacyOption, PrivacyViewHolder>(PrivacyDiffCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrivacyViewHolder {
            val itemBinding = ItemPrivacyBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return PrivacyViewHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: PrivacyViewHolder, position: Int) {
            // The option is taken from the enum by position, so position 2 always shows the third
            // declared option, matching the order of the submitted list.
            val item = PrivacyOption.values()[position]
            holder.bind(item)
        }
    }

    // Assigned at the start of onViewCreated, before the adapter is created, so bind never reads
    // it uninitialized.
    private lateinit var privacyTitles: Array<String>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        privacyTitles = resources.getStringArray(R.array.facebook_stream_privacy_values)

        binding = SimpleEnumViewLayoutBinding.bind(view)
        binding.setTitle(R.string.privacy_title)

        binding.backButton.setOnClickListener { onBackClicked(it) }

        val privacyAdapter = PrivacyAdapter()

        binding.recyclerView.layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL,
            false
        )
        binding.recyclerView.adapter = privacyAdapter

        // all privacy options, in declaration order
        privacyAdapter.submitList(oa.k_2.b(PrivacyOption.values()))
    }

    private fun onBackClicked(view: View) {
        // go back
        findNavController().R()
    }

    private fun onItemClicked(privacy: PrivacyOption, view: View) {
        viewModel.selectPrivacy(privacy)
        // Passing false keeps stream_to_facebook_fragment on the stack and removes only the
        // screens above it.
        findNavController().popBackStack(R.id.stream_to_facebook_fragment, false)
    }
}
