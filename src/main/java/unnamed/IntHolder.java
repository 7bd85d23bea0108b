package unnamed;

/** A int that a callback can change. */
public final class IntHolder {
    public int value;
}
