/*
 * Shows five buttons, forwards each click to the view model, and lines the buttons up in one
 * chain. The chain is vertical in portrait and horizontal otherwise. The binding is created in
 * onViewCreated, and applyLayout does nothing while it is null. On a configuration change the view
 * model is asked to refresh its orientation before the chain is rebuilt.
 */
package com.bravaren.manycam.ui.activity.start.main

import databinding.RightButtonsPaneBinding
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import viewmodel.RightButtonsViewModel
import orientation.Orientation

class RightButtonsPane : Fragment(R.layout.right_buttons_pane) {
    private val viewModel by activityViewModels<RightButtonsViewModel>()
    /**
     * Null until onViewCreated, so applyLayout is a no-op before then.
     */
    private var binding: RightButtonsPaneBinding? = null
    /**
     * Pixel gap between adjacent buttons in the chain; it is 0 until onViewCreated.
     */
    private var buttonSpacing = 0

    /**
     * Each click handler ignores its view and calls the matching view model method.
     */
    private fun onPrimaryButtonClicked(view: View?) {
        viewModel.onPrimaryButtonClick()
    }

    private fun onSecondaryButtonClicked(view: View?) {
        viewModel.onSecondaryButtonClick()
    }

    private fun onTertiaryButtonClicked(view: View?) {
        viewModel.onTertiaryButtonClick()
    }

    private fun onQuaternaryButtonClicked(view: View?) {
        viewModel.onQuaternaryButtonClick()
    }

    private fun onQuinaryButtonClicked(view: View?) {
        viewModel.onQuinaryButtonClick()
    }

    /**
     * The chain order is secondary, quinary, quaternary, tertiary, primary. Secondary gets no new
     * link here, so it keeps its cloned position. 3/4 are TOP/BOTTOM and 6/7 are START/END. For
     * example, with a spacing of 8px in portrait, the quaternary button's top sits 8px below the
     * quinary button's bottom.
     */
    private fun applyLayout(orientation: Orientation) {
        binding?.let {
            val layout: ConstraintLayout = it.root as ConstraintLayout
            val constraints = ConstraintSet()
            constraints.clone(layout)
            if (orientation == Orientation.PORTRAIT) {
                constraints.H(it.secondaryButton.id)
                constraints.H(it.quinaryButton.id)
                constraints.H(it.quaternaryButton.id)
                constraints.H(it.tertiaryButton.id)
                constraints.H(it.primaryButton.id)
                // chain the buttons top to bottom
                constraints.connect(it.quinaryButton.id, 3, it.secondaryButton.id, 4, buttonSpacing)
                constraints.connect(it.quaternaryButton.id, 3, it.quinaryButton.id, 4, buttonSpacing)
                constraints.connect(it.tertiaryButton.id, 3, it.quaternaryButton.id, 4, buttonSpacing)
                constraints.connect(it.primaryButton.id, 3, it.tertiaryButton.id, 4, buttonSpacing)
            } else {
                constraints.I(it.secondaryButton.id)
                constraints.I(it.quinaryButton.id)
                constraints.I(it.quaternaryButton.id)
                constraints.I(it.tertiaryButton.id)
                constraints.I(it.primaryButton.id)
                // chain the buttons start to end
                constraints.connect(it.quinaryButton.id, 6, it.secondaryButton.id, 7, buttonSpacing)
                constraints.connect(it.quaternaryButton.id, 6, it.quinaryButton.id, 7, buttonSpacing)
                constraints.connect(it.tertiaryButton.id, 6, it.quaternaryButton.id, 7, buttonSpacing)
                constraints.connect(it.primaryButton.id, 6, it.tertiaryButton.id, 7, buttonSpacing)
            }
            // Nothing changes on screen until the edited set is written back here.
            constraints.applyTo(layout)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The orientation is refreshed first, so getOrientation on the next line returns the
        // updated value.
        viewModel.updateOrientation()
        applyLayout(viewModel.getOrientation())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = RightButtonsPaneBinding.bind(view)
        val binding = binding ?: return
        binding.setViewModel(viewModel)
        // Uses the same spacing dimension as the left pane, so both panes keep equal gaps.
        buttonSpacing = resources.getDimensionPixelSize(R.dimen.lb_button_spacing)
        binding.primaryButton.setOnClickListener { onPrimaryButtonClicked(it) }
        binding.secondaryButton.setOnClickListener { onSecondaryButtonClicked(it) }
        binding.tertiaryButton.setOnClickListener { onTertiaryButtonClicked(it) }
        binding.quaternaryButton.setOnClickListener { onQuaternaryButtonClicked(it) }
        binding.quinaryButton.setOnClickListener { onQuinaryButtonClicked(it) }
        // Lays the chain out once at creation, after buttonSpacing is set, so the first layout
        // uses the real gap.
        applyLayout(viewModel.getOrientation())
    }
}
