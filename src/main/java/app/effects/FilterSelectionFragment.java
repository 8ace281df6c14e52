/*
 * Effect selector listing the registry's shaders filed under the title "Filters".
 */
package app.effects;

public class FilterSelectionFragment extends EffectSelectorFragment {
    @Override
    protected String getTitle() {
        return "Filters";
    }

    @Override
    public String getScreenName() {
        return "filter_selection_fragment";
    }
}
