package unnamed;

/** A Object that a callback can change. */
public final class ObjectHolder {
    public Object value;
}
