package app.heap

/**
 * Interface for HeapQueue node
 */

interface HeapNode {
    /**
     * HeapQueue calls this on every move, and with -1 on removal.
     */
    fun setIndex(index: Int)

    var heap: HeapQueue<*>?
}
