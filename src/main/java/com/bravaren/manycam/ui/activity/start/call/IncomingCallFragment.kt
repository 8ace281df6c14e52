/*
 * Shows the incoming-call screen, bound to an IncomingCallViewModel shared with the host activity.
 * The model's callViewsVisible stream shows or hides the call button and its label. Hiding anchors
 * the camera button to both parent edges so it sits centered, and showing anchors it just left of
 * the call button. While the view exists, back presses go to the view model.
 */
package com.bravaren.manycam.ui.activity.start.call

import a7.IncomingCallFragmentLayoutBinding
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import j8.IncomingCallViewModel

class IncomingCallFragment : Fragment(R.layout.incoming_call_fragment_layout) {
    /**
     * activityViewModels returns the instance scoped to the host activity, so other fragments of
     * that activity share the same model and state.
     */
    private val viewModel: IncomingCallViewModel by activityViewModels()
    /**
     * Set in onViewCreated; both layout helpers read it, so they may only run after that point.
     */
    private lateinit var binding: IncomingCallFragmentLayoutBinding

    private fun hideCallViews() {
        binding.callButton.visibility = View.GONE
        binding.callButtonLabel.visibility = View.GONE

        // The cast assumes the layout root is a ConstraintLayout and throws ClassCastException
        // otherwise.
        val constraintLayout = binding.root as ConstraintLayout

        val constraintSet = ConstraintSet()
        // Cloning copies the current constraints, so applying the set changes only the camera
        // button's anchors and keeps everything else as laid out.
        constraintSet.clone(constraintLayout)

        // Center the cameraButton
        constraintSet.connect(
            binding.cameraButton.id, ConstraintSet.START,
            ConstraintSet.PARENT_ID, ConstraintSet.START
        )
        constraintSet.connect(
            binding.cameraButton.id, ConstraintSet.END,
            ConstraintSet.PARENT_ID, ConstraintSet.END
        )

        // Apply the changes to the root view
        constraintSet.applyTo(constraintLayout)
    }

    private fun showCallViews() {
        binding.callButton.visibility = View.VISIBLE
        binding.callButtonLabel.visibility = View.VISIBLE

        val constraintLayout = binding.root as ConstraintLayout

        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)

        // Bring the cameraButton back to its original place.
        constraintSet.connect(
            binding.cameraButton.id, ConstraintSet.END,
            binding.callButton.id, ConstraintSet.START
        )
        // Clearing START removes the parent-start anchor that hideCallViews added; otherwise the
        // button would stay stretched between the parent start and the call button.
        constraintSet.clear(binding.cameraButton.id, ConstraintSet.START)

        // Apply the changes to the root view
        constraintSet.applyTo(constraintLayout)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        binding = IncomingCallFragmentLayoutBinding.bind(root)

        binding.setViewModel(viewModel)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // binding is never touched afterwards; each emitted value re-applies the whole layout
        // change.
        viewModel.callViewsVisible().observe(viewLifecycleOwner) {
            if (it) {
                showCallViews()
            } else {
                hideCallViews()
            }
        }
        viewModel.callViewsVisible().observe(viewLifecycleOwner) {
            if (it) {
                showCallViews()
            } else {
                hideCallViews()
            }
        }

        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    viewModel.onBackPressed()
                }
            },
        )
    }
}
