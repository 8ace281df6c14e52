/*
 * Minimal view properties a button exposes: icon, background and connecting flag.
 */
package output

interface OutputViewState {
    val iconRes: Int
    val backgroundRes: Int
    val isConnecting: Boolean
}
