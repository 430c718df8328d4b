package stubs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one thread on which a server stand-in answers, as a server's answers would arrive.
 */
public class ServerThread extends ThreadPoolExecutor {

    public ServerThread(final String name) {
        super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Waits until every answer and event queued so far, and what they queued, has run. */
    public void sync() throws Exception {
        do {
            submit(() -> { }).get();
        } while (!getQueue().isEmpty());
    }
}
