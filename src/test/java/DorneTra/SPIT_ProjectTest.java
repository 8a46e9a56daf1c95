/*
 * Tests SPIT_Project and SPIT_Type against a running SPITServer. Each test attaches projects to a
 * client taken from a fresh SPITPeer, then edits them or feeds them reports and removals, and
 * reads from the peer what the project sent back. The server lives for the whole class, while
 * every test gets its own peer and ends by closing all projects, so the static project registry
 * starts empty each time. The helpers build projects, types and the report and removal messages a
 * peer would send, and drain collects whatever is still pending.
 */
package DorneTra;

import static org.junit.Assert.*;

import BraviTor.SPITPeer;
import BraviTor.SPITServer;
import SPITToolsPackage.SPITTypeConflictModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Projects and their trigger types, linked to a peer through the real SPITServer_Client: the
 * running SPITServer sends what the project reports, and a loopback socket reads it.
 */
public class SPIT_ProjectTest {

    /**
     * Shared by all tests; started once before any of them and stopped after the last.
     */
    private static SPITServer s_SPITServer;
    private SPITPeer m_Peer;

    @BeforeClass
    public static void startServer() throws Exception {
        s_SPITServer = new SPITServer(0);
        s_SPITServer.start();
    }

    @AfterClass
    public static void stopServer() {
        s_SPITServer.stop();
    }

    @Before
    public void openPeer() throws Exception {
        m_Peer = new SPITPeer();
    }

    @After
    public void closeAll() {
        // Projects stay in a static registry that index lookups such as getSPITProject(1) rely on,
        // so they are closed before the peer to keep one test's projects out of the next.
        SPIT_Project.closeAllSPITProjects();
        m_Peer.close();
    }

    private SPIT_Project attachedProject(String p_ID, boolean p_AllowEdit, boolean p_IsClientSide) {
        // The name is the ID plus a suffix, and the client from the peer is attached so that what
        // the project reports reaches m_Peer.
        SPIT_Project o_SPIT_Project = new SPIT_Project(p_ID, p_ID + " name", p_AllowEdit, p_IsClientSide);
        m_Peer.newClient().setSPITProject(o_SPIT_Project);
        return o_SPIT_Project;
    }

    private static SPIT_Type type(SPIT_Project p_SPIT_Project, String p_Name, boolean p_Fixed) {
        SPIT_Type o_SPIT_Type = new SPIT_Type(p_SPIT_Project);
        o_SPIT_Type.setName(p_Name);
        o_SPIT_Type.setFixed(p_Fixed);
        return o_SPIT_Type;
    }

    /** What the peer reports: a type of the project with this ID, as the peer has it */
    private static SPIT_Message.ReportSPITType report(String p_ProjectID, String p_ID, String p_Name, boolean p_Fixed,
                                                      boolean p_Confirmed) {
        // The type has no project, so the project ID is set by hand; a project rejects a report
        // that carries another project's ID.
        SPIT_Type o_SPIT_Type = type(null, p_Name, p_Fixed);
        o_SPIT_Type.setProjectID(p_ProjectID);
        o_SPIT_Type.setID(p_ID);
        o_SPIT_Type.setConfirmed(p_Confirmed);
        return new SPIT_Message.ReportSPITType(o_SPIT_Type);
    }

    private static SPIT_Message.RemoveSPITType removal(String p_ProjectID, String p_ID) {
        SPIT_Type o_SPIT_Type = new SPIT_Type(null);
        o_SPIT_Type.setProjectID(p_ProjectID);
        o_SPIT_Type.setID(p_ID);
        return new SPIT_Message.RemoveSPITType(o_SPIT_Type);
    }

    private List<SPIT_Message> drain() throws Exception {
        List<SPIT_Message> o_Messages = new ArrayList<SPIT_Message>();
        // Keeps reading until 300 ms pass with no message, so it returns the pending messages in
        // arrival order, at least 300 ms later. Tests use it to clear earlier output or to count
        // what was sent.
        for (SPIT_Message o_Message = m_Peer.receive(300); o_Message != null; o_Message = m_Peer.receive(300)) {
            o_Messages.add(o_Message);
        }
        return o_Messages;
    }

    @Test
    public void registryFindsProjectsAndClosesThemOnce() throws Exception {
        SPIT_Project o_A = attachedProject("A", true, false);
        SPIT_Project o_B = new SPIT_Project("B", "Bee", true, false);
        List<Object> o_Closed = new ArrayList<Object>();
        o_A.addPropertyChangeListener(e -> { if (SPIT_Project.PROP_CLOSED.equals(e.getPropertyName())) o_Closed.add(e.getNewValue()); });

        assertSame(o_A, SPIT_Project.getSPITProject("A"));
        // B was never attached but is still registered; index 1 finds it because A, made first,
        // holds index 0.
        assertSame(o_B, SPIT_Project.getSPITProject(1));
        assertNull(SPIT_Project.getSPITProject("C"));
        assertNull(SPIT_Project.getSPITProject(2));
        assertFalse(SPIT_Project.deleteSPITProject("C"));

        // Deleting A unregisters it. The later close detaches its client and fires PROP_CLOSED
        // with the project as the new value, and closeAllSPITProjects does not close it a second
        // time, so the list keeps one entry.
        assertTrue(SPIT_Project.deleteSPITProject("A"));
        o_A.close();
        assertNull(SPIT_Project.getSPITProject("A"));
        assertNull(o_A.getSPITClient());
        assertEquals(List.of(o_A), o_Closed);

        SPIT_Project.closeAllSPITProjects();
        assertEquals(0, SPIT_Project.getSPITProjectCount());
    }

    @Test
    public void editingTypesReportsEachChangeToThePeerOnce() throws Exception {
        SPIT_Project o_SPIT_Project = attachedProject("Edit", true, false);
        SPIT_Type o_SPIT_Type = type(o_SPIT_Project, "Flash", false);
        List<String> o_Events = new ArrayList<String>();
        java.beans.PropertyChangeListener o_Listener = e -> o_Events.add(e.getPropertyName());
        o_SPIT_Type.addPropertyChangeListener(o_Listener);
        // The same listener is added twice, yet each event is expected to arrive only once.
        o_SPIT_Type.addPropertyChangeListener(o_Listener);

        assertTrue(o_SPIT_Project.addSPITType(o_SPIT_Type));
        SPIT_Message.ReportSPITType o_Report = m_Peer.receive(2000).getReportSPITType();
        assertEquals(o_SPIT_Type.getID(), o_Report.getID());
        assertEquals("Edit", o_Report.getProjectID());
        // A type added locally is reported unconfirmed and tagged with its project's ID.
        assertFalse(o_Report.getConfirmed());

        o_SPIT_Type.changeName("Strobe");
        assertEquals("Strobe", m_Peer.receive(2000).getReportSPITType().getName());
        // Renaming to the current name fires no event and, as the final drain shows, sends no
        // report.
        o_SPIT_Type.changeName("Strobe");
        assertEquals(List.of(SPIT_Type.PROP_PARAMCHANGED), o_Events);

        assertTrue(o_SPIT_Project.removeSPITType(o_SPIT_Type));
        assertEquals(o_SPIT_Type.getID(), m_Peer.receive(2000).getRemoveSPITType().getID());
        assertEquals(0, o_SPIT_Project.getSPITTypeCount());
        // Removing the type also closes it, besides sending the removal.
        assertEquals(List.of(SPIT_Type.PROP_PARAMCHANGED, SPIT_Type.PROP_CLOSED), o_Events);
        assertTrue(drain().isEmpty());
    }

    @Test
    public void controllerTakesNewTypeAndAnswersWithConfirmedReport() throws Exception {
        // The project is the controller side here; an unknown type it receives is added, marked
        // confirmed and echoed back confirmed.
        SPIT_Project o_SPIT_Project = attachedProject("Ctl", true, false);

        assertTrue(o_SPIT_Project.parseReportSPITType(report("Ctl", "t1", "Fog", false, false)));
        SPIT_Message.ReportSPITType o_Answer = m_Peer.receive(2000).getReportSPITType();
        assertEquals("t1", o_Answer.getID());
        assertTrue(o_Answer.getConfirmed());
        assertTrue(o_SPIT_Project.getSPITType("t1").getConfirmed());

        // A confirmed report of a known type updates its one row and gets no answer.
        assertTrue(o_SPIT_Project.parseReportSPITType(report("Ctl", "t1", "Haze", false, true)));
        assertEquals(1, o_SPIT_Project.getSPITTypeCount());
        assertEquals("Haze", o_SPIT_Project.getSPITTypeTableModel().getValueAt(0, 0));
        assertNull(m_Peer.receive(300));

        // A report or removal for another project ID is rejected and changes nothing.
        assertFalse(o_SPIT_Project.parseReportSPITType(report("Other", "t2", "Fog", false, false)));
        assertFalse(o_SPIT_Project.parseSPITType_Removed(removal("Other", "t1")));
        assertEquals(1, o_SPIT_Project.getSPITTypeCount());

        assertTrue(o_SPIT_Project.parseSPITType_Removed(removal("Ctl", "t1")));
        assertNull(o_SPIT_Project.getSPITType("t1"));
        // The removal is echoed to the peer.
        assertEquals("t1", m_Peer.receive(2000).getRemoveSPITType().getID());
    }

    @Test
    public void clientSideRefusesUnknownTypeThatItMayNotTake() throws Exception {
        // On the client side, a project that may not edit types answers an unknown type with its
        // removal and keeps nothing.
        SPIT_Project o_Locked = attachedProject("Locked", false, true);
        assertFalse(o_Locked.parseReportSPITType(report("Locked", "t1", "Fog", false, false)));
        assertEquals("t1", m_Peer.receive(2000).getRemoveSPITType().getID());
        assertEquals(0, o_Locked.getSPITTypeCount());

        SPIT_Project o_Open = attachedProject("Open", true, true);
        // Even with editing allowed, an unknown fixed type is refused with a removal, while a
        // non-fixed one is taken and confirmed.
        assertFalse(o_Open.parseReportSPITType(report("Open", "t2", "Fog", true, false)));
        assertEquals("t2", m_Peer.receive(2000).getRemoveSPITType().getID());
        assertTrue(o_Open.parseReportSPITType(report("Open", "t3", "Fog", false, false)));
        assertTrue(m_Peer.receive(2000).getReportSPITType().getConfirmed());
        assertEquals(1, o_Open.getSPITTypeCount());
    }

    @Test
    public void clientSideKeepsFixedTypeAndReReportsItInsteadOfRemoving() throws Exception {
        SPIT_Project o_SPIT_Project = attachedProject("Fixed", true, true);
        SPIT_Type o_SPIT_Type = type(o_SPIT_Project, "Fire", true);
        o_SPIT_Project.addSPITType(o_SPIT_Type);
        // Clears the report sent by addSPITType, so the next receive sees only the answer to the
        // removal.
        drain();

        // The peer's version does not overwrite a fixed type on the client side.
        assertTrue(o_SPIT_Project.parseReportSPITType(report("Fixed", o_SPIT_Type.getID(), "Smoke", true, true)));
        assertEquals("Fire", o_SPIT_Type.getName());
        assertTrue(o_SPIT_Type.getConfirmed());

        // The removal is refused for a fixed type on the client side: the project keeps the same
        // object and sends its own version, confirmed, instead.
        assertFalse(o_SPIT_Project.parseSPITType_Removed(removal("Fixed", o_SPIT_Type.getID())));
        assertSame(o_SPIT_Type, o_SPIT_Project.getSPITType(o_SPIT_Type.getID()));
        SPIT_Message.ReportSPITType o_Report = m_Peer.receive(2000).getReportSPITType();
        assertEquals("Fire", o_Report.getName());
        assertTrue(o_Report.getConfirmed());
    }

    /**
     * Controller side with the types same, diff and local; the peer reports same, diff under
     * another name, and remote, a type that only it has.
     */
    private SPIT_Project transferWithConflicts() throws Exception {
        // IDs are set to the names so the peer's reports can be matched by ID.
        SPIT_Project o_SPIT_Project = attachedProject("Transfer", true, false);
        for (String stringName : new String[] {"same", "diff", "local"}) {
            SPIT_Type o_SPIT_Type = type(o_SPIT_Project, stringName, false);
            o_SPIT_Type.setID(stringName);
            o_SPIT_Project.addSPITType(o_SPIT_Type);
        }

        // The three reports arrive between startProjectTransfer and endProjectTransfer. Drain then
        // clears anything sent meanwhile, so the tests see only what synchronizing sends.
        o_SPIT_Project.startProjectTransfer();
        o_SPIT_Project.parseReportSPITType(report("Transfer", "same", "same", false, true));
        o_SPIT_Project.parseReportSPITType(report("Transfer", "diff", "diff2", false, true));
        o_SPIT_Project.parseReportSPITType(report("Transfer", "remote", "remote", false, true));
        o_SPIT_Project.endProjectTransfer();
        drain();

        return o_SPIT_Project;
    }

    @Test
    public void transferListsEachConflictOnceAndControllerVersionIsSent() throws Exception {
        SPIT_Project o_SPIT_Project = transferWithConflicts();
        SPITTypeConflictModel o_Conflicts = o_SPIT_Project.getSPITTypeConflictModel();

        assertTrue(o_SPIT_Project.getSPITType("same").getConfirmed());
        // The matching type same is only confirmed. The three rows are diff with both versions,
        // remote with only the peer's and local with only the controller's, in that order.
        assertEquals(3, o_Conflicts.getRowCount());
        assertEquals("diff", o_Conflicts.getTypeDescription_Controller(0).getName());
        assertEquals("diff2", o_Conflicts.getTypeDescription_Client(0).getName());
        assertNull(o_Conflicts.getTypeDescription_Controller(1));
        assertEquals("remote", o_Conflicts.getTypeDescription_Client(1).getID());
        assertEquals("local", o_Conflicts.getTypeDescription_Controller(2).getID());
        assertNull(o_Conflicts.getTypeDescription_Client(2));

        // Choosing the controller's version for every row sends diff as it stands here, removes
        // remote from the peer and reports local, one message per row in row order; the
        // controller's own three types stay.
        o_SPIT_Project.synchronizeSPITTypes_ControllerToClient(new int[] {0, 1, 2});
        List<SPIT_Message> o_Sent = drain();
        assertEquals(3, o_Sent.size());
        assertEquals("diff", o_Sent.get(0).getReportSPITType().getName());
        assertEquals("remote", o_Sent.get(1).getRemoveSPITType().getID());
        assertEquals("local", o_Sent.get(2).getReportSPITType().getID());
        assertEquals(3, o_SPIT_Project.getSPITTypeCount());
    }

    @Test
    public void clientVersionIsAppliedOnTheController() throws Exception {
        SPIT_Project o_SPIT_Project = transferWithConflicts();

        // Choosing the peer's version instead renames diff to diff2, adds remote and deletes local
        // here, and reports each result back in row order.
        o_SPIT_Project.synchronizeSPITTypes_ClientToController(new int[] {0, 1, 2});

        assertEquals("diff2", o_SPIT_Project.getSPITType("diff").getName());
        assertEquals("remote", o_SPIT_Project.getSPITType("remote").getName());
        assertNull(o_SPIT_Project.getSPITType("local"));
        List<SPIT_Message> o_Sent = drain();
        assertEquals(3, o_Sent.size());
        assertEquals("diff2", o_Sent.get(0).getReportSPITType().getName());
        assertEquals("remote", o_Sent.get(1).getReportSPITType().getID());
        assertEquals("local", o_Sent.get(2).getRemoveSPITType().getID());
    }

    @Test
    public void savedProjectLoadsBackWithItsTypesAndSide() throws Exception {
        // Not connected to any peer; it forbids type edits and is marked as client side.
        SPIT_Project o_Saved = new SPIT_Project("Saved", "Stage", false, true);
        SPIT_Type o_SPIT_Type = type(o_Saved, "Fog", true);
        o_SPIT_Type.setDelay(250);
        o_SPIT_Type.setDuration(1000);
        o_Saved.addSPITType(o_SPIT_Type);
        SPIT_Type o_Twin = type(o_Saved, "Twin", false);
        o_Twin.setID(o_SPIT_Type.getID());
        // The twin shares the fixed type's ID; the loaded project holds only one type, the first
        // one, Fog.
        o_Saved.addSPITType(o_Twin);

        ByteArrayOutputStream o_Bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream o_Out = new ObjectOutputStream(o_Bytes)) {
            o_Saved.writeExternal(o_Out);
        }
        SPIT_Project o_Loaded = new SPIT_Project(true);
        // writeExternal and readExternal are paired directly on a blank project, so the read has
        // to mirror the write order field for field.
        o_Loaded.readExternal(new ObjectInputStream(new ByteArrayInputStream(o_Bytes.toByteArray())));

        assertEquals("Saved", o_Loaded.getID());
        assertEquals("Stage", o_Loaded.getName());
        assertFalse(o_Loaded.getAllowEditSPITTypes());
        assertEquals(1, o_Loaded.getSPITTypeCount());
        SPIT_Type o_Read = o_Loaded.getSPIT_Type(0);
        assertEquals(o_SPIT_Type.getID(), o_Read.getID());
        assertEquals("Fog", o_Read.getName());
        assertTrue(o_Read.getFixed());
        assertEquals(250, o_Read.getDelay());
        assertEquals(1000, o_Read.getDuration());

        // Loaded as the client side, it refuses a type that it may not take.
        o_Loaded.setSPITClient(m_Peer.newClient());
        assertFalse(o_Loaded.parseReportSPITType(report("Saved", "new", "Fog", false, false)));
        assertEquals("new", m_Peer.receive(2000).getRemoveSPITType().getID());

        // A type and a project written whole to an object stream read back too.
        o_Bytes.reset();
        try (ObjectOutputStream o_Out = new ObjectOutputStream(o_Bytes)) {
            // Written in this order, so they are read back in the same order below.
            o_Out.writeObject(o_SPIT_Type);
            o_Out.writeObject(o_Saved);
        }
        ObjectInputStream o_In = new ObjectInputStream(new ByteArrayInputStream(o_Bytes.toByteArray()));
        assertEquals(250, ((SPIT_Type) o_In.readObject()).getDelay());
        // The project read whole still holds Fog, the saved fixed type, at index 0.
        assertEquals("Fog", ((SPIT_Project) o_In.readObject()).getSPIT_Type(0).getName());
    }
}
