/*
 * Button contract adding id, output mode, stream binding, change notifications and cleanup to the
 * view properties.
 */
package output

import app.output.Output
import app.output.OutputType
import io.reactivex.Observable

interface SourceItem : OutputViewState, SourceItemBase {
    val id: Int
    val mode: OutputType

    fun bindStream(stream: Output)
    fun changes(): Observable<Any>
    fun textChanges(): Observable<Any>
    fun clear()
}
