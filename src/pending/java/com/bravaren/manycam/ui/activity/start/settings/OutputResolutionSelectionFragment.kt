/*
 * Shows the fixed list Const.Video.AVAILABLE_RESOLUTIONS with a checkbox marking the one selected
 * in the activity-scoped ResolutionViewModel. Tapping a row calls select on the view model. Rows
 * are redrawn only when the selection LiveData emits and the adapter asks for the old and new rows
 * to rebind. Each row reads its checked state from the view model at bind time, not from the
 * adapter.
 */
package com.bravaren.manycam.ui.activity.start.settings

import databinding.ResolutionItemBinding
import databinding.ResolutionListBinding
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import video.Resolution
import com.bravaren.manycam.R
import common.Const
import viewmodel.ResolutionViewModel

class OutputResolutionSelectionFragment
    : Fragment(R.layout.output_resolution_selection_fragment) {
    private val viewModel: ResolutionViewModel by activityViewModels()

    fun navigateBack() {
        findNavController().R()
    }

    private fun onBackClicked() {
        navigateBack()
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = ResolutionListBinding.bind(view)
        binding.root.setOnClickListener { }
        binding.buttonBack.setOnClickListener { onBackClicked() }

        val listView = binding.recyclerView
        listView.layoutManager = LinearLayoutManager(null, RecyclerView.VERTICAL, false)
        val adapter = ResolutionAdapter()
        listView.adapter = adapter

        viewModel.selection.observe(viewLifecycleOwner) { adapter.setSelection(it) }
    }

    private inner class ResolutionViewHolder(private val binding: ResolutionItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private fun onItemClicked(value: Resolution) {
            viewModel.select(value)
        }

        fun bind(value: Resolution) {
            binding.checkbox.isChecked = viewModel.isSelected(value)
            binding.resolutionLabel.text = value.toString()
            // The listener is set again on every bind because holders are recycled across
            // positions.
            binding.root.setOnClickListener { onItemClicked(value) }
        }
    }

    private inner class ResolutionAdapter : RecyclerView.Adapter<ResolutionViewHolder>() {
        /**
         * Remembers the last emitted selection only so the next change can rebind that row; the
         * checkbox state never reads it.
         */
        private var selected: Resolution? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResolutionViewHolder {
            val binding = ResolutionItemBinding.inflate(LayoutInflater.from(requireContext()))
            return ResolutionViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ResolutionViewHolder, position: Int) {
            holder.bind(Const.Video.AVAILABLE_RESOLUTIONS[position])
        }

        override fun getItemCount(): Int {
            return Const.Video.AVAILABLE_RESOLUTIONS.size
        }

        /**
         * For a list [a, b, c] with a selected, selecting c rebinds positions 0 and 2 and nothing
         * else. On the first emission selected is null, so only the new row is rebound.
         */
        fun setSelection(newSelection: Resolution) {
            selected?.apply {
                notifyItemChanged(Const.Video.AVAILABLE_RESOLUTIONS.indexOf(this))
            }
            notifyItemChanged(Const.Video.AVAILABLE_RESOLUTIONS.indexOf(newSelection))
            selected = newSelection
        }
    }
}
