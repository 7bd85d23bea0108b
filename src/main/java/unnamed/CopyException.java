package unnamed;

import java.io.File;
import java.io.IOException;

/** A file copy from file to other (null when there is none) that failed for reason. */
public class CopyException extends IOException {

    public CopyException(File file, File other, String reason) {
        super(file + (other != null ? " -> " + other : "") + (reason != null ? ": " + reason : ""));
    }
}
