package app.util4

public fun Throwable.addSuppressed(exception: Throwable) {
    // A throwable is never recorded as suppressing itself.
    if (this !== exception) {
        f8.b_2.a.a(this, exception)
    }
}
