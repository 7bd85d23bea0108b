/*
 * Captures the shared holders, the link and the reply callback so that SmsLink.sendDone can run
 * later as a no-argument callback.
 */
package unnamed;

import com.dorrevia.dairy_app.SmsLink;

/** Ends one SMS send: replies once with its outcome. */
public final class SendFinish implements PermissionCallback {

    private final BoolHolder done;
    private final SmsLink link;
    private final ObjectHolder rcv;
    private final ObjectHolder failure;
    private final ResultCallback result;

    public SendFinish(BoolHolder done, SmsLink link, ObjectHolder rcv, ObjectHolder failure,
                      ResultCallback result) {
        this.done = done;
        this.link = link;
        this.rcv = rcv;
        this.failure = failure;
        this.result = result;
    }

    @Override
    public Object invoke() {
        // The holders are shared objects, so any change made to them after construction is what
        // sendDone sees.
        return SmsLink.sendDone(done, link, rcv, failure, result);
    }
}
