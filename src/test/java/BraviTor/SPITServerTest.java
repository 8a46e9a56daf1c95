/*
 * Tests SPITServer through real UDP traffic. Each test gets a fresh server on a free port and a
 * SPITPeer on loopback, and every project is closed afterwards so that project IDs do not carry
 * over between tests. The tests cover a report that gets answered and a removal, input the server
 * drops, a second peer taking a project over, stopping the server, a client-side project confirmed
 * by a separate server process, and SPIT_Message parsing of buffers with trailing bytes or broken
 * parts.
 */
package BraviTor;

import static org.junit.Assert.*;

import DorneTra.SPIT_ClientInterface;
import DorneTra.SPIT_Message;
import DorneTra.SPIT_Project;
import DorneTra.SPIT_Type;
import PelsaRia.ServerAutoDetect;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SPITServerTest
  {

    private SPITServer m_SPITServer;
    private SPITPeer m_Peer;

    @Before
    public void start() throws Exception
      {
        m_SPITServer = new SPITServer(0);
        m_SPITServer.start();
        m_Peer = new SPITPeer();
      }

    @After
    public void stop()
      {
        m_SPITServer.stop();
        m_Peer.close();
        SPIT_Project.closeAllSPITProjects();
      }

    private static SPIT_Type type(String p_ProjectID, String p_Name)
      {
        // The type belongs to no project, so its project ID is set by hand to aim the message at a
        // chosen project.
        SPIT_Type o_SPIT_Type = new SPIT_Type(null);
        o_SPIT_Type.setProjectID(p_ProjectID);
        o_SPIT_Type.setName(p_Name);
        return o_SPIT_Type;
      }

    private static void waitFor(java.util.function.BooleanSupplier p_Condition) throws InterruptedException
      {
        // Polls up to 100 times, 50 ms apart, which is about 5 seconds. It returns quietly on
        // timeout, and the assertions that follow decide the outcome.
        for (int intWait = 0; intWait < 100 && !p_Condition.getAsBoolean(); intWait++)
          {
            Thread.sleep(50);
          }
      }

    @Test
    public void serverConfirmsReportedTypeAndRemovesIt() throws Exception
      {
        SPIT_Project o_SPIT_Project = new SPIT_Project("Srv", "Stage", true, false);
        SPIT_Type o_SPIT_Type = type("Srv", "Flash");

        m_Peer.send(new SPIT_Message.ReportSPITType(o_SPIT_Type).getBytes(), m_SPITServer.getPort());
        // If no answer comes within 2000 ms, receive returns null and the chained call fails the
        // test.
        SPIT_Message.ReportSPITType o_Answer = m_Peer.receive(2000).getReportSPITType();
        assertEquals(o_SPIT_Type.getID(), o_Answer.getID());
        assertEquals("Flash", o_Answer.getName());
        assertTrue(o_Answer.getConfirmed());
        assertEquals("Flash", o_SPIT_Project.getSPITType(o_SPIT_Type.getID()).getName());

        m_Peer.send(new SPIT_Message.RemoveSPITType(o_SPIT_Type).getBytes(), m_SPITServer.getPort());
        waitFor(() -> o_SPIT_Project.getSPITTypeCount() == 0);
        assertNull(o_SPIT_Project.getSPITType(o_SPIT_Type.getID()));
      }

    @Test
    public void receiverDropsWhatItCannotServeAndStopsOnRequest() throws Exception
      {
        SPIT_Project o_SPIT_Project = new SPIT_Project("Drop", "Stage", true, false);
        int intPort = m_SPITServer.getPort();

        m_Peer.send("no SPIT message".getBytes(ServerAutoDetect.CHARSET), intPort);
        m_Peer.send(new SPIT_Message.ReportSPITType(type("Unknown", "Fog")).getBytes(), intPort);
        // Neither the plain text nor the report for the unregistered project "Unknown" should draw
        // an answer within 300 ms.
        assertNull(m_Peer.receive(300));

        // A second peer's report takes the project over from the first peer and is confirmed.
        m_Peer.send(new SPIT_Message.ReportSPITType(type("Drop", "Fog")).getBytes(), intPort);
        assertNotNull(m_Peer.receive(2000).getReportSPITType());
        // This is the client made for m_Peer when its report reached the project.
        SPIT_ClientInterface o_First = o_SPIT_Project.getSPITClient();
        try (SPITPeer o_Second = new SPITPeer())
          {
            o_Second.send(new SPIT_Message.ReportSPITType(type("Drop", "Haze")).getBytes(), intPort);
            SPIT_Message o_Answer = o_Second.receive(2000);
            assertNotNull(o_Answer);
            assertEquals("Haze", o_Answer.getReportSPITType().getName());
            assertTrue(o_Answer.getReportSPITType().getConfirmed());
          }
        assertNotNull(o_SPIT_Project.getSPITClient());
        assertNotSame(o_First, o_SPIT_Project.getSPITClient());
        // The takeover keeps the first peer's type, so Fog and Haze are both on the project.
        assertEquals(2, o_SPIT_Project.getSPITTypeCount());

        m_SPITServer.stop();
        // stop joins the receive thread for up to 2000 ms, so no thread named after SPITServer
        // should remain afterwards.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
            .anyMatch(o_Thread -> o_Thread.getName().equals(SPITServer.class.getSimpleName())));
        m_Peer.send(new SPIT_Message.ReportSPITType(type("Drop", "Smoke")).getBytes(), intPort);
        // With the socket closed, the report reaches no one and nothing comes back.
        assertNull(m_Peer.receive(300));
      }

    @Test
    public void clientSideGetsItsTypesConfirmedByServerProcess() throws Exception
      {
        // Runs SPITServer.main in a child JVM with port 0, project ID E2E and name Stage. This
        // needs compiled classes under target/classes.
        Process o_Process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            new File("target/classes").getAbsolutePath(), "BraviTor.SPITServer", "0", "E2E", "Stage")
            .redirectErrorStream(true).start();
        try
          {
            BufferedReader o_Reader = new BufferedReader(new InputStreamReader(o_Process.getInputStream()));
            String stringLine = o_Reader.readLine();
            // Output is read until main prints its ready line, which comes only after the server
            // has started.
            while (stringLine != null && !stringLine.contains("on UDP port"))
              {
                stringLine = o_Reader.readLine();
              }
            assertNotNull(stringLine);
            // The port is the last word of the line, so "... on UDP port 40123" gives 40123.
            int intServerPort = Integer.parseInt(stringLine.substring(stringLine.lastIndexOf(' ') + 1));

            SPIT_Project o_SPIT_Project = new SPIT_Project("E2E", "Stage", true, true);
            // Sends go out through this process's server from @Before, so the child process's
            // answers come back to that server's port.
            new SPITServer_Client(InetAddress.getLoopbackAddress(), intServerPort).setSPITProject(o_SPIT_Project);
            for (String stringName : Arrays.asList("Flash", "Fog"))
              {
                SPIT_Type o_SPIT_Type = new SPIT_Type(o_SPIT_Project);
                o_SPIT_Type.setName(stringName);
                o_SPIT_Project.addSPITType(o_SPIT_Type);
              }

            // getSPIT_Type(0) and (1) refer to Flash and Fog in the order they were added.
            waitFor(() -> o_SPIT_Project.getSPIT_Type(0).getConfirmed() && o_SPIT_Project.getSPIT_Type(1).getConfirmed());
            assertTrue(o_SPIT_Project.getSPIT_Type(0).getConfirmed());
            assertTrue(o_SPIT_Project.getSPIT_Type(1).getConfirmed());
          }
        finally
          {
            // The child JVM is ended in finally, so it does not outlive a failing test.
            o_Process.destroy();
            o_Process.waitFor();
          }
      }

    @Test
    public void messageIsReadBackFromItsBytesWhateverFollowsItsEnd() throws Exception
      {
        // An empty name checks that parsing keeps empty parts instead of shifting the later
        // fields.
        SPIT_Type o_SPIT_Type = type("Msg", "");
        o_SPIT_Type.setFixed(true);
        o_SPIT_Type.setDelay(12);
        o_SPIT_Type.setDuration(345);
        byte[] byteArray_Buffer = new byte[512];
        // The '#' filling imitates a reused receive buffer: parsing must stop at the end code,
        // whatever bytes follow it.
        Arrays.fill(byteArray_Buffer, (byte) '#');
        byte[] byteArray_Report = new SPIT_Message.ReportSPITType(o_SPIT_Type).getBytes();
        System.arraycopy(byteArray_Report, 0, byteArray_Buffer, 0, byteArray_Report.length);

        SPIT_Message o_SPIT_Message = new SPIT_Message(byteArray_Buffer);
        assertEquals(SPIT_Message.ReportSPITType.OP, o_SPIT_Message.getOPPart());
        SPIT_Message.ReportSPITType o_Report = o_SPIT_Message.getReportSPITType();
        assertEquals("Msg", o_Report.getProjectID());
        assertEquals(o_SPIT_Type.getID(), o_Report.getID());
        assertEquals("", o_Report.getName());
        assertTrue(o_Report.getFixed());
        assertEquals(12, o_Report.getDelay());
        assertEquals(345, o_Report.getDuration());
        // The confirmed flag was never set here, so it is expected to read false.
        assertFalse(o_Report.getConfirmed());

        // A shorter message over the longer one's bytes.
        byte[] byteArray_Remove = new SPIT_Message.RemoveSPITType(o_SPIT_Type).getBytes();
        // The shorter remove message overwrites only the start of the buffer, so leftover report
        // bytes follow its end code and must be ignored.
        System.arraycopy(byteArray_Remove, 0, byteArray_Buffer, 0, byteArray_Remove.length);
        assertEquals(o_SPIT_Type.getID(), new SPIT_Message(byteArray_Buffer).getRemoveSPITType().getID());

        String stringReport = new String(byteArray_Report, ServerAutoDetect.CHARSET);
        // The three broken forms are a non-numeric delay, a missing end code and a wrong precode.
        // Each one must leave the OP part null.
        for (String stringBroken : new String[] {stringReport.replace("#,#12#,#", "#,#x#,#"),
            stringReport.replace("#END#", ""), stringReport.replace("#SPIT#", "#SAD#")})
          {
            assertNull(new SPIT_Message(stringBroken.getBytes(ServerAutoDetect.CHARSET)).getOPPart());
          }
      }

  }
