/*
 * Fixed-size object array for an owner; push writes at an advancing cursor, reset returns it to
 * zero.
 */
package app.heap

internal class ObjectStack(val owner: StackOwner, size: Int) {

    private var top: Int = 0
    private val items: Array<Any?>

    init{
        items = arrayOfNulls<Any>(size)
    }

    fun push(o: Any?) {
        items[top++] = o
    }

    fun reset() {
        top = 0
    }

    fun pop(): Any? {
        return items[top++]
    }
}
