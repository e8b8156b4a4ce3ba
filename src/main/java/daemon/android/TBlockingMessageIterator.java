/*
 * Passes messages from producers, through put, to one consumer in arrival order, with next waiting
 * until a message is queued.
 */
package daemon.android;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Messages that arrive over time: next() waits for the next one put.
 */
public abstract class TBlockingMessageIterator implements Iterator<TFMessage> {

    /**
     * Capacity is Integer.MAX_VALUE, so put does not wait for room.
     */
    private final BlockingQueue<TFMessage> mQueue = new LinkedBlockingQueue<TFMessage>();

    public void put(TFMessage message) {
        mQueue.add(message);
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    @Override
    public TFMessage next() {
        try {
            return mQueue.take();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the Iterator-style NoSuchElementException, so
            // callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new NoSuchElementException("Interrupted while waiting for a message");
        }
    }
}
