/*
 * Tests server auto-detection over UDP on the local machine. A server is announced for a task and
 * queried with hand-built datagrams, and a client is started to find it and notice it go. The
 * client's thread count is checked across a quick restart, and the list and table renderers are
 * checked on a detected server built by hand. Servers and clients are started and stopped through
 * static methods keyed by server ID or by caller and task name, so each test stops what it
 * started.
 */
package PelsaRia;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.Test;

/**
 * Runs in the test JVM's own network namespace (see pom.xml), so discovery stays on this machine.
 */
public class ServerAutoDetectTest {

    /** The reply of the announcing server on this machine, or null */
    private static String request(String p_ServerTaskID) throws Exception {
        // Sends the request to the loopback address on PORT_IP4 and waits up to 500 ms for one
        // reply of at most 1000 bytes. The socket is closed both on a reply and on a timeout.
        try (DatagramSocket o_DatagramSocket = new DatagramSocket()) {
            byte[] byteArray_Request = ("#SAD##,#" + p_ServerTaskID).getBytes(ServerAutoDetect.CHARSET);
            o_DatagramSocket.send(new DatagramPacket(byteArray_Request, byteArray_Request.length,
                    InetAddress.getLoopbackAddress(), ServerAutoDetect.PORT_IP4));
            o_DatagramSocket.setSoTimeout(500);
            DatagramPacket o_Reply = new DatagramPacket(new byte[1000], 1000);
            o_DatagramSocket.receive(o_Reply);
            return new String(o_Reply.getData(), 0, o_Reply.getLength(), ServerAutoDetect.CHARSET);
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart, so for about 10 s at most. On timeout it returns
     * quietly, leaving the failure to the asserts that follow.
     */
    private static void waitFor(java.util.function.BooleanSupplier p_Condition) throws InterruptedException {
        for (int intWait = 0; intWait < 200 && !p_Condition.getAsBoolean(); intWait++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void serverAnswersRequestsForItsTaskUntilStopped() throws Exception {
        ServerAutoDetect_Server.startServerAutoDetect("announce-id", "AnnounceTask", "Stage", 4711, "P1");
        String stringReply = null;
        // Up to ten tries of 500 ms each, since the server may not be listening yet right after it
        // is started.
        for (int intTry = 0; intTry < 10 && stringReply == null; intTry++) {
            stringReply = request("AnnounceTask");
        }

        // String.split takes SEPERATOR as a regular expression; the reply is expected to split
        // into eight fields, and index 4 is left unchecked.
        String[] o_Fields = stringReply.split(ServerAutoDetect.SEPERATOR);
        assertEquals(8, o_Fields.length);
        assertEquals(List.of("#SAD#", "AnnounceTask", "Stage", "announce-id"), List.of(o_Fields).subList(0, 4));
        assertEquals(List.of("4711", "127.0.0.1", "P1"), List.of(o_Fields).subList(5, 8));
        // Asking for all servers gets the same reply, while another task name gets none.
        assertEquals(stringReply, request(ServerAutoDetect.SEARCH_ALL_SERVERS));
        assertNull(request("OtherTask"));

        ServerAutoDetect_Server.stopServerAutoDetect("announce-id");
        // Gives the server time to stop before it is asked again.
        Thread.sleep(1500);
        assertNull(request("AnnounceTask"));
    }

    @Test
    public void clientFindsServerAndHearsItGo() throws Exception {
        List<String> o_Events = new CopyOnWriteArrayList<String>();
        ServerAutoDetect.ServerAutoDetect_Listener o_Listener = new ServerAutoDetect.ServerAutoDetect_Listener() {
            public void eventDetectedServer_Added(ServerAutoDetect.DetectedServer p_DetectedServer) {
                o_Events.add("added " + p_DetectedServer.getServerID());
            }

            public void eventDetectedServer_Changed(ServerAutoDetect.DetectedServer p_DetectedServer) {
            }

            public void eventDetectedServer_Removed(ServerAutoDetect.DetectedServer p_DetectedServer) {
                o_Events.add("removed " + p_DetectedServer.getServerID());
            }
        };
        ServerAutoDetect_Server.startServerAutoDetect("find-id", "FindTask", "Stage", 4712, "P2");
        // A static setting, made before the client is started.
        ServerAutoDetect_Client.setMutlicastRefreshTime(1000);
        ServerAutoDetect_Client o_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Listener, "FindTask");
        try {
            waitFor(() -> o_Events.contains("added find-id"));
            ServerAutoDetect.DetectedServer o_DetectedServer = o_Client.getDetectedServer_ByID("find-id");
            assertEquals(4712, o_DetectedServer.getPort());
            assertEquals("Stage", o_DetectedServer.getServerTaskName());
            assertEquals("P2", o_DetectedServer.getServerAddition());
            // The same object is found by ID, by first IP plus port and by computer name plus
            // port; the wrong port finds nothing.
            assertSame(o_DetectedServer, o_Client.getDetectedServer_ByIPPort(o_DetectedServer.getFirstIP(), 4712));
            assertSame(o_DetectedServer, o_Client.getDetectedServer_ByHostNamePort(o_DetectedServer.getComputerName(), 4712));
            assertNull(o_Client.getDetectedServer_ByIPPort(o_DetectedServer.getFirstIP(), 4711));
            ComboBoxModel<ServerAutoDetect.DetectedServer> o_ListModel = o_Client.getDetectedServerListModel();
            assertSame(o_DetectedServer, o_ListModel.getElementAt(0));

            ServerAutoDetect_Server.stopServerAutoDetect("find-id");
            // Waits until both the removal event and the emptied list model are seen.
            waitFor(() -> o_Events.contains("removed find-id") && o_ListModel.getSize() == 0);
            assertEquals(List.of("added find-id", "removed find-id"), o_Events);
            assertEquals(0, o_ListModel.getSize());
            assertNull(o_Client.getDetectedServer_ByID("find-id"));
        } finally {
            // Stops the client even when an assert fails, so its threads do not run on into the
            // next test.
            ServerAutoDetect_Client.stopServerAutoDetect(o_Listener, "FindTask");
        }
    }

    private static Set<Thread> clientThreads() {
        // Client threads are recognised only by a name equal to the client class name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(o_Thread -> o_Thread.getName().equals(ServerAutoDetect_Client.class.getName()))
                .collect(Collectors.toSet());
    }

    @Test
    public void clientStoppedAndStartedAgainWithinACycleRunsOnePairOfThreads() throws Exception {
        // Threads left over from earlier tests are recorded now and removed from the count later.
        Set<Thread> o_Others = clientThreads();
        Object o_Caller = new Object();
        ServerAutoDetect_Client.setMutlicastRefreshTime(1000);
        ServerAutoDetect_Client.startServerAutoDetect(o_Caller, "RestartTask");
        Thread.sleep(300);
        // Stop and restart follow each other at once, within one refresh cycle of the first start.
        ServerAutoDetect_Client.stopServerAutoDetect(o_Caller, "RestartTask");
        ServerAutoDetect_Client.startServerAutoDetect(o_Caller, "RestartTask");
        try {
            // The old send thread wakes within the cycle and must leave it to the new one.
            Thread.sleep(1600);
            Set<Thread> o_Threads = clientThreads();
            o_Threads.removeAll(o_Others);
            // Exactly two new threads means the old pair has ended and only the restarted pair
            // runs.
            assertEquals(2, o_Threads.size());
        } finally {
            ServerAutoDetect_Client.stopServerAutoDetect(o_Caller, "RestartTask");
        }
    }

    @Test
    public void renderersShowTheServerLineAndItsAddresses() throws Exception {
        // The client IP is given with slashes around it and is read back without them.
        ServerAutoDetect.DetectedServer o_DetectedServer =
                new ServerAutoDetect.DetectedServer("id", "Task", "Stage", "host", 4711, "/10.0.0.9/", "P1");
        o_DetectedServer.addInetAddress(InetAddress.getByName("10.0.0.5"));
        o_DetectedServer.addInetAddress(InetAddress.getByName("127.0.0.1"));
        o_DetectedServer.multicastZyclusEnd();
        assertEquals("10.0.0.9", o_DetectedServer.getClientIP());

        JList<Object> o_List = new JList<Object>();
        JLabel o_Label = (JLabel) new ServerAutoDetect.DetectedServer_ListCellRenderer()
                .getListCellRendererComponent(o_List, o_DetectedServer, 0, false, false);
        assertEquals("host  (4711) P1", o_Label.getText());
        assertEquals("<html>127.0.0.1<br>10.0.0.5</html>", o_Label.getToolTipText());
        // With these flags the text holds the task, its name and the IP, and the port slot is left
        // empty.
        o_Label = (JLabel) new ServerAutoDetect.DetectedServer_ListCellRenderer(true, true, false, true, false, false)
                .getListCellRendererComponent(o_List, o_DetectedServer, 0, true, false);
        assertEquals("Task Stage  (127.0.0.1  )", o_Label.getText());
        // A value that is not a DetectedServer is shown as three dots.
        o_Label = (JLabel) new ServerAutoDetect.DetectedServer_ListCellRenderer()
                .getListCellRendererComponent(o_List, "other", 0, false, false);
        assertEquals("...", o_Label.getText());

        JTable o_Table = new JTable(1, 1);
        ServerAutoDetect.DetectedServer_TableCellRenderer o_TableRenderer =
                new ServerAutoDetect.DetectedServer_TableCellRenderer(false, true, true, true, true, true);
        o_Label = (JLabel) o_TableRenderer.getTableCellRendererComponent(o_Table, o_DetectedServer, false, false, 0, 0);
        assertEquals("Stage host  (127.0.0.1  4711) P1", o_Label.getText());
        assertEquals("<html>127.0.0.1<br>10.0.0.5</html>", o_Label.getToolTipText());
        // A null value is shown the same way.
        o_Label = (JLabel) o_TableRenderer.getTableCellRendererComponent(o_Table, null, false, false, 0, 0);
        assertEquals("...", o_Label.getText());
    }
}
