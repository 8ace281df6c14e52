/*
 * Feeds a fixed three-page help pager. Each page is built fresh from a position argument, and the
 * page fragment reads that argument back to title itself. The active-page and deactivate hooks
 * give the pager's owner something to call, but they have nothing to do here.
 */
package com.bravaren.manycam.ui.activity.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravaren.manycam.R;

/**
 * The help pager's pages. The code gives no help content, so each page is a placeholder: a solid
 * image and a short title.
 */
public class HelpPagerAdapter extends FragmentPagerAdapter {
    private static final int PAGE_COUNT = 3;

    public HelpPagerAdapter(FragmentManager fm) {
        // With this behaviour only the page on screen reaches RESUMED; the other pages stop at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // The position travels in the arguments Bundle, which a fragment keeps when it is
        // recreated, unlike constructor fields.
        Bundle args = new Bundle();
        args.putInt(PlaceholderPage.ARG_PAGE, position);
        Fragment page = new PlaceholderPage();
        page.setArguments(args);
        return page;
    }

    /**
     * A placeholder page has nothing to start when it becomes active.
     */
    public void setActivePage(int position) {
    }

    /**
     * Nor anything to stop while the activity is paused.
     */
    public void deactivate() {
    }

    public static class PlaceholderPage extends Fragment {
        static final String ARG_PAGE = "page";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.help_page, container, false);
            // requireArguments throws if the arguments are missing. Titles count from one:
            // position 0 shows page 1 of 3.
            int page = requireArguments().getInt(ARG_PAGE);
            ((TextView) view.findViewById(R.id.help_page_title))
                    .setText(getString(R.string.help_page_title, page + 1, PAGE_COUNT));
            return view;
        }
    }
}
