package unnamed;

import java.io.File;

/** A copy that failed because the target folder could not be made. */
public final class MkdirException extends CopyException {

    public MkdirException(File file, File other, String reason) {
        super(file, other, reason);
    }
}
