/*
 * Checks that EventQueueHandler runs queued runnables on the event dispatch thread in queue order,
 * once each even when queued twice, and skips one removed before it ran.
 */
package PelsaRia;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class EventQueueHandlerTest {

    @Test
    public void runsOnEventThreadInOrderOncePerPendingRunnable() throws Exception {
        List<String> o_Ran = new CopyOnWriteArrayList<String>();
        Runnable o_A = () -> o_Ran.add("a " + EventQueue.isDispatchThread());
        Runnable o_B = () -> o_Ran.add("b " + EventQueue.isDispatchThread());
        Runnable o_C = () -> o_Ran.add("c " + EventQueue.isDispatchThread());

        // Holding the handler's lock keeps every runnable pending until all are queued.
        Field o_Field = EventQueueHandler.class.getDeclaredField("m_SyncRunnables");
        o_Field.setAccessible(true);
        synchronized (o_Field.get(null)) {
            EventQueueHandler.invokeLater(o_A);
            EventQueueHandler.invokeLater(o_B);
            EventQueueHandler.invokeLater(o_A);
            EventQueueHandler.invokeLater(o_C);
            EventQueueHandler.removeRunnable(o_B);
        }

        // Polls up to 100 times, 20 ms apart, for the two expected runs.
        for (int intWait = 0; intWait < 100 && o_Ran.size() < 2; intWait++) {
            Thread.sleep(20);
        }
        // An empty invokeAndWait lets anything still queued run first, so a late extra run would
        // show in the list.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(List.of("a true", "c true"), o_Ran);
    }
}
