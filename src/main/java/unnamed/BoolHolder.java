package unnamed;

/** A boolean that a callback can change. */
public final class BoolHolder {
    public boolean value;
}
