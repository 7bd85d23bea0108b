package unnamed;

import com.dorrevia.dairy_app.SmsLink;

/** Calls back the static method that its id names, with its target and the value. */
public final class SwitchCallback implements ValueCallback {

    private final int id;
    private final Object target;

    public SwitchCallback(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public Object invoke(Object value) {
        if (id == 3) return SmsLink.permissionReply((ResultCallback) target, (Boolean) value);
        throw new IllegalStateException("SwitchCallback " + id);
    }
}
