/*
 * Builds and owns every preview box: four static SubPanes, a PipBox and the hidden box, each
 * registered in a set and by id. As a GestureListener it records on down which box contains the
 * touch, and on up passes that box to the pane's canAccept or canDrop depending on the selectable
 * hit area. Scale, reset and unclaimed taps go to the selected SubPane's content. activePane holds
 * the selected SubPane; after start, each change rebinds sourceState and the error handler's
 * source name to that pane, and stop disposes those subscriptions.
 */
package app.preview;

import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.di2.Injector;
import app.media.ErrorHandler;
import app.media.ObservableValue;
import app.screen.Orientation;
import app.source.ActiveSource;
import app.gl.EffectPipeline;
import io.reactivex.disposables.Disposable;
import app.functional.Optional;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class PreviewBoxManager implements GestureListener  {
	private final PreviewPaneView pane;

	/**
	 * The same boxes are kept in both collections; a repeated id would replace the earlier entry
	 * in boxesById while both stay in the set.
	 */
	private final SparseArray<PreviewBox> boxesById = new SparseArray<>();
	private final Set<PreviewBox> boxes = new HashSet<>();

	private final PipBox sceneBox;
	private final SubPane[] staticBoxes;
	private final HiddenPreviewBox hiddenBox;
	private final ObservableValue<SubPane> activePane;
	private final ObservableValue<Optional<ActiveSource>> sourceState;
	private Disposable selectedSubscription;
	private Disposable boxSubscription;

	/**
	 * Set by onDown and cleared by onUp or clearPressed, so only one press is tracked at a time.
	 */
	private PreviewBox pressedBox = null;
	@Inject ErrorHandler errorHandler;

	PreviewBoxManager(PreviewPaneView previewPane, PaneEnvironment environment) {
		// Injection runs first so that errorHandler is set before any subscription can use it.
		Injector.inject(this);
		staticBoxes = createStaticBoxes(previewPane, environment);
		sceneBox = createSceneBox(previewPane, environment);
		hiddenBox = createHiddenBox();
		this.pane = previewPane;
		// Selection starts on static box 0, which is also the one PreviewBox marks as selected at
		// construction.
		activePane = new ObservableValue<>(getFirstStaticBox());
		sourceState = new ObservableValue<>(Optional.empty());
	}

	private void register(PreviewBox box) {
		boxesById.put(box.getId(), box);
		boxes.add(box);
	}

	private HiddenPreviewBox createHiddenBox() {
		HiddenPreviewBox hiddenPreviewBox = new HiddenPreviewBox();
		register(hiddenPreviewBox);
		return hiddenPreviewBox;
	}

	private PipBox createSceneBox(PaneListener layer, PaneEnvironment environment) {
		PipBox pipBox = new PipBox(layer, environment);
		register(pipBox);
		return pipBox;
	}

	private SubPane[] createStaticBoxes(PaneListener layer, PaneEnvironment environment) {
		SubPane[] staticBoxes = new SubPane[4];
		for (int i = 0; i < 4; i++) {
			// The second argument counts down as i counts up: i=0 gives 3 and i=3 gives 0.
			SubPane box = new SubPane(i, 4 - i - 1, layer, environment);
			staticBoxes[i] = box;
			register(box);
		}
		return staticBoxes;
	}

	private void rebindSelection(SubPane pane) {
		// The old subscription is disposed first so only the newly selected pane feeds
		// sourceState.
		if (selectedSubscription != null) {
			selectedSubscription.dispose();
		}
		selectedSubscription = pane.getSourceObservable().subscribe(source -> {
			sourceState.setValue(source);
			errorHandler.setActiveSourceName(source.isPresent()
					? Optional.of(source.get().getName()) : Optional.empty());
		});
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		return getSelectedBox().getContent().onScale(detector);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onSingleTap(MotionEvent e) {
		// A tap inside any box is consumed here; only taps outside all boxes reach the selected
		// pane's content.
		for (PreviewBox box : boxes) {
			if (box.contains(e.getX(), e.getY())) {
				return true;
			}
		}

		return getSelectedBox().getContent().onSingleTap(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		pressedBox = null;
		// The first containing box found wins; HashSet iteration order is not defined, so for
		// overlapping boxes the choice is arbitrary.
		for (PreviewBox box : boxes) {
			if (box.contains(e.getX(), e.getY())) {
				pressedBox = box;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReset() {
		getSelectedBox().getContent().onReset();
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return getSelectedBox().getContent().onScaleBegin(detector);
	}

	@Override
	public boolean onLongPress(MotionEvent e) {
		return false;
	}

	public void draw(EffectPipeline renderer) {
		hiddenBox.draw(renderer);
	}

	@Override
	public boolean onUp(MotionEvent event) {
		if (pressedBox != null) {
			// The finally block clears the pressed box even if the pane call throws.
			try {
				if (pressedBox.hitTestSelectable(event.getX(), event.getY())) {
					pane.canAccept(pressedBox);
				} else {
					pane.canDrop(pressedBox);
				}
			} finally {
				pressedBox = null;
			}
			return true;
		}
		return false;
	}

	@Override
	public void clearPressed() {
		pressedBox = null;
	}

	Item getBoxById(int selected) {
		// Returns null for an unknown id.
		return boxesById.get(selected, null);
	}

	Observable<Optional<ActiveSource>> observeSelection() {
		return sourceState.observe();
	}

	SubPane getFirstStaticBox() {
		return staticBoxes[0];
	}

	HiddenPreviewBox getHiddenBox() {
		return hiddenBox;
	}

	PipBox getSceneBox() {
		return sceneBox;
	}

	SubPane getSelectedBox() {
		return activePane.get();
	}
	Observable<SubPane> observeSelectedBox() {
		return activePane.observe();
	}

	SubPane[] getStaticBoxes() {
		return staticBoxes;
	}

	void start() {
		sceneBox.markDirty();
		hiddenBox.markDirty();
		// activePane changes are routed to rebindSelection only after this subscription is made.
		boxSubscription = activePane.observe().subscribe(this::rebindSelection);
	}

	void layout(int width, int height, Orientation orientation) {
		hiddenBox.onViewportChanged(width, height, orientation);
	}

	public void drawSelected(EffectPipeline renderer) {
		// Focus equals selection in PreviewBox, so this prerenders the selected boxes.
		for (PreviewBox box : boxes) {
			if (box.isFocused()) {
				box.prerender(renderer);
			}
		}
	}

	public void prepare() {
		hiddenBox.prepare();
	}

	void stop() {
		sceneBox.clearDirty();
		hiddenBox.clearDirty();
		if (boxSubscription != null) {
			boxSubscription.dispose();
		}
		if (selectedSubscription != null) {
			selectedSubscription.dispose();
		}
	}

	boolean select(Item item) {
		// Only SubPanes can be selected; selecting the already active one returns false and
		// changes nothing.
		if (!(item instanceof SubPane)) {
			throw new IllegalArgumentException("Only static preview boxes can be selected");
		}
		if (activePane.get() == item) {
			return false;
		}

		ActiveSource currentSource = activePane.get().currentSource();
		ActiveSource newSource = ((SubPane) item).currentSource();

		activePane.get().deselectAsync();
		item.selectAsync();

		// The comparison is by reference. The old pane's source is deactivated before activePane
		// is reassigned, so the call acts on the pane being left. The selection flags themselves
		// change later through posted tasks.
		if (currentSource != newSource) {
			activePane.get().deactivateSource();
			item.activate();
		}
		activePane.set((SubPane) item);

		return true;
	}
}
