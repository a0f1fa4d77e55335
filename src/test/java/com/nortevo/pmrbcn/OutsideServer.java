/*
 * Runs stubs/server/StubServer.java as a child Java process, passing it a .p12 file, its password
 * and the two CSV paths, and sends all its output to a temporary log under target. The constructor
 * blocks until that log shows "listening", so tests launch the app only once the server is ready;
 * close stops the process and waits for it. The static helpers serve the tests: progressDialogs
 * picks Robolectric's shown dialogs by message, and idleUntil drives the main looper while
 * background threads work.
 */
package com.nortevo.pmrbcn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Runs stubs/server/StubServer.java, the stand-in of the outside servers, as its own process. */
public class OutsideServer implements AutoCloseable {
    /**
     * This path is relative to the working directory, like target and stubs below, so tests must
     * run from the module root.
     */
    public static final String CSV = "stubs/reservas.csv";
    private final Process process;
    private final File log;

    /** A CSV given as "-" makes that download answer 404. */
    public OutsideServer(String portalCsv, String mirrorCsv) throws IOException {
        // The log is created under target, which must already exist, or createTempFile throws an
        // IOException.
        log = File.createTempFile("stub-server-", ".log", new File("target"));
        // Uses the java launcher of the running JVM, which can run a single .java source file
        // directly.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StubServer.java", "target/stub-server.p12", "changeit", portalCsv, mirrorCsv)
                .redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 60_000;
        // Polls every 25 ms for up to 60 s; a process that exits or never logs "listening" fails
        // the constructor with the output so far.
        while (!output().contains("listening")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stub server did not start: " + output());
            }
            sleep();
        }
    }

    public String output() {
        try {
            // Reads the whole log on each call, so the text grows with every line the server
            // writes.
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // waitFor blocks until the process has exited, so the next test does not start while this
        // server is still running.
        process.waitFor();
    }

    /** The progress dialogs shown so far with this message. */
    public static Stream<Dialog> progressDialogs(String message) {
        // getShownDialogs keeps dismissed dialogs too, so callers filter on isShowing when they
        // need only finished ones.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && message.contentEquals(shadowOf((ProgressDialog) d).getMessage()));
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void idleUntil(BooleanSupplier condition) {
        // The limit is 30 s, and the condition is checked after each idle, so one that already
        // holds returns without sleeping.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Runs the tasks queued on the main looper, so results that background threads posted
            // reach the UI before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupt status set instead of discarding it.
            Thread.currentThread().interrupt();
        }
    }
}
