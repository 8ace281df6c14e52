/*
 * Resolves data binding objects for three layouts. An inflated layout id is first turned into a
 * local constant from 1 to 3 through layoutIds. The root view's tag must then equal the expected
 * "layout/<name>_0" string before the matching binding class is built. Layout ids not in the table
 * yield null, which leaves them to other mappers such as the one from collectDependencies. A known
 * layout with a missing or unexpected tag throws instead.
 */
package com.bravaren.manycam;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.binding.OutputResolutionItemBindingImpl;
import app.ui.binding.OutputResolutionSelectionFragmentBindingImpl;
import app.ui.binding.SourcesSettingsFragmentBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Local constants start at 1 because SparseIntArray.get returns 0 for an absent key, so 0
     * means the layout is not one of these three.
     */
    private static final int LAYOUT_OUTPUTRESOLUTIONITEM = 1;

    private static final int LAYOUT_OUTPUTRESOLUTIONSELECTIONFRAGMENT = 2;

    private static final int LAYOUT_SOURCESSETTINGSFRAGMENT = 3;

    /**
     * Maps R.layout ids to the local constants; it is filled once in the static block and only
     * read afterwards.
     */
    private static final SparseIntArray layoutIds;

    static {
        layoutIds = new SparseIntArray(3);
        layoutIds.put(R.layout.output_resolution_item, LAYOUT_OUTPUTRESOLUTIONITEM);
        layoutIds.put(R.layout.output_resolution_selection_fragment, LAYOUT_OUTPUTRESOLUTIONSELECTIONFRAGMENT);
        layoutIds.put(R.layout.sources_settings_fragment, LAYOUT_SOURCESSETTINGSFRAGMENT);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Lists the library's base adapters mapper as a dependency alongside this one.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Example: a layout id that was never put in layoutIds gives 0, fails the check below, and
        // the method returns null without reading the tag.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A known layout whose root has no tag cannot be matched to a binding, so this is an
            // error rather than a null result.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_OUTPUTRESOLUTIONITEM: {
                    // Only the exact "_0" tag is accepted; any other tag on this layout reaches
                    // the throw below.
                    if ("layout/output_resolution_item_0".equals(tag)) {
                        return new OutputResolutionItemBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for output_resolution_item is invalid. Received: " + tag);
                }
                case  LAYOUT_OUTPUTRESOLUTIONSELECTIONFRAGMENT: {
                    if ("layout/output_resolution_selection_fragment_0".equals(tag)) {
                        return new OutputResolutionSelectionFragmentBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for output_resolution_selection_fragment is invalid. Received: " + tag);
                }
                case  LAYOUT_SOURCESSETTINGSFRAGMENT: {
                    if ("layout/sources_settings_fragment_0".equals(tag)) {
                        return new SourcesSettingsFragmentBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sources_settings_fragment is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is checked, and for these three layouts the method returns
            // null whether or not that tag matches.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Tags are "layout/<name>_0", the form the layouts above carry on their root.
        if ("layout/output_resolution_item_0".equals(tag)) {
            return R.layout.output_resolution_item;
        }
        if ("layout/output_resolution_selection_fragment_0".equals(tag)) {
            return R.layout.output_resolution_selection_fragment;
        }
        if ("layout/sources_settings_fragment_0".equals(tag)) {
            return R.layout.sources_settings_fragment;
        }
        // Any other tag, null included, gives 0, since equals called on a string literal is false
        // for null.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // 0 is the "_all" id; 1 is the only variable, the sources settings view model.
        switch (localId) {
            case 0: return "_all";
            case 1: return "viewModel";
        }
        // Ids other than 0 and 1 give null.
        return null;
    }
}
