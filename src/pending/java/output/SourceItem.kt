package output

import app.output.Output
import app.output.OutputType

/**
 * Adds an id, an output type and stream binding to the view state.
 */
interface SourceItem : OutputViewState, SourceItemBase {
    val id: Int
    val mode: OutputType

    fun bindStream(stream: Output)
    fun changes(): g7.g_2<Any>
    fun textChanges(): g7.g_2<Any>
    fun clear()
}
