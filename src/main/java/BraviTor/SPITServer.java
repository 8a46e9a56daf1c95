package BraviTor;

import DorneTra.SPIT_Project;
import PelsaRia.ServerAutoDetect_Server;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Receives SPIT messages on one UDP port. A process runs one SPIT server: the running one is kept
 * here, and SPITServer_Client sends its answers through its receive socket.
 */
public class SPITServer
  {

    /** The running server of this process, or null */
    static SPITServer s_SPITServer;

    private static final Object s_SyncReceive = new Object();

    private int m_Port;
    private DatagramSocket m_ReceiveSocket;
    private boolean m_StopRequested;
    private Thread m_ReceiveThread;

    /**
     * Starts the controller-side project and its server, and announces it to discovery.
     */
    public static void main(String[] p_Args) throws Exception
      {
        String stringProjectName;
        SPITServer o_SPITServer;

        if (p_Args.length < 2)
          {
            System.out.println("usage: java -cp target/classes BraviTor.SPITServer <port> <projectID> [<projectName>]");
            return;
          }

        stringProjectName = (p_Args.length > 2) ? p_Args[2] : p_Args[1];

        new SPIT_Project(p_Args[1], stringProjectName, true, false);

        o_SPITServer = new SPITServer(Integer.parseInt(p_Args[0]));
        o_SPITServer.start();

        ServerAutoDetect_Server.startServerAutoDetect(null, "SPIT", stringProjectName, o_SPITServer.getPort(), p_Args[1]);

        System.out.println("SPIT server for project " + p_Args[1] + " (" + stringProjectName + ") on UDP port "
            + o_SPITServer.getPort());
      }

    static boolean isStopRequested(SPITServer p_Owner)
      {
        return p_Owner.m_StopRequested;
      }

    static void setStopRequested(SPITServer p_Owner, boolean p_StopRequested)
      {
        p_Owner.m_StopRequested = p_StopRequested;
      }

    static Object getReceiveLock()
      {
        return s_SyncReceive;
      }

    static DatagramSocket getReceiveSocket(SPITServer p_Owner)
      {
        if (p_Owner == null)
          {
            return null;
          }
        return p_Owner.m_ReceiveSocket;
      }

    /**
     * @param p_Port UDP port, 0 for any free one
     */
    public SPITServer(int p_Port)
      {
        m_Port = p_Port;
      }

    /**
     * Opens the receive socket and runs a SPITServerReceiver on its own thread.
     */
    public void start() throws SocketException
      {
        synchronized (s_SyncReceive)
          {
            m_ReceiveSocket = new DatagramSocket(m_Port);
            // A short timeout lets the receiver check the stop flag often.
            m_ReceiveSocket.setSoTimeout(500);
            m_StopRequested = false;
            s_SPITServer = this;
          }

        m_ReceiveThread = new Thread(new SPITServerReceiver(this), SPITServer.class.getSimpleName());
        m_ReceiveThread.start();
      }

    /**
     * Requests the stop, closes the socket and waits for the receive thread to end.
     */
    public void stop()
      {
        synchronized (s_SyncReceive)
          {
            m_StopRequested = true;
            if (m_ReceiveSocket != null)
              {
                m_ReceiveSocket.close();
              }
            if (s_SPITServer == this)
              {
                s_SPITServer = null;
              }
          }

        try
          {
            if (m_ReceiveThread != null)
              {
                m_ReceiveThread.join(2000);
              }
          }
        catch (InterruptedException e)
          {
          }
      }

    /**
     * @return the bound port once started, else the port given
     */
    public int getPort()
      {
        if (m_ReceiveSocket == null)
          {
            return m_Port;
          }
        return m_ReceiveSocket.getLocalPort();
      }

  }
