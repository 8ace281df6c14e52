package app.scene;

import app.output.OutputManager;

public final class RemoteControlViewModelAccessor
{
    /**
     * Lets injection code set the package-private outputManager field.
     */
    public static void setOutputManager(RemoteControlViewModel viewModel, OutputManager outputManager) {
        viewModel.outputManager = outputManager;
    }
}
