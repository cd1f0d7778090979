package com.brameto.laguyelseterbaikoffline;

import android.os.Handler;

/** Runs an action every {@link #delayMillis} while {@link #running}: its task re-posts itself. */
final class BlinkScheduler {
    /**
     * The no-argument Handler posts to the looper of the thread that builds this scheduler, so the
     * task runs on that thread.
     */
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    final Runnable task;
    boolean running;

    BlinkScheduler(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // Clearing running ends the chain: the next run neither acts nor posts itself
                // again.
                if (running) {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
