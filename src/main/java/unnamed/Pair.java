package unnamed;

/** Two values kept together, e.g. a key and its value for {@link MapBuilders#mapOf}. */
public final class Pair {

    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
