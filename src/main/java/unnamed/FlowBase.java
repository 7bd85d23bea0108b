package unnamed;

/** The base of the flow helpers. */
public abstract class FlowBase {
}
