/*
 * Gives the tests a feed host on a fixed local port: it runs a shell script only when nothing
 * answers on that port, then polls until the port accepts a connection.
 */
package com.ValraDex.Naghamat_islamia;

import java.net.Socket;

/** Starts the test podcast host (stubs/podcast-host/serve.sh) on 127.0.0.1:8125 unless it already runs. */
public final class PodcastHost {
    public static final String URL = "http://127.0.0.1:8125/";
    private static Process process;

    /**
     * Synchronized so that two callers cannot both see a closed port and start the script twice.
     */
    public static synchronized void ensureStarted() throws Exception {
        // A host that is already answering, whether started earlier in this JVM or from elsewhere,
        // is reused as it is.
        if (answers()) {
            return;
        }
        // The script's output and errors are discarded.
        process = new ProcessBuilder("bash", "stubs/podcast-host/serve.sh").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The process is destroyed when the JVM exits, not after each test.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls at most 100 times, 100 ms apart, which is about 10 seconds; after that it returns
        // without raising, even if the host never answered.
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        // A completed TCP connection counts as an answer and is closed at once; any failure to
        // connect counts as no answer.
        try (Socket socket = new Socket("127.0.0.1", 8125)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
