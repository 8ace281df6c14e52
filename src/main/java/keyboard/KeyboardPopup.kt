/*
 * Measures the soft keyboard's height with a zero-width, full-height popup that resizes with the
 * keyboard, checking its visible frame on each global layout. show defers to the content view's
 * queue, which registers the layout listener and displays the popup if that view has a window;
 * hide unregisters the listener and dismisses. Each layout pass reports the height to
 * KeyboardState and notifies listeners only when the height changed.
 */
package keyboard

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.widget.PopupWindow
import com.bravaren.manycam.R

class KeyboardPopup(private val activity: Activity) : PopupWindow(activity) {
    private val resizeContainer: View
    private var rootView: View? = null
    /**
     * Starts at -1 so the first layout, even with the keyboard closed at 0, counts as a change and
     * notifies listeners.
     */
    private var keyboardHeight = -1
    private val listeners = ArrayList<OnHeightChangeListener>()
    private val layoutListener = createLayoutListener()

    fun addListener(listener: OnHeightChangeListener) {
        listeners.add(listener)
    }

    fun hide() {
        resizeContainer.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        dismiss()
    }

    fun removeListener(listener: OnHeightChangeListener) {
        listeners.remove(listener)
    }

    fun show() {
        rootView = activity.findViewById(android.R.id.content)
        rootView?.post { showIfAttached() }
    }

    private fun onLayoutChanged() {
        val screenSize = Point()
        activity.windowManager.defaultDisplay.getSize(screenSize)
        val bounds = Rect()
        resizeContainer.getWindowVisibleDisplayFrame(bounds)
        val orientation = activity.resources.configuration.orientation
        // Height hidden below the visible frame; e.g. screen 2000, top cutout 80 and frame bottom
        // 1280 give 800, while a frame reaching 2080 gives 0.
        val height = (screenSize.y + getCutoutHeight() - bounds.bottom)
        KeyboardState.setVisible(if (height > 0) 1 else 0)
        if (height > 0) {
            KeyboardState.setHeight(height)
        }

        if (height != keyboardHeight) {
            notifyListeners(height, orientation)
        }
        keyboardHeight = height
    }

    private fun getCutoutHeight(): Int {
        val view = activity.window.decorView ?: return 0
        return if (Build.VERSION.SDK_INT < 23) {
            0
        } else {
            val insets = view.rootWindowInsets
            // Cutouts are read only from API 28 up, and only rects touching the top edge are
            // summed.
            if (insets != null && Build.VERSION.SDK_INT >= 28) {
                val cutout = insets.displayCutout
                var height = 0
                if (cutout != null) {
                    for (rect in cutout.boundingRects) {
                        if (rect.top == 0) {
                            height += (rect.bottom - rect.top)
                        }
                    }
                }
                height
            } else {
                0
            }
        }
    }

    private fun notifyListeners(height: Int, orientation: Int) {
        listeners.forEach {
            it.onHeightChanged(height)
        }
    }

    private fun showIfAttached() {
        resizeContainer.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        if (!isShowing) {
            // showAtLocation needs an attached window token; without one the popup stays hidden
            // though the listener is already added.
            if (rootView?.windowToken != null) {
                showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0)
            }
        }
    }

    private fun createLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { dispatchLayout() }

    private fun dispatchLayout() {
        onLayoutChanged()
    }

    interface OnHeightChangeListener {
        fun onHeightChanged(height: Int)
    }

    init {
        contentView = View.inflate(activity, R.layout.keyboard_popup, null)
        resizeContainer = contentView.findViewById(R.id.key_resize_container)

        // Resize mode shrinks the popup's window when the keyboard opens, which the visible frame
        // measurement depends on.
        softInputMode = SOFT_INPUT_ADJUST_RESIZE or SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED

        // Zero width keeps the popup out of sight while full height spans the screen.
        width = 0
        height = LayoutParams.MATCH_PARENT
    }
}
