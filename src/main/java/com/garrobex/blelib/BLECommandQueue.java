/*
 * Keeps pending BLECommand objects in first-in, first-out order. Every method is synchronized on
 * the queue instance, so threads that add and take commands do not interleave. The add overloads
 * build each command with the matching BLECommand constructor. element peeks without removing and
 * returns null when the queue is empty, while next removes the head. clear(String) drops every
 * command for one device and keeps the rest in order.
 */
package com.garrobex.blelib;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

class BLECommandQueue {

    private Queue<BLECommand> mQueue = new LinkedList<BLECommand>();

    /**
     * LinkedList.add always returns true, so every add overload returns true.
     */
    synchronized boolean add(BLECommand cmd) {
        return mQueue.add(cmd);
    }

    synchronized boolean add(String addr, BLEcmdType type) {

        return mQueue.add(new BLECommand(addr, type));
    }

    synchronized boolean add(String addr, BLEcmdType type, String characteristic) {

        return mQueue.add(new BLECommand(addr, type, characteristic));
    }

    synchronized boolean add(String addr, BLEcmdType type, String characteristic, boolean sData) {

        return mQueue.add(new BLECommand(addr, type, characteristic, sData));
    }

    synchronized boolean add(String addr, BLEcmdType type, String characteristic, String sData) {

        return mQueue.add(new BLECommand(addr, type, characteristic, sData));
    }

    synchronized boolean add(String addr, BLEcmdType type, String characteristic, ByteBuffer bData) {

        return mQueue.add(new BLECommand(addr, type, characteristic, bData));
    }

    synchronized boolean add(String addr, BLEcmdType type, String service, String characteristic, ByteBuffer bData) {

        return mQueue.add(new BLECommand(addr, type, service, characteristic, bData));
    }

    /**
     * Queue.remove throws NoSuchElementException when the queue is empty, so callers check size()
     * or element() first.
     */
    synchronized BLECommand next() {

        return mQueue.remove();
    }

    /**
     * Unlike next, this returns null on an empty queue and leaves the queue unchanged.
     */
    synchronized BLECommand element() {

        BLECommand element = null;
        try {
            element = mQueue.element();
        }
        catch (Exception e) {
            // empty queue: return null
        }
        return element;
    }

    synchronized void clear() {
        mQueue.clear();
    }

    synchronized int size() {
        return mQueue.size();
    }

    /**
     * Keeps only commands whose address does not contain Addr as a substring. For example, Addr
     * "AA:BB" drops commands for "AA:BB:CC:DD:EE:FF". Addr and every queued address must be
     * non-null.
     */
    synchronized void clear(String Addr) {
        if (mQueue != null) {
            int n = mQueue.size();
            if (n > 0) {
                Queue<BLECommand> mQueue1 = new LinkedList<>();
                Iterator<BLECommand> it = mQueue.iterator();
                while (it.hasNext()) {
                    BLECommand iteratorValue = it.next();
                    if (!iteratorValue.getAddr().contains(Addr)) {
                        mQueue1.add(iteratorValue);
                    }
                }
                mQueue.clear();
                // The filtered copy replaces the old list under the same lock, so no other method
                // sees a half-filtered queue.
                mQueue = mQueue1;
            }
        }
    }
}
