/*
 * Lets the user pick a group from the list in the activity-scoped GroupViewModel, with
 * pull-to-refresh and a filter by name. onViewCreated wires the views and then observes the
 * model's groups, loading and error data. Every group update and every search edit ends in
 * showGroups, which sets the empty state and hands the list to the adapter. The clear button or a
 * back press closes the search field, and picking a group stores its id in the model and pops back
 * to stream_to_facebook_fragment.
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
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import databinding.SelectGroupBinding
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import model.GroupInfo
import rtmp.FacebookItemListAdapter
import rtmp.GroupViewModel
import util.Event
import util.hideKeyboard
import util.showKeyboard

class SelectGroupFragment()
    : Fragment(R.layout.select_facebook_target_layout) {
    private lateinit var binding: SelectGroupBinding
    private val viewModel by activityViewModels<GroupViewModel>()
    private val disposables = r9.a_2()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = SelectGroupBinding.bind(view)

        binding.setTitle(R.string.select_group_title)
        binding.setSearchVisible(false)

        binding.emptyText.text = getString(R.string.list_of_groups_empty)

        binding.backButton.setOnClickListener { onBackClicked(it) }

        val groupAdapter = FacebookItemListAdapter(::onGroupSelected)

        binding.recyclerView.layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL,
            false
        )

        binding.recyclerView.adapter = groupAdapter

        binding.swipeRefresh.setOnRefreshListener { onRefresh() }

        binding.searchButton.setOnClickListener { onSearchClicked(it) }
        binding.clearButton.setOnClickListener { onClearClicked(it) }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Null and empty text both mean no filter, which is the state that setText(null)
                // in onClearClicked produces.
                if (s.isNullOrEmpty()) {
                    // show all
                    showGroups(viewModel.groups.value)
                } else {
                    // case-insensitive match of the group name against the search text
                    val filteredList = viewModel.groups.value?.filter {
                        hb.g_2.d0(it.name, s, true)
                    }

                    showGroups(filteredList)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // The callback is tied to viewLifecycleOwner, so it is removed when this fragment's view
        // is destroyed; if activity is null, nothing is registered.
        activity
            ?.onBackPressedDispatcher
            ?.addCallback(viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // A back press during search only closes the search, and its cleared text
                        // restores the full list through onTextChanged; a second press leaves the
                        // screen.
                        if (binding.isSearchVisible) {
                            onClearClicked(binding.clearButton)
                        } else {
                            findNavController().R()
                        }
                    }
                })

        // The activity is handed over in a WeakReference before the observers below are attached.
        viewModel.setActivity(WeakReference(activity))

        viewModel.groups.observe(viewLifecycleOwner) { onGroupsChanged(it) }
        viewModel.loading.observe(viewLifecycleOwner) { onLoadingChanged(it) }
        viewModel.error.observe(viewLifecycleOwner) { onErrorChanged(it) }
    }

    private fun onRefresh() {
        // Only user swipes pass force = true; the spinner is then switched off by the loading
        // observer, not here.
        viewModel.refreshGroups(force = true)
    }

    /**
     * A group update always shows the whole list, even while search text is entered; the filter is
     * applied again only on the next text change.
     */
    private fun onGroupsChanged(groups: List<GroupInfo>?) {
        showGroups(groups)
    }

    private fun onLoadingChanged(loading: Boolean) {
        // The loading flag alone drives the spinner, so swipes and loads started by the model show
        // the same indicator.
        binding.swipeRefresh.isRefreshing = loading
    }

    private fun onErrorChanged(event: Event<String>) {
        ToastHelper.show(context, event.get())
    }

    private fun onBackClicked(view: View) {
        // go back
        findNavController().R()
    }

    private fun onGroupSelected(groupId: String) {
        viewModel.setGroup(groupId = groupId)
        // Passing false keeps stream_to_facebook_fragment on the stack and removes only the
        // screens above it.
        findNavController().popBackStack(R.id.stream_to_facebook_fragment, false)
    }

    private fun onSearchClicked(view: View) {
        binding.setSearchVisible(true)
        // show the keyboard shortly after the search field becomes visible
        ja.a_2.a(
            o9.a_2.p(
                20L,
                TimeUnit.MILLISECONDS,
                q9.b_2.c())
                .l { binding.searchInput.showKeyboard() },
            disposables)
    }

    private fun onClearClicked(view: View) {
        // The keyboard is hidden first; clearing the text then resets the list to all groups
        // through onTextChanged, and finally the field is hidden.
        binding.searchInput.hideKeyboard()
        binding.searchInput.setText(null)
        binding.setSearchVisible(false)
    }

    private fun showGroups(groups: List<GroupInfo>?) {
        binding.setEmpty(groups.isNullOrEmpty())

        // The cast holds because onViewCreated installs a FacebookItemListAdapter before the text
        // watcher and observers that lead here are attached.
        val adapter = binding.recyclerView.adapter as FacebookItemListAdapter
        adapter.submitList(groups)
    }
}
