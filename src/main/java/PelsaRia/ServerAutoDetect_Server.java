/*
 * Keeps a static registry of auto-detect servers keyed by server ID, and gives each server a
 * thread that listens on an IPv6 multicast group and answers discovery requests.
 * startServerAutoDetect fills the shared static values (host name, group address), registers the
 * server under the registry lock if its ID is new, and then starts detection outside the lock.
 * stopServerAutoDetect removes the server and sets its stop flag, so its thread exits after the
 * current receive or timeout. The listener accepts a datagram that starts with PRECODE and whose
 * second field matches the task ID or SEARCH_ALL_SERVERS. It replies to the sender with its own
 * description.
 */
package PelsaRia;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.UUID;

public class ServerAutoDetect_Server 
  {
    
    /**
     * When true, socket errors in the listener thread are printed to standard output.
     */
    public static boolean DEBUGON = true;

    /**
     * Set again on every startServerAutoDetect call and becomes an empty string if the local host
     * lookup fails; it is sent in every reply.
     */
    public static String s_ComputerName;

    /**
     * Registered servers, searched linearly by server ID; every read and change in this class
     * happens under s_SyncServerAutoDetectServers.
     */
    public static ArrayList <ServerAutoDetect_Server> s_ServerAutoDetect_Servers = new ArrayList < > ();
    public static final Object s_SyncServerAutoDetectServers = new Object();
    public static InetAddress s_MulticastGroup_IP4;
    /**
     * Resolved only while still null, so a failed lookup is tried again on the next start; while
     * it is null the listener thread returns at once.
     */
    public static InetAddress s_MulticastGroup_IP6;

    /**
     * nötige Member für die Server-Auto-Detect-Funktionalität:
     */
    private String m_ServerID;
    /**
     * Never null once the constructor has run, because a null task ID becomes an empty string;
     * each request's second field is compared against it.
     */
    private String m_ServerTaskID;
    private String m_ServerTaskName;
    private int m_LocalPortConnected; //Port, den der Client erreichen muss
    private String m_ServerAddition; //Zusätzliche Daten, die der Server mitschicken kann

    /**
     * IPV6 MULTICAST
     */
    private Runnable m_RunnableMulticast_IP6;
    /**
     * Thread currently or last running m_RunnableMulticast_IP6; startDetection joins it before a
     * restart.
     */
    private Thread m_MulticastThread_IP6;
    /**
     * Created anew on each run of the listener and closed by that same run when it ends.
     */
    private MulticastSocket m_MulticastSocket_IP6;
    public static boolean m_IsMulticastRunning_IP6;

    /**
     * Read at the top of each loop pass and after each timeout, so the thread exits within about
     * one receive timeout of it being set.
     */
    private boolean m_StopAutoDetect; //'True' lässt 'run' ganz 'ausklingen'

    public String getServerName;

    /**
     * Registers and starts a server for p_ServerID. If the ID is already registered, the existing
     * object is started and the new task name, port and addition are ignored. A null ID is never
     * found, so every such call adds another server with a random UUID: two calls with null give
     * two entries.
     */
    public static void startServerAutoDetect(String p_ServerID, String p_ServerTaskID, String p_ServerTaskName, int p_LocalPortConnected, String p_ServerAddition) 
    {
        ServerAutoDetect_Server o_ServerAutoDetect_Server;

        if (p_ServerTaskID == null) 
        {
          p_ServerTaskID = "";
        }
        // Initialisierung aller Variablen die Static sind
        // und nicht pro Server im Konstruktor initialisiert
        // werden, sondern für ALLE Server:
        // Name des Computers

        try 
        {
          // Refreshed on every call, so all servers report the latest name in their replies.
          s_ComputerName = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) 
        {
          s_ComputerName = "";
        }

        if (s_MulticastGroup_IP6 == null) 
        {
          try 
          {
            s_MulticastGroup_IP6 = InetAddress.getByName(ServerAutoDetect.MULTICASTGROUPNAME_IP6);
          }
          catch (Exception e) 
          {
            s_MulticastGroup_IP6 = null;
          }
        }

        // The object lock is reentrant, so the nested lock taken in getServerAutoDetect_Server
        // does not block here.
        synchronized(s_SyncServerAutoDetectServers) 
        {

            // Ist der Server schon registriert?
            o_ServerAutoDetect_Server = getServerAutoDetect_Server(p_ServerID);

            // falls nicht, wird er jetzt aufgenommen:
            if (o_ServerAutoDetect_Server == null) 
            {
              o_ServerAutoDetect_Server = new ServerAutoDetect_Server(p_ServerID,
                p_ServerTaskID, p_ServerTaskName, p_LocalPortConnected, p_ServerAddition);

              s_ServerAutoDetect_Servers.add(o_ServerAutoDetect_Server);
            }

        }

        // Jetzt wird AutoDetect gestartet,
        // ausserhalb des SyncBlocks
        o_ServerAutoDetect_Server.startDetection();

    }

    /**
     * Returns the first registered server whose ID equals p_ServerID, or null for a null or
     * unknown ID.
     */
    public static ServerAutoDetect_Server getServerAutoDetect_Server(String p_ServerID) 
    {
        ServerAutoDetect_Server o_ServerAutoDetect_Server;

        if (p_ServerID == null) 
        {
            return null;
        }

        synchronized(s_SyncServerAutoDetectServers) 
        {

            for (int intServer = 0; intServer < s_ServerAutoDetect_Servers.size(); intServer++) 
            {

                o_ServerAutoDetect_Server = s_ServerAutoDetect_Servers.get(intServer);

                if (p_ServerID.equals(o_ServerAutoDetect_Server.getServerID())) 
                {
                    return o_ServerAutoDetect_Server;
                }
            }

            return null;
        }
    }

    /**
     * An unknown or null ID changes nothing. The stop flag is set outside the lock, and the call
     * returns without waiting for the thread to end.
     */
    public static void stopServerAutoDetect(String p_ServerID) 
    {

        ServerAutoDetect_Server o_ServerAutoDetect_Server = null;

        synchronized(s_SyncServerAutoDetectServers) 
        {

            try 
	    {
                o_ServerAutoDetect_Server = getServerAutoDetect_Server(p_ServerID);

                if (o_ServerAutoDetect_Server != null) 
                {
                    s_ServerAutoDetect_Servers.remove(o_ServerAutoDetect_Server);
                }
            }

            catch (Exception e) 
	    {
                e.printStackTrace();
            }
        }

        //Beendet ServerAutoDetect
        if (o_ServerAutoDetect_Server != null) 
        {
            o_ServerAutoDetect_Server.stopDetection();
        }
    }

    /**
     * initMembers first assigns a random UUID as the ID, and a non-null p_ServerID then replaces
     * it; a null addition becomes an empty string so replies never contain "null" for it.
     */
    public ServerAutoDetect_Server(String p_ServerID, String p_ServerTaskID, String p_ServerTaskName,
      int p_LocalPortConnected, String p_ServerAddition) 
    {
        if (p_ServerTaskID == null) 
        {
          p_ServerTaskID = "";
        }
        initMembers();

        if (p_ServerID != null) 
        {
          m_ServerID = p_ServerID;
        }
        m_ServerTaskID = p_ServerTaskID;
        m_ServerTaskName = p_ServerTaskName;
        m_LocalPortConnected = p_LocalPortConnected;
        m_ServerAddition = p_ServerAddition;
        if (m_ServerAddition == null) 
        {
          m_ServerAddition = "";
        }
    }

    /**
     * Clears the running and stop flags before the listener exists, then creates the runnable.
     */
    private void initMembers() 
    {
        //Hier eine Unique ID			
        m_ServerID = UUID.randomUUID().toString();
        m_ServerAddition = "";

        m_IsMulticastRunning_IP6 = false;
        m_StopAutoDetect = false;

        // und hier die Runnables anlegen
        checkRunnables();
    }

    private void checkRunnables() 
    {

        // The runnable is built once per object and reused by every thread that startDetection
        // starts.
        if (m_RunnableMulticast_IP6 == null) 
        {
    
                m_RunnableMulticast_IP6 = new Runnable()
                {
               
                @Override
                public void run() 
                {
                    byte[] byteArray_Received;
                    DatagramPacket o_DatagramPacket_Received;
                    DatagramPacket o_DatagramPacket_Send;
                    StringBuffer stringBufferAnswer;
                    byte[] byteArray_Send;
                    String stringMessage;
                    String[] o_StringMessageParts;
                    String stringMessageServerTaskID;
                    InetAddress o_InetAddress;
                    String stringClientIP;
                
                // Without a resolved group there is nothing to join, so the running flag is
                // cleared to let a later startDetection try again.
                if (s_MulticastGroup_IP6 == null) 
                {
                  m_IsMulticastRunning_IP6 = false;
                  return;
                  }
                
                    try 
                    {
                    // The one-second timeout makes receive return regularly, so the loop can see
                    // m_StopAutoDetect even when no requests arrive.
                    m_MulticastSocket_IP6 = new MulticastSocket(ServerAutoDetect.PORT_IP6);
                    m_MulticastSocket_IP6.setSoTimeout(1000);
                    m_MulticastSocket_IP6.setReuseAddress(true);
                    m_MulticastSocket_IP6.joinGroup(s_MulticastGroup_IP6);
                    }
                    catch (Exception e) 
                    {
                    if (DEBUGON) 
                    {
                      System.out.println(getClass().getName() + " IP6 Error can't join group "
                        + s_MulticastGroup_IP6.getHostAddress() +
                        " : " + ServerAutoDetect.PORT_IP6 + " : " +
                        e.getMessage());
                    }
                    // A socket bound before the failure is closed, so the port is free again.
                    if (m_MulticastSocket_IP6 != null) 
                    {
                      m_MulticastSocket_IP6.close();
                    }
                    m_IsMulticastRunning_IP6 = false;

                    return;
                    }
                
                // Received data goes into one reused buffer of BYTEBUFFERSIZE bytes, and longer
                // datagrams are cut off.
                byteArray_Received = new byte[ServerAutoDetect.BYTEBUFFERSIZE];
                stringBufferAnswer = new StringBuffer();

                // Each pass receives one datagram, filters it and may send one reply; the socket
                // is released after the loop or from the receive error path.
                while (m_StopAutoDetect == false) 
                {

                    o_DatagramPacket_Received = new DatagramPacket(byteArray_Received,
                      byteArray_Received.length);

                    try 
                    {
                      m_MulticastSocket_IP6.receive(o_DatagramPacket_Received);
                    }

                    catch (Exception e) 
                    {

                      // A timeout while not stopped only loops again. A timeout after a stop
                      // request, or any other error, falls through to leave the group, close the
                      // socket, clear the running flag and end the thread.
                      if (e instanceof SocketTimeoutException) 
                      {
                          //Bei "normalem Fall" nur weitermachen
                        if (m_StopAutoDetect == false) 
                        {
                          continue;
                        }
                      }
                      else 
                      {
                        if (DEBUGON) 
                        {
                          System.out.println(getClass().getName() + " IP6 Error can't listen to " +
                            s_MulticastGroup_IP6.getHostAddress() + " : " + ServerAutoDetect.PORT_IP6 +
                            " : " + e.getMessage());
                        }
                      }

                      try 
                      {
                        m_MulticastSocket_IP6.leaveGroup(s_MulticastGroup_IP6);
                      }
                      catch (Exception e2) 
                      {}
                      // Closed even when leaving the group failed.
                      if (m_MulticastSocket_IP6.isClosed() == false) 
                      {
                        m_MulticastSocket_IP6.close();
                      }

                      m_IsMulticastRunning_IP6 = false;

                      return;
                    }

                    // Decoding uses the packet's offset and length, so stale bytes from an
                    // earlier, longer datagram in the shared buffer are not read; a decoding error
                    // skips the packet.
                    try 
                    {
                      // trim entfernt das Padding am Ende der Daten
                      stringMessage = new String(o_DatagramPacket_Received.getData(),
                        o_DatagramPacket_Received.getOffset(),
                        o_DatagramPacket_Received.getLength(), ServerAutoDetect.CHARSET).trim();
                    }

                    catch (Exception e) 
                    {
                      continue;
                    }

                    if (stringMessage.startsWith(ServerAutoDetect.PRECODE) == false) 
                    {
                      continue;
                    }

                    // split treats SEPERATOR as a regular expression. For a request of PRECODE,
                    // SEPERATOR and "*", part 1 is "*", which matches only if SEARCH_ALL_SERVERS
                    // is "*".
                    o_StringMessageParts = stringMessage.split(ServerAutoDetect.SEPERATOR);
                    if (o_StringMessageParts.length < 2) 
                    {
                      continue;
                    }

                    stringMessageServerTaskID = o_StringMessageParts[1];

                    // ServerTaskID ist egal ("*"), oder muss gleich sein...

                    if (!(m_ServerTaskID.equals(stringMessageServerTaskID) ||
                        ServerAutoDetect.SEARCH_ALL_SERVERS.equals(stringMessageServerTaskID))) 
                       {
                      continue;
                      }

                    // The reply is built in one reused buffer and has eight fields joined by
                    // SEPERATOR: PRECODE, task ID, task name, server ID, host name, connect port,
                    // the requester's IP, and the addition text.
                    stringBufferAnswer.delete(0, stringBufferAnswer.length());
                    stringBufferAnswer.append(ServerAutoDetect.PRECODE);
                    stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
                    stringBufferAnswer.append(m_ServerTaskID);
                    stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
                    stringBufferAnswer.append(m_ServerTaskName);
                    stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
                    stringBufferAnswer.append(m_ServerID);
                    stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
                    stringBufferAnswer.append(s_ComputerName);
                    stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
                    stringBufferAnswer.append(m_LocalPortConnected);
                    stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
                    o_InetAddress = o_DatagramPacket_Received.getAddress();

                    // Built from InetAddress.toString, whose text is the host name and address
                    // separated by a slash, and passed through cleanIPAddress before it is added.
                    stringClientIP = ServerAutoDetect.cleanIPAddress(o_InetAddress.toString());

                    stringBufferAnswer.append(stringClientIP);

                    if (m_ServerAddition == null) 
                    {
                      m_ServerAddition = "";
                    }
                    stringBufferAnswer.append(ServerAutoDetect.SEPERATOR);
                    stringBufferAnswer.append(m_ServerAddition);

                   
                    byteArray_Send = stringBufferAnswer.toString().getBytes(ServerAutoDetect.CHARSET);

                    // The reply goes by unicast from the multicast socket to the requester's own
                    // address and port, not to the group.
                    o_DatagramPacket_Send = new DatagramPacket(byteArray_Send, byteArray_Send.length,
                      o_DatagramPacket_Received.getAddress(), o_DatagramPacket_Received.getPort());

                    // A failed send is only logged; the loop keeps serving further requests.
                    try 
                    {
                      m_MulticastSocket_IP6.send(o_DatagramPacket_Send);
                    }

                    catch (Exception e) 
                    {
                      if (DEBUGON) 
                      {
                        System.out.println(getClass().getName() + " IP6 ERROR: multicast server cannot send to client: "
                          + o_DatagramPacket_Received.getAddress() + " : " + o_DatagramPacket_Received.getPort() + " : " + e.getMessage());
                      }
                    }

                  }
                  
                  
                  // Normal exit after a stop request is seen at the top of the loop.
                  try 
                  {
                    m_MulticastSocket_IP6.leaveGroup(s_MulticastGroup_IP6);
                  }
                  catch (Exception e) 
                  {}
                  // Closed and reset even when leaving the group failed.
                  if (m_MulticastSocket_IP6.isClosed() == false) 
                  {
                    m_MulticastSocket_IP6.close();
                  }

                  m_IsMulticastRunning_IP6 = false;

                }
             

        };
      }

  }

    /**
     * If this is called after stopDetection, it first waits for the old thread to exit (at most
     * about one receive timeout), so that a new thread starts.
     */
    public void startDetection() 
    {
        if (m_StopAutoDetect && m_MulticastThread_IP6 != null) 
        {
          try 
          {
            m_MulticastThread_IP6.join();
          }
          catch (Exception e) 
          {}
        }
        m_StopAutoDetect = false;

        // The flag is set before the thread starts, so a second call made while the thread runs
        // does not start another thread.
        if (m_IsMulticastRunning_IP6 == false) 
        {
            m_IsMulticastRunning_IP6 = true;

            m_MulticastThread_IP6 = new Thread(m_RunnableMulticast_IP6, ServerAutoDetect_Server.class.getName());

            m_MulticastThread_IP6.start();
        }

    }

    /**
     * Only sets the flag. The thread leaves the group, closes its socket and clears the running
     * flag itself, at most about one receive timeout later.
     */
    public void stopDetection() 
    {
        // SoTimeout für den Multicastserver (eine Loop pro Sekunde)
        // beendet immer automatisch...

        // True -> der Detection-Thread beendet sich von alleine
        m_StopAutoDetect = true;
    }

    public String getServerTaskID() 
    {
        return m_ServerTaskID;
    }

    public String getServerID() 
    {
        return m_ServerID;
    }

}
