/*
 * Robolectric tests of FactoryPools. A list pool must hand a released list back as the same
 * instance, emptied. A pool built on a factory must create an item when empty and set its
 * PoolState's released flag on release and clear it on acquire. Item mirrors that flag into a
 * field so the test can read it.
 */
package app.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools.Pool;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    /**
     * A Poolable whose state copies each setReleased value into the released field.
     */
    static final class Item implements FactoryPools.Poolable {
        boolean released;
        final PoolState state = new PoolState() {
            @Override
            public void setReleased(boolean value) {
                // Calls the superclass first, so the flag kept by PoolState itself still changes
                // as well.
                super.setReleased(value);
                released = value;
            }
        };

        @Override
        public PoolState getPoolState() {
            return state;
        }
    }

    @Test
    public void listPoolHandsBackReleasedListCleared() {
        // A pool of at most two lists.
        Pool<List<String>> pool = FactoryPools.createListPool(2);
        List<String> list = pool.acquire();
        list.add("x");
        assertTrue(pool.release(list));
        List<String> again = pool.acquire();
        // The pool keeps the released list and returns it again, not a new one.
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }

    @Test
    public void poolableCreatedWhenEmptyAndMarkedOnReleaseAndAcquire() {
        // Capacity one; Item::new supplies an item whenever the pool is empty.
        Pool<Item> pool = FactoryPools.createPool(1, Item::new);
        Item item = pool.acquire();
        assertFalse(item.released);
        pool.release(item);
        assertTrue(item.released);
        assertSame(item, pool.acquire());
        // Acquiring the pooled item clears the released mark that release set.
        assertFalse(item.released);
    }
}
