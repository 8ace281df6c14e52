/*
 * Assigns the view model's injected context reference and session directly, so code in this
 * package can provide them without the injector.
 */
package output;

import android.content.Context;

import app.output.OutputManager;

import java.lang.ref.WeakReference;

public final class ViewModelSetters {

    public static void setContextRef(OutputViewModel vm, WeakReference<Context> contextRef){
        vm.contextRef = contextRef;
    }

    public static void setSession(OutputViewModel vm, OutputManager manager){
        vm.session = manager;
    }
}
