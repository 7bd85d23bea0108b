package unnamed;

/** Three values kept together: a queued text with its rate and flush flag. */
public final class Trio {

    public final Object first;
    public final Float second;
    public final Boolean third;

    public Trio(Object first, Float second, Boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
