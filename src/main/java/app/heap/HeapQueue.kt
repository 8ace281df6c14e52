package app.heap

import app.coroutines.Diagnostics

/**
 * Heap-based priority queue implementation
 */

class HeapQueue<T> where T : HeapNode, T : Comparable<in T> {

    private var items: Array<T?>? = null

    @Volatile
    private var _size: Int = 0

    @Suppress
    private fun setSize(value: Int) {
        _size = value
    }

    /**
     * @property size
     * Get the current heap size (in nodes)
     */
    val size: Int get() = _size

    /**
     * @property isEmpty
     * Does the queue contain any nodes?
     */
    val isEmpty: Boolean get() = size == 0

    @Suppress("UNCHECKED_CAST")
    private fun ensureCapacity(): Array<T?> {
        var items = items
        if (items == null) {
            // The first allocation has 4 slots. It is created as HeapNode slots because T is
            // erased, and then cast to Array<T?>.
            items = arrayOfNulls<HeapNode>(4) as Array<T?>
            this.items = items
        } else if (size >= items.size) {
            // Capacity doubles when full, for example 4 to 8 to 16. copyOf fills the new slots
            // with null.
            items = items.copyOf(size * 2)
            this.items = items
        }

        return items
    }

    private fun siftDown(index: Int) {
        var i = index

        while (true) {
            // The children of i are 2i+1 and 2i+2, so the children of 1 are 3 and 4.
            var shift = i * 2 + 1
            if (shift >= size) {
                break
            }

            val items = items!!

            if (shift + 1 < size) {
                // Descend toward the smaller of the two children so the parent stays no larger
                // than either.
                if (items[shift + 1]!!.compareTo(items[shift]!!) < 0) {
                    shift++
                }
            }

            // Ties stop the sift, so equal nodes are never swapped.
            if (items[i]!!.compareTo(items[shift]!!) <= 0) {
                break
            }

            swap(i, shift)

            i = shift
        }
    }

    private fun siftUp(index: Int) {
        var i = index

        while (i > 0) {
            val items = items!!

            // The parent of i is (i-1)/2, so the parent of 4 is 1.
            val shift = (i - 1) / 2
            if (items[shift]!!.compareTo(items[i]!!) <= 0) {
                break
            }

            swap(i, shift)

            i = shift
        }
    }

    private fun swap(i: Int, i1: Int) {
        val items = items!!

        val a = items[i1]!!
        val b = items[i]!!

        items[i] = a
        items[i1] = b

        // Both stored indexes change together with the slots, so removeAt(node index) stays valid.
        a.setIndex(i)
        b.setIndex(i1)
    }


    /**
     * @method add
     * Push a new node to the queue
     */
    fun add(node: T) {
        if (Diagnostics.assertionsEnabled() && node.heap != null) {
            throw AssertionError()
        }

        node.heap = this

        val capacity = ensureCapacity()
        val i = size

        // The size grows before siftUp so the loops treat the new slot as part of the heap.
        setSize(i + 1)
        capacity[i] = node

        node.setIndex(i)

        siftUp(i)
    }

    /**
     * @method peek
     * Retrieves the top node of the queue without removing it
     *
     * @return null if the queue is empty, else a valid reference
     */
    fun peek(): T? {
        // This is null before the first add, and also after the last removal because removeAt
        // clears the vacated slot.
        return items?.get(0)
    }

    /**
     * @method peekSafe
     * thread-safe version of peek()
     */
    fun peekSafe(): T? {
        synchronized(this) {
            return peek()
        }
    }

    /**
     * @method removeAt
     * Remove a node from the queue by index
     *
     * @return removed node
     */
    fun removeAt(index: Int): T {
        if (Diagnostics.assertionsEnabled() && size <= 0) {
            throw AssertionError()
        }

        val items = this.items!!

        setSize(size - 1)

        if (index < size) {
            // The last node moves into the vacated index, and the removed node ends up at slot
            // size.
            swap(index, size)

            val shift = (index - 1) / 2
            if (index > 0) {
                // If the moved node is smaller than its parent it can only go up; otherwise it may
                // need to go down.
                if (items[index]!!.compareTo(items[shift]!!) < 0) {
                    swap(index, shift)
                    siftUp(shift)
                } else {
                    siftDown(index)
                }
            } else {
                siftDown(index)
            }
        }

        val item = items[size]!!

        if (Diagnostics.assertionsEnabled() && item.heap !== this) {
            throw AssertionError()
        }

        item.heap = null
        // Clearing heap and setting index -1 detach the node, so add's heap == null check passes
        // if it is re-added.
        item.setIndex(-1)

        items[size] = null

        return item
    }

    /**
     * @method poll
     * Retrieves the top node of the queue and removes it. May return null if the queue is empty
     */
    fun poll(): T? {
        synchronized(this) {
            // The size check and the removal happen under the same lock on this queue.
            return if (size > 0) removeAt(0) else null
        }
    }
}
