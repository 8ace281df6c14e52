package app.render2;

import dagger.Module;
import dagger.Provides;

//PENDING import app.output.OutputManager;
//PENDING import app.output.PhotoCapture;
import app.preview.TextureCache;
//PENDING import app.contract.AuthFlow;
import app.stream.ListenerHub;

//PENDING import app.preview.PreviewController;
//PENDING import preview.PreviewRenderer;

/**
 * Each provide method returns a new instance per call. bindEnvironment returns the given
 * PhotoCapture itself, typed as AuthFlow.
 */
@Module
public class RenderModule {
//PENDING     @Provides
//PENDING     PreviewController provideEnvironment() {
//PENDING         return new PreviewController();
//PENDING     }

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

//PENDING     @Provides
//PENDING     PreviewRenderer provideSink() {
//PENDING         return new PreviewRenderer();
//PENDING     }

//PENDING     @Provides
//PENDING     PhotoCapture provideTracker() {
//PENDING         return new PhotoCapture();
//PENDING     }

//PENDING     @Provides
//PENDING     AuthFlow bindEnvironment(PhotoCapture context) {
//PENDING         return context;
//PENDING     }
}
