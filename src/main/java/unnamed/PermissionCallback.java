package unnamed;

/** A function without arguments. */
public interface PermissionCallback {
    Object invoke();
}
