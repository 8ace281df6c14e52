package app.render2;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import app.output.OutputManager;
import app.output.PhotoCapture;
import app.preview.TextureCache;
import app.contract.AuthFlow;
import app.stream.ListenerHub;

import app.preview.PreviewController;
import preview.PreviewRenderer;

/**
 * The preview controller, its renderer, the output manager and the photo capture are one each
 * for the graph; the other provide methods return a new instance per call. bindEnvironment returns the controller itself, typed as AuthFlow.
 */
@Module
public class RenderModule {
    @Provides
    @Singleton
    PreviewController provideEnvironment() {
        return new PreviewController();
    }

    @Provides
    @Singleton
    OutputManager provideSettings() {
        return new OutputManager();
    }

    @Provides
    TextureCache provideMonitor() {
        return new TextureCache();
    }

    @Provides
    ListenerHub provideCodec() {
        return new ListenerHub();
    }

    @Provides
    @Singleton
    PreviewRenderer provideSink() {
        return new PreviewRenderer();
    }

    @Provides
    @Singleton
    PhotoCapture provideTracker() {
        return new PhotoCapture();
    }

    @Provides
    AuthFlow bindEnvironment(PreviewController context) {
        return context;
    }
}
