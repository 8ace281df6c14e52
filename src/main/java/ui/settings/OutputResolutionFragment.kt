/*
 * Lists every entry of ResolutionPresets.PRESETS as a radio row, and a tap sets that size on the
 * activity-scoped ResolutionViewModel. Each row asks the view model at bind time whether it is
 * checked. The observed resolution goes to setSelection only to tell the adapter which rows to
 * redraw. Back handling works as on the other settings screens: isBlocking returns true on both
 * paths.
 */
package ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.Size2
import app.session.ResolutionPresets
import app.topbar.ChildAwareFragment
import app.ui.binding.OutputResolutionSelectionFragmentBinding
import app.ui.binding.OutputResolutionItemBinding

class OutputResolutionFragment: ChildAwareFragment() {

    companion object {
        private const val FRAGMENT_ID = "output_resolution_selection_fragment_id"

        fun getFragmentId(): String {
            return FRAGMENT_ID
        }
    }

    private val viewModel: ResolutionViewModel by activityViewModels()

    override fun isBlocking(): Boolean {
        if (handleBackPressed()) {
            return true
        }
        dismiss()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        restoreChildren(savedInstanceState)
        val binding = OutputResolutionSelectionFragmentBinding.inflate(inflater)
        binding.root.setOnClickListener {
            // Intentionally blank
        }
        binding.backButton.setOnClickListener {
            isBlocking()
        }
        val recyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(null,
            RecyclerView.VERTICAL,
            false)
        val resolutionAdapter = ResolutionAdapter()
        recyclerView.adapter = resolutionAdapter
        // Each new value redraws only the previously selected row and the new one, not the whole
        // list.
        viewModel.getResolution().observe(viewLifecycleOwner, {
            resolutionAdapter.setSelection(it)
        })
        return binding.root
    }

    override fun getScreenName(): String {
        return FRAGMENT_ID
    }

    private inner class ResolutionAdapter: RecyclerView.Adapter<ResolutionViewHolder>() {

        /**
         * Remembers the last value passed in, so the next change can redraw that row. The checked
         * state itself comes from the view model.
         */
        private var selection: Size2? = null

        override fun onBindViewHolder(holder: ResolutionViewHolder, position: Int) {
            holder.bind(ResolutionPresets.PRESETS[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResolutionViewHolder {
            val binding = OutputResolutionItemBinding.inflate(LayoutInflater.from(requireContext()))
            return ResolutionViewHolder(binding)
        }

        override fun getItemCount(): Int {
            return ResolutionPresets.PRESETS.size
        }

        fun setSelection(newSelection: Size2) {
            val oldSelection = selection
            if (oldSelection != null) {
                // If a size is not among the presets, indexOf returns -1 for it, and it has no row
                // in this list.
                notifyItemChanged(ResolutionPresets.PRESETS.indexOf(oldSelection))
            }
            notifyItemChanged(ResolutionPresets.PRESETS.indexOf(newSelection))
            selection = newSelection
        }
    }

    private inner class ResolutionViewHolder(private val binding: OutputResolutionItemBinding):
        RecyclerView.ViewHolder(binding.root) {

        fun bind(value: Size2) {
            // The checked state is read from the view model on every bind, so a row shows a change
            // only once setSelection notifies it and it is rebound.
            binding.radioButton.isChecked = viewModel.isCurrentResolution(resolution = value)
            binding.itemTitle.text = value.toString()
            // The listener is set again on every bind, so a recycled row always sets the preset it
            // currently shows.
            binding.root.setOnClickListener {
                viewModel.setResolution(value)
            }
        }
    }
}
