package com.dorrevia.dairy_app;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps a record of uncaught exceptions in the app's files dir, so that the app can send them on
 * after the next start ("takeNativeCrashes").
 */
public final class CrashLog implements Thread.UncaughtExceptionHandler {

    public static final CrashLog INSTANCE = new CrashLog();

    private static final String FILE = "native_crashes.txt";

    private volatile File file;
    private Thread.UncaughtExceptionHandler previous;

    private CrashLog() {}

    /** Records into ctx's files dir from now on; becomes the default handler if it is not yet. */
    public synchronized void install(Context ctx) {
        file = new File(ctx.getFilesDir(), FILE);
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /** Appends the thread and stack trace, then hands on to the handler that was there before. */
    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        synchronized (this) {
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println("Thread " + thread.getName() + ":");
                error.printStackTrace(out);
            } catch (IOException ignored) {
            }
        }
        if (previous != null) previous.uncaughtException(thread, error);
    }

    /** The reports recorded since the last take, which are then cleared; null when there are none. */
    public synchronized String take(Context ctx) {
        File log = new File(ctx.getFilesDir(), FILE);
        if (!log.isFile()) return null;
        try {
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            log.delete();
            return text.isEmpty() ? null : text;
        } catch (IOException e) {
            return null;
        }
    }
}
