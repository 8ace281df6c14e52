package keyboard

/**
 * Receives keyboard height and visibility reports; both setters currently discard their input.
 */
object KeyboardState {
    fun setHeight(height: Int) {
        // Currently a no-op.
    }
    fun setVisible(visible: Int) {
        // Currently a no-op.
    }
}
