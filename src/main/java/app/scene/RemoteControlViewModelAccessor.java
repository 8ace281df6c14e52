package app.scene;

import app.output.OutputManager;

public final class RemoteControlViewModelAccessor
{
    /**
     * Lets injection code set the package-private repository field.
     */
    public static void setRepository(RemoteControlViewModel viewModel, OutputManager repository) {
        viewModel.repository = repository;
    }
}
