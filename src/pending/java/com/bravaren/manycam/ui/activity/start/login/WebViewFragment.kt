/*
 * Shows a web page whose address comes from the "url" argument, loading nothing when that argument
 * is absent. The screen is left by navigating up whenever the activity-scoped WebViewViewModel's
 * closeRequested emits true, and the observer is tied to the view lifecycle so it stops with the
 * view.
 */
package com.bravaren.manycam.ui.activity.start.login

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import a7.WebViewLayoutBinding
import com.bravaren.manycam.R
import o8.WebViewViewModel
import t2.NavControllerProvider

class WebViewFragment : Fragment(R.layout.web_view_layout) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModel: WebViewViewModel by activityViewModels()

        val binding = WebViewLayoutBinding.bind(view)

        val url = arguments?.getString("url")

        url?.let {
            binding.webView.loadUrl(it)
            binding.webView.canGoBack()
        }

        viewModel.closeRequested.observe(viewLifecycleOwner, this::onCloseRequested)
    }

    private fun onCloseRequested(close: Boolean) {
        if (close) {
            NavControllerProvider.getNavController(this).navigateUp()
        }
    }
}
