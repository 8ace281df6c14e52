package app.render2;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

//PENDING import app.output.OutputManager;
//PENDING import app.output.PhotoCapture;
import app.preview.TextureCache;
import app.contract.AuthFlow;
import app.stream.ListenerHub;

import app.preview.PreviewController;
import preview.PreviewRenderer;

/**
 * The preview controller and its renderer are one each for the graph; the other provide methods
 * return a new instance per call. bindEnvironment returns the controller itself, typed as AuthFlow.
 */
@Module
public class RenderModule {
    @Provides
    @Singleton
    PreviewController provideEnvironment() {
        return new PreviewController();
    }

//PENDING     @Provides
//PENDING     OutputManager provideSettings() {
//PENDING         return new OutputManager();
//PENDING     }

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

//PENDING     @Provides
//PENDING     PhotoCapture provideTracker() {
//PENDING         return new PhotoCapture();
//PENDING     }

    @Provides
    AuthFlow bindEnvironment(PreviewController context) {
        return context;
    }
}
