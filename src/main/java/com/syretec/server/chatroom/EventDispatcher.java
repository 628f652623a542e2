/*
 * Runs queued work on one background thread: callers enqueue packet, disconnect and send tasks for
 * immediate execution and schedule service ticks for a later time. Under the object's lock, the
 * run loop moves every due scheduled task into the run queue and takes one task, then executes it
 * outside the lock so callers can keep adding work. start must be called before any enqueue or
 * schedule, because it creates both vectors. stop sets the closed flag, discards pending work and
 * blocks until the loop has cleared the server's services and marked itself finished.
 */
package com.syretec.server.chatroom;

import com.syretec.jj.Packet;

import java.util.Vector;

public class EventDispatcher implements Runnable {
    /**
     * Sorted by ascending dueTime by schedule, so the run loop only needs to inspect the head.
     */
    private Vector scheduled;
    private Vector queue;
    private boolean closed;
    private boolean finished;
    private final JjtpServer handler;

    public EventDispatcher(JjtpServer handler) {
        this.handler = handler;
    }

    public synchronized void start() {
        finished = false;
        closed = false;
        scheduled = new Vector();
        queue = new Vector();
        new Thread(this).start();
    }

    public void run() {
        try {
            while (!closed) {
                long currentTime = System.currentTimeMillis();
                Task task = null;
                synchronized (this) {
                    // move scheduled tasks that are due into the run queue
                    while (scheduled.size() > 0) {
                        ScheduledTask event = (ScheduledTask) scheduled.firstElement();
                        // Example: with due times 100 and 200 and currentTime 150, only the first
                        // moves; the loop breaks at 200 because later entries cannot be due
                        // either.
                        if (event.dueTime <= currentTime) {
                            scheduled.removeElementAt(0);
                            // Records the time the loop actually saw, which may be later than
                            // dueTime; tick receives this value.
                            event.setRunTime(currentTime);
                            queue.addElement(event);
                            continue;
                        }
                        break;
                    }
                    if (queue.size() > 0) {
                        task = (Task) queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                }
                if (task != null) {
                    try {
                        // Runs without holding the lock so a slow task does not block enqueue,
                        // schedule or stop; a RuntimeException is logged and the loop carries on
                        // with the next task.
                        task.execute();
                    } catch (RuntimeException ex) {
                        handler.getLog().println(new StringBuffer().append("Server error ").append(ex.getMessage()).toString());
                    }
                } else {
                    synchronized (this) {
                        if (!closed) {
                            try {
                                // Sleeps at most one second; enqueue's notifyAll wakes it early,
                                // while schedule does not notify, so a new tick is noticed on the
                                // next pass.
                                wait(1000L);
                            } catch (InterruptedException ex) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            // Reached only when the loop ends normally, before finished is set, so stop returns
            // only after services are cleared.
            handler.clearServices();
        } catch (Throwable th) {
            handler.getLog().println(new StringBuffer().append("Server error ").append(th.getMessage()).toString());
        }
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

    public synchronized void stop() {
        closed = true;
        scheduled.removeAllElements();
        queue.removeAllElements();
        // Repeats because wait can return before the worker sets finished; wait releases the lock
        // so the worker can leave its own wait and finish.
        while (!finished) {
            notifyAll();
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The public queue methods wrap each request in a Task and call this, which also wakes the
     * idle run loop.
     */
    private synchronized void enqueue(Task event) {
        queue.addElement(event);
        notifyAll();
    }

    public synchronized void schedule(ServiceBase ticker, long time) {
        int index = 0;
        // Finds the first entry due at or after time. Example: existing due times 100 and 200, new
        // time 200: index stops at 1, giving 100, new 200, old 200, so equal times put the newer
        // task first.
        while (index < scheduled.size() && ((ScheduledTask) scheduled.elementAt(index)).dueTime < time) {
            index++;
        }
        scheduled.insertElementAt(new ScheduledTask(ticker, time), index);
    }

    public void queueDisconnect(Member subscriber) {
        enqueue(new DisconnectTask(subscriber));
    }

    public void queuePacket(Member subscriber, Packet message) {
        enqueue(new PacketTask(subscriber, message));
    }

    public void queueSend(Packet message, ClientConnection connection) {
        enqueue(new SendTask(message, connection));
    }

    /**
     * Queue entry whose execute always runs on the dispatcher thread.
     */
    abstract class Task {
        public abstract void execute();
    }

    class PacketTask extends Task {
        final Member target;
        final Packet packet;

        public PacketTask(Member subscriber, Packet message) {
            super();
            target = subscriber;
            packet = message;
        }

        public void execute() {
            target.forwardMessage(packet);
        }
    }

    class DisconnectTask extends Task {
        final Member target;

        public DisconnectTask(Member subscriber) {
            super();
            target = subscriber;
        }

        public void execute() {
            target.closeMember();
        }
    }

    class ScheduledTask extends Task {
        final ServiceBase target;
        final long dueTime;
        /**
         * Set by the run loop when the task moves to the run queue; zero until then.
         */
        private long runTime;

        public ScheduledTask(ServiceBase ticker, long time) {
            super();
            target = ticker;
            dueTime = time;
        }

        public void setRunTime(long time) {
            runTime = time;
        }

        public void execute() {
            target.tick(runTime);
        }
    }

    class SendTask extends Task {
        final Packet packet;
        final ClientConnection connection;

        public SendTask(Packet message, ClientConnection connection) {
            super();
            packet = message;
            this.connection = connection;
        }

        public void execute() {
            handler.dispatchRequest(packet, connection);
        }
    }
}
