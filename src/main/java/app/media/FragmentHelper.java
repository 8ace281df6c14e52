/*
 * Looks up a fragment by tag in a FragmentManager and falls back to a supplier when none is
 * registered under that tag.
 */
package app.media;

import androidx.fragment.app.FragmentManager;

import app.topbar.ChildAwareFragment;

import com.bravaren.manycam.ui.controls.DrawerLayout;

import java.util.concurrent.Callable;

public class FragmentHelper {

    /**
     * Both a found fragment and a newly created one go through setDrawer, and setDrawer's result
     * is returned. Any exception, including a failed cast or a supplier failure, is rethrown
     * wrapped in a RuntimeException.
     */
    public static ChildAwareFragment attachFragment(String tag, FragmentManager manager, DrawerLayout drawer, Callable<? extends ChildAwareFragment> supplier)
    {
        try {
            ChildAwareFragment fragment = (ChildAwareFragment) manager.findFragmentByTag(tag);
            if (fragment == null)
                return supplier.call().setDrawer(drawer);
            return fragment.setDrawer(drawer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends ChildAwareFragment> T findOrCreate(String tag, FragmentManager manager, Callable<T> supplier)
    {
        try {
            // The cast is unchecked, so a mismatched type surfaces only where the caller uses the
            // result.
            T fragment = (T) manager.findFragmentByTag(tag);
            if (fragment == null)
                return supplier.call();
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
