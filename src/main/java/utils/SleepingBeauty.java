package utils;

public class SleepingBeauty {

    /**
     * Sleeps for the given time; an interrupt ends the sleep and stays set on the thread.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is set again here.
            Thread.currentThread().interrupt();
        }
    }
}
