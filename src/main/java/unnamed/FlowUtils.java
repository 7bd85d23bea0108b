/*
 * Converts between iterators and Flow: it wraps an iterator as a Flow, and it drains a Flow's
 * iterator into a List.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FlowUtils extends FlowBase {

    public static Flow iteratorToFlow(final Iterator iterator) {
        return new IteratorFlow(new IteratorWrapper(iterator));
    }

    /** कोई भी {@link Flow} को एक लिस्ट मेँ पकाता
     */
    public static List toList(Flow flow) {
        // Zero elements return the shared EMPTY_LIST, and one returns Collections2.listOf(first).
        // A flow of a, b, c gives a new ArrayList [a, b, c] in iteration order.
        Iterator iterator = flow.iterator();
        if (!iterator.hasNext()) {
            return EmptyValues.EMPTY_LIST;
        }
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            return Collections2.listOf(first);
        }
        List list = new ArrayList();
        list.add(first);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
