/*
 * Holds a first-in first-out queue of GATT actions behind a lock flag. While the flag is set, poll
 * leaves everything in place and returns null, so queued elements wait until the flag is cleared.
 * put adds to an unbounded queue and so does not block.
 */
package com.zalbenix.lib.btle;

import java.util.concurrent.LinkedBlockingQueue;

public class BtleTRxQueue {
    private LinkedBlockingQueue<BtleTRxQueueElement> mQueue;
    private boolean mQueueLock;

    public BtleTRxQueue() {
        mQueue = new LinkedBlockingQueue<BtleTRxQueueElement>();
        mQueueLock = false;
    }


    public void put(BtleTRxQueueElement btleTRxQueueElement) {
        try {
            mQueue.put(btleTRxQueueElement);

        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the queue is empty and when it is locked, so a caller cannot tell the
     * two apart from the result.
     */
    public BtleTRxQueueElement poll() {
        BtleTRxQueueElement btleTRxQueueElement = null;

        try {
            if(!getQueueLock()) {
                btleTRxQueueElement = mQueue.poll();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return btleTRxQueueElement;
    }

    /**
     * Removes every queued element at once, whether or not the lock is set.
     */
    public void clear(BtleTRxQueueElement btleTRxQueueElement) {
        try {
            mQueue.clear();

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The flag is only read and written through these synchronized methods.
     */
    public synchronized void setQueueLock(boolean queueLock) {
        mQueueLock = queueLock;
    }

    public synchronized boolean getQueueLock() {
        return mQueueLock;
    }
}
