/*
 * Lets one of two fixed static calls run through the no-argument callback interface, choosing the
 * call by id and casting the stored target to the type that call needs.
 */
package unnamed;

import com.dorrevia.dairy_app.MainActivity;
import com.dorrevia.dairy_app.VoiceIn;

/** Calls back the static method that its id names, with its target. */
public final class PermissionAction implements PermissionCallback {

    private final int id;
    private final Object target;

    public PermissionAction(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public Object invoke() {
        // Id 6 expects a MainActivity target and id 8 a VoiceIn; a target of the wrong type fails
        // with ClassCastException, and an unknown id throws.
        switch (id) {
            case 6:
                return MainActivity.createHost((MainActivity) target);
            case 8:
                return VoiceIn.resumeAfterPermission((VoiceIn) target);
            default:
                throw new IllegalStateException("PermissionAction " + id);
        }
    }
}
