/*
 * Effect selector whose list comes from the registry under the title "Distortions".
 */
package app.effects;

public class DistortionSelectionFragment extends EffectSelectorFragment {
    @Override
    protected String getTitle() {
        return "Distortions";
    }

    @Override
    public String getScreenName() {
        return "distortion_selection_fragment";
    }
}
