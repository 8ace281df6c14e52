/*
 * A fragment pane that shows a title and a block of buttons, arranges the two according to the
 * orientation held by MainViewModel, and reports the button block's on-screen rectangle to
 * ConnectionViewModel. onViewCreated binds the layout, attaches a layout-change listener, reads
 * the spacing and then arranges the views. onConfigurationChanged arranges them again. Each later
 * layout change of the buttons view sends fresh bounds.
 */
package com.bravaren.manycam.ui.activity.start.main

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import connection.ConnectionViewModel
import databinding.TopButtonsPaneBinding
import display.Orientation
import model.MainViewModel

class TopButtonsPane : Fragment(R.layout.top_buttons_pane) {
    // Вью модель для связи
    private val mainViewModel by activityViewModels<MainViewModel>()
    private val buttonsViewModel by activityViewModels<ConnectionViewModel>()

    // Байндинг к разметке
    private lateinit var binding: TopButtonsPaneBinding

    /**
     * Pixel gap between title and buttons. It stays 0 until onViewCreated reads the dimension, so
     * that read comes before the first applyLayout call there.
     */
    private var buttonSpacing: Int = 0

    // Получить размер блока с кнопками в координатах экрана
    private fun getButtonsBounds(): Rect {
        // getLocationOnScreen writes x at index 0 and y at index 1. For example, at (40, 100) a
        // 200×60 view yields Rect(40, 100, 240, 160).
        val coordsBuf = IntArray(2)

        binding.buttonsView.getLocationOnScreen(coordsBuf)
        val left = coordsBuf[0]
        val top = coordsBuf[1]
        val right = left + binding.buttonsView.width
        val bottom = coordsBuf[1] + binding.buttonsView.height

        return Rect(left, top, right, bottom)
    }

    private fun onLayoutChanged(
        @Suppress("UNUSED_PARAMETER") v: View,
        @Suppress("UNUSED_PARAMETER") left: Int,
        @Suppress("UNUSED_PARAMETER") top: Int,
        @Suppress("UNUSED_PARAMETER") right: Int,
        @Suppress("UNUSED_PARAMETER") bottom: Int,
        @Suppress("UNUSED_PARAMETER") oldLeft: Int,
        @Suppress("UNUSED_PARAMETER") oldTop: Int,
        @Suppress("UNUSED_PARAMETER") oldRight: Int,
        @Suppress("UNUSED_PARAMETER") oldBottom: Int
    ) {
        // The listener's arguments are ignored and the bounds are recomputed in screen
        // coordinates, so the view model gets the position after each relayout or rotation.
        buttonsViewModel.updateButtonsBounds(getButtonsBounds())
    }

    private fun applyLayout(orientation: Orientation) {
        // onConfigurationChanged can arrive before onViewCreated has set binding. Returning here
        // avoids the uninitialized-lateinit exception.
        if (!this::binding.isInitialized)
            return //компоненты еще не загружены

        val layout = binding.root as ConstraintLayout
        // Cloning starts from the current constraints, so only the ones changed below differ when
        // the set is applied.
        val set = ConstraintSet().also { it.clone(layout) }

        if (orientation == Orientation.PORTRAIT) {
            set.I(binding.titleView.id)
            set.I(binding.buttonsView.id)
            // Portrait puts the buttons' start edge after the title's end edge, buttonSpacing
            // apart.
            set.connect(
                binding.buttonsView.id, ConstraintSet.START,
                binding.titleView.id, ConstraintSet.END,
                buttonSpacing
            )
        } else {
            set.H(binding.titleView.id)
            set.H(binding.buttonsView.id)
            // Other orientations put the title's top edge below the buttons' bottom edge,
            // buttonSpacing apart.
            set.connect(
                binding.titleView.id, ConstraintSet.TOP,
                binding.buttonsView.id, ConstraintSet.BOTTOM,
                buttonSpacing
            )
        }

        set.applyTo(layout)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Переверстка для соответствующей ориентации
        applyLayout(mainViewModel.orientation)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Подготавливаем байндинг
        binding = TopButtonsPaneBinding.bind(view)
        binding.mainViewModel = mainViewModel
        binding.buttonsViewModel = buttonsViewModel

        // Attached before the first layout pass, so the initial bounds are reported too.
        binding.buttonsView.addOnLayoutChangeListener(::onLayoutChanged)

        // Получим размеры пробельных областей
        buttonSpacing = resources.getDimensionPixelSize(R.dimen.lb_button_spacing)

        // Переверстка для соответствующей ориентации
        applyLayout(mainViewModel.orientation)
    }
}
