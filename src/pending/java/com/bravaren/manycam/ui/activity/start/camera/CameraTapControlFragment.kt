/*
 * Shows tap controls over the camera, driven by the tapState stream of a view model shared with
 * the activity. Each new state cancels any pending timer and sets whether the controls show. When
 * they show, it picks the tap color, using the locked color if the camera has an audience, and
 * starts a five-second timer at full opacity. When the timer fires, a camera without an audience
 * is unlocked; otherwise the controls fade to 0.2 alpha.
 */
package com.bravaren.manycam.ui.activity.start.camera

import a7.CameraTapControlsFragmentLayoutBinding
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import k8.CameraTapControlViewModel
import k8.ConnectionViewModel
import java.util.concurrent.TimeUnit

class CameraTapControlFragment : Fragment(R.layout.camera_tap_controls_fragment_layout) {
    /**
     * Holds at most one pending timer; it is disposed before being replaced or when the fragment
     * pauses.
     */
    private var timerSubscription: Disposable? = null
    private val viewModel: CameraTapControlViewModel by activityViewModels()
    private lateinit var binding: CameraTapControlsFragmentLayoutBinding

    private fun updateState(state: ConnectionViewModel) {
        // Cancelling first stops a timer from an earlier state from unlocking or fading after a
        // newer state has arrived.
        timerSubscription?.dispose()

        binding.setShowControls(state.isVisible())

        if (!state.isVisible()) {
            return
        }

        if (state.hasAudience()) {
            binding.setTapColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.camera_tap_locked
                )
            )
        } else {
            binding.setTapColor(ContextCompat.getColor(requireContext(), R.color.camera_tap))
        }
        binding.setControlsAlpha(1.0f)

        timerSubscription = Observable.timer(5, TimeUnit.SECONDS)
            .subscribe {
                // The check reads the state that started this timer, not a later one; for example,
                // a state with an audience fades the controls to 0.2 after five seconds.
                if (!state.hasAudience()) {
                    // camera does not have audience unlock it
                    viewModel.unlock()
                } else {
                    // camera has audience hide it after timer expires.
                    binding.setControlsAlpha(0.2f)
                }
            }
    }

    override fun onPause() {
        super.onPause()

        // The cancelled timer is not restarted on resume; only the next tapState value starts a
        // new one.
        timerSubscription?.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = CameraTapControlsFragmentLayoutBinding.bind(view)

        binding.setViewModel(viewModel)

        viewModel.tapState().observe(viewLifecycleOwner) { updateState(it) }
    }
}
