package BraviTor;

import DorneTra.SPIT_ClientInterface;
import DorneTra.SPIT_Message;
import DorneTra.SPIT_Project;
import DorneTra.SPIT_Type;
import PelsaRia.ServerAutoDetect;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The peer at one address and port, and the link of its project to it. A project has one peer at a
 * time, and a message from another peer moves the project to that peer. Sends go out through the
 * running SPITServer's receive socket, so that the peer sees them come from the server's port.
 */
public class SPITServer_Client implements SPIT_ClientInterface
  {

    /**
     * When true, each message in and out is printed to standard output.
     */
    public static boolean DEBUGON = true;

    private static ArrayList<SPITServer_Client> s_SPITServer_Clients = new ArrayList<SPITServer_Client>();
    private static final Object s_SyncClients = new Object();

    private InetAddress m_InetAddress;
    private int m_Port;
    private SPIT_Project m_SPIT_Project;

    /**
     * Hands a received message to the project it names, through the client of its sender. A
     * message for an unknown project is dropped; one from another peer makes the sender the
     * project's peer in place of the current one.
     */
    public static void parseSPIT_Message(InetAddress p_InetAddress, int p_Port, SPIT_Message p_SPIT_Message)
      {
        SPITServer_Client o_SPITServer_Client = null;
        SPIT_Project o_SPIT_Project;
        SPIT_ClientInterface o_SPIT_Client_Current;

        if (DEBUGON == true)
          {
            System.out.println(SPITServer_Client.class.getSimpleName() + " received from " + p_InetAddress + ":" + p_Port
                + " : " + p_SPIT_Message.getOPPart() + " " + p_SPIT_Message.getProjectID());
          }

        o_SPIT_Project = SPIT_Project.getSPITProject(p_SPIT_Message.getProjectID());
        if (o_SPIT_Project == null)
          {
            return;
          }

        synchronized (s_SyncClients)
          {
            for (SPITServer_Client o_Client : s_SPITServer_Clients)
              {
                if ((o_Client.m_Port == p_Port) && o_Client.m_InetAddress.equals(p_InetAddress))
                  {
                    o_SPITServer_Client = o_Client;
                    break;
                  }
              }

            if (o_SPITServer_Client == null)
              {
                o_SPITServer_Client = new SPITServer_Client(p_InetAddress, p_Port);
              }
          }

        // A project has one peer at a time: a message from another peer takes the project over.
        // The current peer is detached first, as setSPITClient needs.
        o_SPIT_Client_Current = o_SPIT_Project.getSPITClient();
        if ((o_SPIT_Client_Current != null) && (o_SPIT_Client_Current != o_SPITServer_Client))
          {
            o_SPIT_Client_Current.setSPITProject(null);
          }
        o_SPITServer_Client.setSPITProject(o_SPIT_Project);
        if (o_SPIT_Project.getSPITClient() != o_SPITServer_Client)
          {
            return;
          }

        if (p_SPIT_Message.getReportSPITType() != null)
          {
            o_SPIT_Project.parseReportSPITType(p_SPIT_Message.getReportSPITType());
          }
        else
          {
            o_SPIT_Project.parseSPITType_Removed(p_SPIT_Message.getRemoveSPITType());
          }
      }

    /**
     * Registers the client, so that the messages of the peer at this address and port reach it.
     */
    public SPITServer_Client(InetAddress p_InetAddress, int p_Port)
      {
        m_InetAddress = p_InetAddress;
        m_Port = p_Port;

        synchronized (s_SyncClients)
          {
            s_SPITServer_Clients.add(this);
          }
      }

    /**
     * Detaches from the old project and attaches to the new one; null only detaches.
     */
    @Override
    public void setSPITProject(SPIT_Project p_SPIT_Project)
      {
        SPIT_Project o_SPIT_Project_Old = m_SPIT_Project;

        if (o_SPIT_Project_Old == p_SPIT_Project)
          {
            return;
          }

        m_SPIT_Project = null;
        if ((o_SPIT_Project_Old != null) && (o_SPIT_Project_Old.getSPITClient() == this))
          {
            o_SPIT_Project_Old.setSPITClient(null);
          }

        if ((p_SPIT_Project != null) && p_SPIT_Project.setSPITClient(this))
          {
            m_SPIT_Project = p_SPIT_Project;
          }
      }

    @Override
    public void sendReportSPITType(SPIT_Type p_SPIT_Type)
      {
        send(new SPIT_Message.ReportSPITType(p_SPIT_Type).getBytes());
      }

    @Override
    public void sendRemoveSPITType(SPIT_Type p_SPIT_Type)
      {
        send(new SPIT_Message.RemoveSPITType(p_SPIT_Type).getBytes());
      }

    private void send(byte[] p_Bytes)
      {
        DatagramSocket o_DatagramSocket = SPITServer.getReceiveSocket(SPITServer.s_SPITServer);

        if (DEBUGON == true)
          {
            System.out.println(getClass().getSimpleName() + " send to " + m_InetAddress + ":" + m_Port + " : "
                + new String(p_Bytes, ServerAutoDetect.CHARSET));
          }

        if (o_DatagramSocket == null)
          {
            if (DEBUGON == true)
              {
                System.out.println(getClass().getSimpleName() + " ERROR no SPIT server running");
              }
            return;
          }

        try
          {
            o_DatagramSocket.send(new DatagramPacket(p_Bytes, p_Bytes.length, m_InetAddress, m_Port));
          }
        catch (Exception e)
          {
            if (DEBUGON == true)
              {
                System.out.println(getClass().getSimpleName() + " ERROR send to " + m_InetAddress + ":" + m_Port + " : "
                    + e.getMessage());
              }
          }
      }

  }
