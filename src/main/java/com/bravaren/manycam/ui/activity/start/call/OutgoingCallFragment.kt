/*
 * Shows the outgoing-call screen by binding its layout to the OutgoingCallViewModel shared with
 * the host activity; the layout's binding expressions read that model, and the fragment has no
 * other logic.
 */
package com.bravaren.manycam.ui.activity.start.call

import a7.OutgoingCallFragmentLayoutBinding
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import j8.OutgoingCallViewModel

class OutgoingCallFragment : Fragment(R.layout.outgoing_call_fragment_layout) {
    private val viewModel: OutgoingCallViewModel by activityViewModels()
    private lateinit var binding: OutgoingCallFragmentLayoutBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = OutgoingCallFragmentLayoutBinding.bind(view)

        binding.setViewModel(viewModel)
    }
}
