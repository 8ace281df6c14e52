/*
 * Holds the output source list and the current selection as LiveData for OutputControlPanel.
 * Session starts and stops from OutputManager are observed on the main thread. A video call swaps
 * the three default sources for a two-item call list and restores the earlier selection when it
 * stops, while other outputs bind to or clear the matching source. Each source's change streams
 * are subscribed when it is added, disposed when the list is cleared, and feed per-index refresh
 * signals.
 */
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

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import app.util4.DisposablePair;

import app.functional.Optional;
import app.functional.Stream;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import javax.inject.Inject;

public class OutputViewModel extends DisposableViewModel {

    /**
     * selectedIndex and selectedSource describe the same selection; resetSignal carries a fresh
     * object each time the list is replaced.
     */
    private final MutableLiveData<Integer> selectedIndex;
    private final MutableLiveData<OutputViewState> selectedSource;
    private final MutableLiveData<Integer> scrollTarget;
    private final MutableLiveData<Integer> labelRefresh;
    private final MutableLiveData<Object> resetSignal;
    private final ArrayList<SourceItem> sources = new ArrayList<>();
    /**
     * The selection saved when a video call replaces the list, and restored when the call stops.
     */
    private int previousIndex;
    @Inject OutputManager session;
    @Inject WeakReference<Context> contextRef;
    /**
     * Video and text-change subscriptions for each source, keyed by source id; ids must be unique
     * across the list for clearSources to find each pair.
     */
    private final SparseArray<DisposablePair<Disposable, Disposable>> sourceSubscriptions = new SparseArray<>();


    public OutputViewModel() {
        Injector.inject(this);
        loadDefaultSources();
        // The selection starts at index 1, the second default source.
        selectedIndex = new MutableLiveData<>(1);
        SourceItem source = sources.get(1);
        selectedSource = new MutableLiveData<>(source);
        scrollTarget = new MutableLiveData<>();
        labelRefresh = new MutableLiveData<>();
        resetSignal = new MutableLiveData<>();

        // Session events come from the outputs' threads; their handlers set LiveData, so they run
        // on the main thread.
        addDisposable(session.observeStarted().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSessionChanged));
        addDisposable(session.observeStopped().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSessionStopped));
    }

    private static boolean matchesSource(OutputType outputType, SourceItem sourceItem){
        return sourceItem.getMode() == outputType;
    }

    private void onSessionChanged(Output start){
        if(start.getSource() == OutputType.VideoCall){
            // A video call replaces the source list; remember the selection to restore afterwards
            clearSources();
            addSource(new VideoCallButton());
            addSource(new SnapshotButton(contextRef.get()));
            // The index is saved before the selection moves to 0, the first entry of the call
            // list.
            previousIndex = Objects.requireNonNull(selectedIndex.getValue());
            selectedIndex.postValue(0);
            // Tells the panel to rebuild its items for the new list.
            resetSignal.setValue(new Object());
        }

        Optional<SourceItem> sourceItem = findSource(start.getSource());
        if(sourceItem.isPresent()){
            SourceItem item = sourceItem.get();
            // The started output is attached to its source, which then becomes the selection; an
            // output without a matching source is ignored.
            item.bindStream(start);
            selectedIndex.setValue(sources.indexOf(item));
            selectedSource.setValue(sourceItem.orElse(null));
        }
    }

    private void onSessionStopped(Output stop){
        if(stop.getSource() == OutputType.VideoCall){
            clearSources();
            loadDefaultSources();
            selectedIndex.postValue(previousIndex);
            resetSignal.setValue(new Object());
            // The default list is rebuilt in the same order, so previousIndex refers to the same
            // position as before the call.
            selectedSource.setValue(sources.get(previousIndex));
        } else {
            Optional<SourceItem> sourceItem = findSource(stop.getSource());
            if(sourceItem.isPresent()){
                SourceItem item = sourceItem.get();
                item.clear();
                selectedIndex.setValue(sources.indexOf(item));
                selectedSource.setValue(sourceItem.get());
            }
        }
    }

    private void addSource(SourceItem item){
        sources.add(item);
        // Content changes feed scrollTarget, which makes the panel refresh that item's label, its
        // icon and the button state; text changes feed labelRefresh, which refreshes the label
        // only.
        Disposable video = item.changes().observeOn(AndroidSchedulers.mainThread()).subscribe(r -> onSourceVideoChanged(item, r));
        Disposable audio = item.textChanges().observeOn(AndroidSchedulers.mainThread()).subscribe(r -> onSourceAudioChanged(item, r));
        sourceSubscriptions.append(item.getId(), new DisposablePair<>(video, audio));
    }

    private void clearSources(){
        for(SourceItem source : sources){
            source.clear();
            DisposablePair<Disposable, Disposable> subs = sourceSubscriptions.get(source.getId());
            subs.getFirst().dispose();
            subs.getSecond().dispose();
            sourceSubscriptions.remove(source.getId());
        }

        // Subscriptions are disposed before the list is emptied, so removed items stop sending
        // signals.
        sources.clear();
    }

    private void loadDefaultSources(){
        clearSources();
        addSource(new VideoRecordButton(contextRef.get()));
        addSource(new BroadcastButton(contextRef.get()));
        addSource(new SnapshotButton(contextRef.get()));
    }

    private Optional<SourceItem> findSource(OutputType outputType){
        // Returns the first source whose mode equals outputType, or an empty Optional.
        return Stream.of(sources)
                .filter(item -> matchesSource(outputType, item))
                .next();
    }

    private SourceItem currentSource(){
        return sources.get(getSelectedIndex());
    }

    private void onSourceVideoChanged(SourceItem source, Object signal){
        scrollTarget.setValue(sources.indexOf(source));
    }

    private void onSourceAudioChanged(SourceItem source, Object signal){
        labelRefresh.setValue(sources.indexOf(source));
    }

    public boolean isSourceActive(){
        // Asks the session whether the selected source's type has an active output.
        return session.isSourceActive(getCurrentSourceType());
    }

    public void selectSource(OutputType outputType){
        // Selects the index of a source with this mode; nothing happens when none matches.
        for(SourceItem source : sources){
            if(source.getMode() == outputType){
                selectIndex(sources.indexOf(source));
            }
        }
    }

    public void selectIndex(int index){
        // Selecting the current index does nothing. Otherwise postValue updates the index on a
        // later main-thread pass while selectedSource changes now, so getSelectedIndex reports the
        // old index until then.
        if(getSelectedIndex() != index){
            selectedIndex.postValue(index);
            SourceItem current = sources.get(index);
            selectedSource.setValue(current);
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
        return currentSource().getMode();
    }
}
