package app.contract

import app.preview.Item
import app.preview.PreviewBox

interface AuthFlow {
    fun getSelected(): PreviewBox?
    fun setSelected(camera: Item)
    /**
     * Callers may rely on a non-null item here, unlike the nullable selected box.
     */
    fun getCurrent(): Item
    fun getFallback(): PreviewBox
    fun getDefault(): Item
}
