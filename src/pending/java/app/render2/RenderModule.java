package app.render2;

import app.output.OutputManager;
import app.output.PhotoCapture;
import app.preview.TextureCache;
import app.contract.AuthFlow;
import app.stream.ListenerHub;

import app.preview.PreviewController;
import preview.PreviewRenderer;

/**
 * Each provide method returns a new instance per call. bindEnvironment returns the given
 * PhotoCapture itself, typed as AuthFlow.
 */
public class RenderModule {
    PreviewController provideEnvironment() {
        return new PreviewController();
    }

    OutputManager provideSettings() {
        return new OutputManager();
    }

    TextureCache provideMonitor() {
        return new TextureCache();
    }

    ListenerHub provideCodec() {
        return new ListenerHub();
    }

    PreviewRenderer provideSink() {
        return new PreviewRenderer();
    }

    PhotoCapture provideTracker() {
        return new PhotoCapture();
    }

    AuthFlow bindEnvironment(PhotoCapture context) {
        return context;
    }
}
