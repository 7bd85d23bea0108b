package unnamed;

/** The single "no value" result returned by callbacks. */
public final class Unit {

    public static final Unit INSTANCE = new Unit();

    private Unit() {}

    @Override
    public String toString() {
        return "Unit";
    }
}
