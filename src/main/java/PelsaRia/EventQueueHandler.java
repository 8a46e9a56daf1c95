/*
 * Passes runnables to the AWT event queue through one background thread. invokeLater adds a
 * runnable to a list, skips one that is already pending, and starts the thread on first use. The
 * thread removes runnables in arrival order and hands each to EventQueue.invokeLater, and it waits
 * on m_SyncRunnables while the list is empty. close stops the thread and drops pending work, while
 * interrupt does the same and then starts a new thread.
 */
package PelsaRia;

import java.awt.EventQueue;
import java.util.ArrayList;

public class EventQueueHandler {
    private static ArrayList<Runnable> m_Runnables;

    private static Thread m_HandlerThread;
    private static boolean m_HandlerStop;
    private static final Object m_SyncRunnables;

    static {
        m_Runnables = new ArrayList<Runnable>();

        m_HandlerStop = false;
        m_SyncRunnables = new Object();
    }


    public static void invokeLater(Runnable p_Runnable) {
        Runnable o_RunnableHandler;

        synchronized (m_SyncRunnables) {
            // Checked under the lock, so callers racing on the first call start one thread.
            if (m_HandlerThread == null) {
                o_RunnableHandler = new Runnable() {
                    @Override
                    public void run() {
                        EventQueueHandler.handleInvokeLater();
                    }
                };

                m_HandlerThread = new Thread(null, o_RunnableHandler, EventQueueHandler.class.getSimpleName());
                m_HandlerThread.start();
            }

            // Duplicates are found with equals against pending entries only; a runnable that has
            // already been handed on can be queued again.
            if (m_Runnables.contains(p_Runnable)) {
                return;
            }

            m_Runnables.add(p_Runnable);

            // Wakes the handler thread if it is waiting for work.
            m_SyncRunnables.notifyAll();
        }
    }

    /**
     * Only affects runnables not yet passed to the event queue.
     */
    public static void removeRunnable(Runnable p_Runnable) {
        synchronized (m_SyncRunnables) {
            m_Runnables.remove(p_Runnable);
        }
    }

    private static void handleInvokeLater() {
        Runnable o_Runnable;

        while (!m_HandlerStop) {
            o_Runnable = null;

            synchronized (m_SyncRunnables) {
                if (m_Runnables.size() > 0) {
                    o_Runnable = m_Runnables.get(0);
                    // Taking index 0 keeps first-in, first-out order.
                    m_Runnables.remove(0);
                }
                else {
                    try {
                        m_SyncRunnables.wait();
                    }
                    catch (Exception e) {
                    }
                    // After a wake-up the loop checks the stop flag again, which is how close and
                    // interrupt end it.
                    continue;
                }
            }

            if (o_Runnable == null) {
                continue;
            }

            // Runs outside the lock, so callers of invokeLater are not held up while a runnable is
            // posted.
            EventQueue.invokeLater(o_Runnable);
        }
    }

    public static void close() {
        synchronized (m_SyncRunnables) {
            m_HandlerStop = true;
            m_SyncRunnables.notifyAll();
        }

        try {
            // The join is skipped on the handler thread itself, which would otherwise wait on
            // itself; other callers wait up to 2000 ms.
            if (Thread.currentThread() != m_HandlerThread) {
                m_HandlerThread.join(2000);
            }
        }
        catch (Exception e1) {
        }

        synchronized (m_SyncRunnables) {
            m_Runnables.clear();
        }
    }

    public static void interrupt() {
        Runnable o_RunnableHandler;

        synchronized (m_SyncRunnables) {
            m_HandlerStop = true;
            m_SyncRunnables.notifyAll();
        }

        try {
            if (Thread.currentThread() != m_HandlerThread && m_HandlerThread != null) {
                m_HandlerThread.join();
            }
        }
        catch (Exception e1) {
        }

        synchronized (m_SyncRunnables) {
            m_Runnables.clear();
        }

        // Restart the handler thread

        m_HandlerStop = false;

        // A fresh handler thread is always started, even if none ran before.
        o_RunnableHandler = new Runnable() {
            @Override
            public void run() {
                EventQueueHandler.handleInvokeLater();
            }
        };

        m_HandlerThread = new Thread(null, o_RunnableHandler, EventQueueHandler.class.getSimpleName());
        m_HandlerThread.start();
    }
}
