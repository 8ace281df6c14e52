/*
 * Lets the user pick one Facebook page from the list held by the activity-scoped
 * SelectPageViewModel, which loads, refreshes and stores the choice. The view model's pages,
 * refresh state and toast events drive the screen. The search field filters the current list
 * locally by name and never asks the view model. Choosing a page records it and returns to the
 * stream_to_facebook_fragment destination, while the back key closes an open search before it
 * leaves the screen.
 */
package com.bravaren.manycam.ui.activity.start.rtmp.facebook

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import databinding.SelectFacebookTargetLayoutBinding
import utils.KeyboardUtils
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import model.FacebookPage
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import streaming.FacebookItemListAdapter
import streaming.SelectPageViewModel

class SelectPageFragment : Fragment(R.layout.select_facebook_target_layout) {
    private lateinit var binding: SelectFacebookTargetLayoutBinding
    /**
     * Scoped to the activity, so its pages and selection are shared with any other fragment of the
     * same activity that requests this view model.
     */
    private val viewModel by activityViewModels<SelectPageViewModel>()

    /**
     * Holds the keyboard timer subscriptions started by onSearchClick.
     */
    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = SelectFacebookTargetLayoutBinding.bind(view)

        binding.title = R.string.select_page_title
        binding.searchVisible = false

        binding.emptyText.text = getString(R.string.list_of_pages_empty)

        binding.backButton.setOnClickListener {
            findNavController().popBackStack()
        }
        // The adapter calls onPageSelected with the id of the tapped page.
        val adapter = FacebookItemListAdapter(::onPageSelected)
        binding.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = adapter

        binding.swipeRefresh.setOnRefreshListener {
            viewModel.refresh()
        }

        binding.searchButton.setOnClickListener {
            onSearchClick()
        }

        binding.clearButton.setOnClickListener {
            onClearClick()
        }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty query shows the full list again, and clearing the field in onClearClick
                // also produces one.
                if (s.isNullOrEmpty()) {
                    onPagesChanged(viewModel.pages.value)
                } else {
                    // Filters whatever list the view model holds at this moment and matches the
                    // query anywhere in the name, ignoring case, so "gam" matches "My Gaming
                    // Page". If no list has loaded yet, the result is null and the empty message
                    // shows.
                    val filteredPages = viewModel.pages.value?.filter {
                        it.name.contains(s, ignoreCase = true)
                    }
                    onPagesChanged(filteredPages)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // Registered against the view lifecycle, so it goes away with the view. While search is
        // open, back only closes the search.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.searchVisible) {
                    onClearClick()
                } else {
                    findNavController().popBackStack()
                }
            }
        })

        // The host activity is wrapped weakly, so the view model does not keep it alive.
        viewModel.setActivity(WeakReference(activity))
        viewModel.pages.observe(viewLifecycleOwner) {
            onPagesChanged(it)
        }
        viewModel.isRefreshing.observe(viewLifecycleOwner) {
            binding.swipeRefresh.isRefreshing = it
        }
        viewModel.toastMessage.observe(viewLifecycleOwner) { event ->
            ToastHelper.show(context, event.getContentIfNotHandled())
        }
    }

    private fun onPageSelected(pageId: String) {
        viewModel.selectPage(pageId)
        // Pops every destination above stream_to_facebook_fragment. Because inclusive is false,
        // that destination itself stays on the stack.
        findNavController().popBackStack(R.id.stream_to_facebook_fragment, false)
    }

    private fun onPagesChanged(pages: List<FacebookPage>?) {
        // A null list and an empty list both show the empty message.
        binding.empty = pages.isNullOrEmpty()
        (binding.recyclerView.adapter as FacebookItemListAdapter).submitList(pages)
    }

    private fun onSearchClick() {
        binding.searchVisible = true
        // Show the keyboard on the main thread shortly after the search field is shown
        Completable.timer(20, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                showKeyboard()
            }.addTo(disposables)
    }

    private fun showKeyboard() {
        KeyboardUtils.showKeyboard(binding.searchInput)
    }

    private fun onClearClick() {
        // Hides the keyboard before the field is hidden. Clearing the text fires onTextChanged
        // with an empty value, which restores the unfiltered list.
        KeyboardUtils.hideKeyboard(binding.searchInput)
        binding.searchInput.text = null
        binding.searchVisible = false
    }

}
