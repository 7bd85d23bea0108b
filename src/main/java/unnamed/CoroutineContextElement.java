package unnamed;

/** One element of a coroutine's context, found by its key. */
public abstract class CoroutineContextElement {

    public final Object key;

    protected CoroutineContextElement(Object key) {
        this.key = key;
    }
}
