/*
 * Shows help pages in a ViewPager with a row of bullet dots, one per page. Selecting a page tells
 * HelpPagerAdapter which page is active and moves the green highlight to that page's dot. onResume
 * marks the current page active again, and onPause deactivates the adapter. Tapping the close
 * image finishes the activity.
 */
package com.bravaren.manycam.ui.activity.help;

import android.graphics.Color;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravaren.manycam.R;

public class HelpActivity extends AppCompatActivity {
    private static final String TAG = HelpActivity.class.getSimpleName();

    private HelpPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * Built once in onCreate from the adapter's page count; highlightDot indexes into it by page
     * position.
     */
    private TextView[] dots;



    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            pagerAdapter.setActivePage(position);
            highlightDot(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        dotsLayout = (LinearLayout) findViewById(R.id.layout_dots);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        dots = createDots();

        ImageView close = (ImageView)findViewById(R.id.activity_help_close);
        assert close != null;
        close.setOnClickListener(closeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity does not fire onPageSelected for the page already on screen,
        // so the active page is set here.
        pagerAdapter.setActivePage(viewPager.getCurrentItem());
    }

    @Override
    protected void onPause() {
        super.onPause();
        pagerAdapter.deactivate();
    }

    private TextView[] createDots() {
        // Clears the container first so the dots match this adapter's count exactly. Dot 0 starts
        // green because the pager begins on page 0.
        dotsLayout.removeAllViews();

        int count = pagerAdapter.getCount();
        TextView[] dots = new TextView[count];

        for (int i = 0; i < count; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(40);
            dots[i].setTextColor(i == 0 ? Color.GREEN : Color.WHITE);
            dotsLayout.addView(dots[i]);
        }

        return dots;
    }

    /**
     * Paints every dot white, then the selected one green; with 4 pages and num 2, dots 0, 1 and 3
     * end white and dot 2 green.
     */
    private void highlightDot(int num) {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            dots[i].setTextColor(Color.WHITE);
        }

        dots[num].setTextColor(Color.GREEN);
    }
}
