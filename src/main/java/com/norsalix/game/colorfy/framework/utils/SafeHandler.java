/*
 * Wraps a Handler so that posted runnables are held strongly only by a doubly linked chain of
 * TaskNodes. The Handler's queue holds WeakRunnable wrappers that point back to the runnable and
 * its node weakly. post links a node just before the sentinel head and queues its wrapper, and
 * running the wrapper unlinks its node before running the task. removeAll unlinks every node and
 * clears the queue. Messages go to CallbackHandler, which holds the callback only weakly.
 */
package com.norsalix.game.colorfy.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SafeHandler {

    public final CallbackHandler handler;
    final TaskNode head;
    /**
     * Strong reference that keeps the callback reachable as long as this object lives, since
     * CallbackHandler sees it only through a WeakReference.
     */
    private final Handler.Callback callback;
    /**
     * One lock shared by every node, so inserts and unlinks on the chain never interleave. It must
     * be reentrant because removeAll holds it while unlink locks it again.
     */
    private Lock lock = new ReentrantLock();

    
    public SafeHandler() {
        this.callback = null;
        // Sentinel node with a null runnable; the chain grows on its prev side, and removeAll
        // never unlinks it.
        this.head = new TaskNode(lock, null);
        this.handler = new CallbackHandler();
    }

    
    public SafeHandler(Handler.Callback callback) {
        this.callback = callback;
        this.head = new TaskNode(lock, null);
        this.handler = new CallbackHandler(new WeakReference<>(callback));
    }

    
    public SafeHandler(Looper target) {
        this.callback = null;
        this.head = new TaskNode(lock, null);
        this.handler = new CallbackHandler(target);
    }

    
    public final void removeAll() {
        // The TaskNodes for those runnables are unlinked from the chain first, then the handler's
        // queue is cleared.
        lock.lock();
        try {
            // Each unlink removes head.prev and moves that node's predecessor into the slot, so
            // the loop ends when only head remains.
            while (head.prev != null) {
                head.prev.unlink();
            }
        } finally {
            lock.unlock();
        }
        // A null token matches every callback and message, including those sent with sendDelayed.
        handler.removeCallbacksAndMessages(null);
    }

    
    public final boolean hasMessage(int what) {
        return handler.hasMessages(what);
    }

    
    public final boolean sendDelayed(Message msg, long delayMillis) {
        return handler.sendMessageDelayed(msg, delayMillis);
    }

    
    public final boolean post(Runnable r) {
        Handler h = this.handler;
        // The node keeps the runnable strongly reachable until it is unlinked, either when it runs
        // or by removeAll.
        TaskNode taskNode = new TaskNode(lock, r);
        head.insertBefore(taskNode);
        // Returns the result of Handler.post as it is; the node is already linked before the post
        // happens.
        return h.post(taskNode.wrapper);
    }

    public static final class CallbackHandler extends Handler {
        private final WeakReference<Handler.Callback> callbackRef;


        
        /**
         * The no-argument Handler constructor binds to the calling thread's Looper, so this
         * constructor and the callback one must run on a thread that has one.
         */
        CallbackHandler() {
            callbackRef = null;
        }

        
        CallbackHandler(Looper looper) {
            super(looper);
            callbackRef = null;
        }

        
        CallbackHandler(WeakReference<Handler.Callback> callbackRef) {
            this.callbackRef = callbackRef;
        }

        /**
         * Drops the message when the handler was built without a callback or the callback has been
         * collected.
         */
        @Override
        public final void handleMessage(Message msg) {
            // no need to actually call Handler.handleMessage(msg);
            if (null == callbackRef) {
                return;
            }
            Callback callback = callbackRef.get();
            if (null == callback) {
                return;
            }
            callback.handleMessage(msg);
        }

    }

    static final class TaskNode {


        final Runnable runnable;
        final WeakRunnable wrapper;
        TaskNode prev;
        TaskNode next;
        Lock lock;


        
        public TaskNode(Lock l, Runnable r) {

            this.runnable = r;
            this.lock = l;
            wrapper = new WeakRunnable(new WeakReference<>(r), new WeakReference<>(this));
        }

        
        /**
         * A second call finds both links null and changes nothing.
         */
        public final WeakRunnable unlink() {

            lock.lock();
            try {
                if (this.next != null) {
                    this.next.prev = this.prev;
                }
                if (this.prev != null) {
                    this.prev.next = this.next;
                }
                next = null;
                prev = null;
            } finally {
                lock.unlock();
            }

            return wrapper;
        }

        
        /**
         * Links node immediately before this node. Since it is always called on head, new nodes
         * pile up on head's prev side.
         */
        public final void insertBefore(TaskNode node) {
            lock.lock();
            try {
                // With head alone, inserting A gives A<->head; inserting B then gives
                // A<->B<->head, so removeAll unlinks B before A.
                if (this.prev != null) {
                    prev.next = node;
                }
                node.prev = this.prev;
                this.prev = node;
                node.next = this;
            } finally {
                lock.unlock();
            }
        }
    }

    
    
    
    static final class WeakRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<TaskNode> nodeRef;


        
        WeakRunnable(WeakReference<Runnable> runnable, WeakReference<TaskNode> node) {
            this.runnableRef = runnable;
            this.nodeRef = node;
        }

        
        /**
         * Unlinks first, so the chain drops the node even when the runnable has been collected and
         * is skipped.
         */
        @Override public final void run() {
            Runnable runnable = this.runnableRef.get();
            TaskNode node = this.nodeRef.get();

            if (null != node) {
                node.unlink();
            }

            // sometimes Runnable will be garbage collected before
            if (null != runnable) {
                runnable.run();
            }
        }
    }
}
