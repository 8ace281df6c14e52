/*
 * Shows a vertical list of transitions from the activity-scoped TransitionViewModel and lets the
 * user pick one. onViewCreated binds the layout and observes viewModel.transitions. Each new list
 * goes to a ListAdapter, which diffs it against the old one and rebinds only the rows that
 * changed. Tapping an unlocked row passes its id to selectTransition. Tapping a locked row runs
 * the licence check and then opens the purchase dialog.
 */
package com.bravaren.manycam.ui.activity.start.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bravaren.manycam.R
import databinding.TransitionItemBinding
import databinding.TransitionSettingsBinding
import licensing.LicenceChecker
import navigation.NavControllerProvider
import util.NavActions
import viewmodel.TransitionViewModel

class TransitionSettingsFragment : Fragment(R.layout.transition_settings_fragment) {

    /**
     * One row's state. The id tells rows apart across list updates, and only isSelected and
     * isLocked are compared to decide whether a row must be rebound.
     */
    data class TransitionListItem(
        val id: Int,
        val title: String,
        val isSelected: Boolean,
        val isLocked: Boolean
    )

    /**
     * activityViewModels ties the view model to the host activity, so this fragment shares one
     * instance with the other fragments of that activity.
     */
    private val viewModelLazy = activityViewModels<TransitionViewModel>()
    val viewModel: TransitionViewModel
        get() = viewModelLazy.value

    private lateinit var adapter: TransitionAdapter

    fun navigateBack() {
        NavControllerProvider.findNavController(this).navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = TransitionSettingsBinding.bind(view)
        binding.viewModel = viewModel
        binding.root.setOnClickListener { /* swallow clicks on the root */ }
        binding.close.setOnClickListener { navigateBack() }

        binding.transitions.layoutManager = LinearLayoutManager(null, RecyclerView.VERTICAL, false)
        adapter = TransitionAdapter()
        binding.transitions.adapter = adapter

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so lists are
        // only submitted while the adapter's view exists.
        viewModel.transitions.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }
    }

    private inner class TransitionAdapter : ListAdapter<TransitionListItem, TransitionViewHolder>(TransitionDiffCallback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransitionViewHolder =
            TransitionViewHolder(TransitionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: TransitionViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
    }

    private inner class TransitionViewHolder(private val binding: TransitionItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(transition: TransitionListItem) {
            binding.viewModel = viewModel
            binding.transition = transition
            // requireContext throws if the fragment is not attached, so bind relies on rows being
            // bound only while the fragment is attached.
            binding.textColor = if (transition.isLocked) ContextCompat.getColor(requireContext(), R.color.text_grey)
            else ContextCompat.getColor(requireContext(), R.color.text_black)
            binding.root.setOnClickListener {
                when {
                    !transition.isLocked -> viewModel.selectTransition(transition.id)
                    else -> {
                        LicenceChecker.ensureLicence()
                        NavActions.navigate(
                            NavControllerProvider.findNavController(this@TransitionSettingsFragment),
                            R.id.action_show_purchase_licence_dialog_from_transition
                        )
                    }
                }
            }
        }
    }

    /**
     * Title is left out of the content check. For example, old {id 3, "Fade", false, false} and
     * new {id 3, "Fade in", false, false} count as equal, so row 3 is not rebound and keeps
     * showing "Fade".
     */
    private class TransitionDiffCallback : DiffUtil.ItemCallback<TransitionListItem>() {
        override fun areItemsTheSame(oldItem: TransitionListItem, newItem: TransitionListItem): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: TransitionListItem, newItem: TransitionListItem): Boolean =
            oldItem.isSelected == newItem.isSelected && oldItem.isLocked == newItem.isLocked
    }
}
