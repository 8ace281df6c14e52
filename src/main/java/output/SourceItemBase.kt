/*
 * Label, small icon and connected flag shown for a source item.
 */
package output

interface SourceItemBase {
    val label: String
    val smallIconRes: Int
    val isConnected: Boolean
}
