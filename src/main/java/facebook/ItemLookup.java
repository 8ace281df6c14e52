/*
 * Linear lookups over NamedTarget arrays by id. A null id returns not found (null or -1) at once,
 * without scanning; namesOf keeps order, so index i of its result names targets[i].
 */
package facebook;

public class ItemLookup {

    public static NamedTarget findById(NamedTarget[] targets, String id) {
        if (id == null ) {
            return null;
        }

        for (NamedTarget target : targets) {
            if (target.id.equals(id)) {
                return target;
            }
        }

        return null;
    }

    /**
     * Example: id "b" among ids a, b, c gives 1; an absent id gives -1.
     */
    public static int indexOfId(NamedTarget[] targets, String id) {
        if (id == null ) {
            return -1;
        }

        for (int i=0; i<targets.length; ++i) {
            if (targets[i].id.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    public static String[] namesOf(NamedTarget[] targets) {
        String[] names = new String[targets.length];
        for (int i=0; i<targets.length; ++i) {
            names[i] = targets[i].name;
        }
        return names;
    }
}
