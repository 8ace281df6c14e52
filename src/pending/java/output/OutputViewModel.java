package output;

import android.content.Context;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.di2.Injector;
import app.output.Output;
import app.output.OutputManager;
import app.output.OutputType;

import com.bravaren.manycam.account.DisposableViewModel;

import schedulers.Schedulers;

import disposables.Disposable;

import pair.DisposablePair;

import stream.Optional;
import stream.Stream;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds the source list and the selection for the output panel; video calls swap in a separate
 * source list.
 */
public class OutputViewModel extends DisposableViewModel {

    private final MutableLiveData<Integer> selectedIndex;
    private final MutableLiveData<OutputViewState> selectedSource;
    private final MutableLiveData<Integer> scrollTarget;
    private final MutableLiveData<Integer> labelRefresh;
    private final MutableLiveData<Object> resetSignal;
    private final ArrayList<SourceItem> sources = new ArrayList<>();
    private int previousIndex;
    OutputManager session;
    WeakReference<Context> contextRef;
    private final SparseArray<DisposablePair<Disposable, Disposable>> sourceSubscriptions = new SparseArray<>();


    public OutputViewModel() {
        Injector.inject(this);
        loadDefaultSources();
        // Index 1 is the second default source, the screen source.
        selectedIndex = new MutableLiveData<>(1);
        SourceItem source = sources.get(1);
        selectedSource = new MutableLiveData<>(source);
        scrollTarget = new MutableLiveData<>();
        labelRefresh = new MutableLiveData<>();
        resetSignal = new MutableLiveData<>();

        // Session events are subscribed to on the io scheduler, and their handlers post to
        // LiveData.
        addDisposable(session.observeStarted().subscribeOn(Schedulers.io()).subscribe(this::onSessionChanged));
        addDisposable(session.observeStopped().subscribeOn(Schedulers.io()).subscribe(this::onSessionStopped));
    }

    private static boolean matchesSource(OutputType outputType, SourceItem sourceItem){
        return sourceItem.getType() == outputType;
    }

    private void onSessionChanged(Output start){
        if(start.getSource() == OutputType.VideoCall){
            // A video call replaces the source list; remember the selection to restore afterwards
            clearSources();
            addSource(new VideoCallSource());
            addSource(new AppSource(contextRef.get()));
            // Saved before switching to the call list so onSessionStopped can restore it.
            previousIndex = Objects.requireNonNull(selectedIndex.getValue());
            // Posted, since session callbacks may run off the main thread.
            selectedIndex.p(0);
            resetSignal.m(new Object());
        }

        Optional<SourceItem> sourceItem = findSource(start.getSource());
        if(sourceItem.isPresent()){
            SourceItem item = sourceItem.get();
            item.setOutput(start);
            // indexOf is -1 only if the item is not in the list; findSource only returns list
            // items.
            selectedIndex.m(sources.indexOf(item));
            selectedSource.m(sourceItem.orNull());
        }
    }

    private void onSessionStopped(Output stop){
        if(stop.getSource() == OutputType.VideoCall){
            clearSources();
            loadDefaultSources();
            // previousIndex must be valid in the reloaded default list, which has three entries.
            selectedIndex.p(previousIndex);
            resetSignal.m(new Object());
            selectedSource.m(sources.get(previousIndex));
        } else {
            Optional<SourceItem> sourceItem = findSource(stop.getSource());
            if(sourceItem.isPresent()){
                SourceItem item = sourceItem.get();
                item.clear();
                selectedIndex.m(sources.indexOf(item));
                selectedSource.m(sourceItem.get());
            }
        }
    }

    private void addSource(SourceItem item){
        sources.add(item);
        Disposable video = item.observeVideo().subscribeOn(Schedulers.io()).subscribe(r -> onSourceVideoChanged(item, r));
        Disposable audio = item.observeAudio().subscribeOn(Schedulers.io()).subscribe(r -> onSourceAudioChanged(item, r));
        // Keyed by item id, so sources need distinct ids for clearSources to dispose the right
        // pair.
        sourceSubscriptions.append(item.getId(), new DisposablePair<>(video, audio));
    }

    private void clearSources(){
        for(SourceItem source : sources){
            source.clear();
            DisposablePair<Disposable, Disposable> subs = sourceSubscriptions.get(source.getId());
            // Every listed source has an entry, as addSource is the only way items join the list.
            subs.first().dispose();
            subs.second().dispose();
            sourceSubscriptions.remove(source.getId());
        }

        sources.clear();
    }

    private void loadDefaultSources(){
        clearSources();
        addSource(new CameraSource(contextRef.get()));
        addSource(new ScreenSource(contextRef.get()));
        addSource(new AppSource(contextRef.get()));
    }

    private Optional<SourceItem> findSource(OutputType outputType){
        return Stream.of(sources)
                .filter(item -> matchesSource(outputType, item))
                .findFirst();
    }

    private SourceItem currentSource(){
        return sources.get(getSelectedIndex());
    }

    private void onSourceVideoChanged(SourceItem source, Object signal){
        // Video changes reach the panel as full item refreshes, audio changes only as label
        // refreshes.
        scrollTarget.m(sources.indexOf(source));
    }

    private void onSourceAudioChanged(SourceItem source, Object signal){
        labelRefresh.m(sources.indexOf(source));
    }

    public boolean isSourceActive(){
        return session.isSourceActive(getCurrentSourceType());
    }

    public void selectSource(OutputType outputType){
        for(SourceItem source : sources){
            if(source.getType() == outputType){
                // With duplicate types, the last match stays selected.
                selectIndex(sources.indexOf(source));
            }
        }
    }

    public void selectIndex(int index){
        if(getSelectedIndex() != index){
            // Posted, so getSelectedIndex may still return the old value until the post runs.
            selectedIndex.p(index);
            SourceItem current = sources.get(index);
            selectedSource.m(current);
        }
    }

    public void toggleCurrent(){
        session.stopOutputsOfSource(getCurrentSourceType());
    }

    public LiveData<OutputViewState> getSelectedLive(){
        return selectedSource;
    }

    public int getSelectedIndex(){
        return Objects.requireNonNull(selectedIndex.getValue());
    }

    public LiveData<Object> getResetSignal(){
        return resetSignal;
    }

    public LiveData<Integer> getLabelRefresh(){
        return labelRefresh;
    }

    public LiveData<Integer> getScrollTarget(){
        return scrollTarget;
    }

    public ArrayList<SourceItem> getSources(){
        return sources;
    }

    public OutputType getCurrentSourceType(){
        return currentSource().getType();
    }
}
