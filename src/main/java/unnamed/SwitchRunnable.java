package unnamed;

import com.dorrevia.dairy_app.SmsLink;

/** Runs the static method that its id names, with its target. */
public final class SwitchRunnable implements Runnable {

    private final int id;
    private final Object target;

    public SwitchRunnable(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void run() {
        if (id != 15) throw new IllegalStateException("SwitchRunnable " + id);
        SmsLink.finishSend((SendFinish) target);
    }
}
