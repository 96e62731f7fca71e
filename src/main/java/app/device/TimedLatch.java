package app.device;

/**
 * Once signaled, the latch never resets, so every later await returns true at once.
 */
public class TimedLatch {

    private final Object lock = new Object();
    private volatile boolean signaled = false;

    public TimedLatch(boolean signaled) {
        super();
        this.signaled = signaled;
    }

    public void signal() {
        synchronized (lock) {
            signaled = true;
            // notifyAll wakes every waiting thread.
            lock.notifyAll();
        }
    }

    /**
     * Causes the current thread to wait until signalled or the specified
     * waiting time elapses.
     *
     * <p> If the current thread is {@linkplain Thread#interrupt interrupted}
     * while waiting, then {@link InterruptedException} is thrown and the
     * interrupted status is cleared.
     *
     * @param milliseconds the maximum time to wait in milliseconds.
     * @return <code>true</code> if the latch received a signal,
     * <code>false</code> if the waiting time elapsed before signal.
     * @throws InterruptedException
     */
    public boolean await(long milliseconds) throws InterruptedException {
        synchronized (lock) {
            long startedAt = System.currentTimeMillis();

            while (!signaled) {
                // wait can return without a signal, so the flag and the total elapsed time are
                // re-checked on each pass.
                lock.wait(milliseconds);

                //Check the total time passed.
                long elapsed = System.currentTimeMillis() - startedAt;

                if (elapsed >= milliseconds) {
                    return signaled;
                }
            }
            return true;
        }
    }

}
