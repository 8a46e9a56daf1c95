/*
 * Finds servers on the local network over UDP. Each client sends a request naming a task ID to the
 * IPv4 broadcast address of every active interface and to an IPv6 multicast group, collects the
 * answers, and reports servers that appear, change or vanish. A static registry keeps one client
 * per task ID, and startServerAutoDetect and stopServerAutoDetect count callers, so a client keeps
 * detecting until its last caller is removed. Per client, one thread reads answers from a shared
 * DatagramSocket and records them through serverDetected. A second thread sends a request each
 * cycle, sleeps for the cycle time and then calls multicastZyclusEnd, which compares the cycle's
 * answers with the known servers. Changes go to registered listeners on the send thread and to a
 * lazily built list model through EventQueueHandler.invokeLater.
 */
package PelsaRia;

import SwingModelPackage.ListTools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ComboBoxModel;

public class ServerAutoDetect_Client
{
    /**
     * When true, both threads and the socket handling print progress and errors to standard
     * output; nothing else reads it.
     */
    public static boolean                               DEBUGON                    = true;
    // Time Period for refresh
    public static int                                   s_MulticastZyclusTime      = 5000;
    // List of running static AutoDetect's
    public static ArrayList<ServerAutoDetect_Client> s_ServerAutoDetect_Clients = new ArrayList<ServerAutoDetect_Client>();
    // An Object for Synchronisaytion
    public static final Object                          s_SyncServerAutoDetectClients = new Object();

    /**
     * Returns the client for the task ID, creating and registering it when none exists, and
     * registers the caller with it. A null or empty ID becomes SEARCH_ALL_SERVERS. Look-up,
     * creation and start happen under one lock, so two callers asking for the same ID at the same
     * time share one client. If the socket can't be opened, the client is still returned, but it
     * is not running and does not hold this caller.
     */
    public static ServerAutoDetect_Client startServerAutoDetect(final Object p_CallerObject, String p_ServerTaskID)
    {
        if (p_ServerTaskID == null || p_ServerTaskID.length() <= 0)
            p_ServerTaskID = ServerAutoDetect.SEARCH_ALL_SERVERS;
        ServerAutoDetect_Client o_ServerAutoDetect_Client;

        synchronized (s_SyncServerAutoDetectClients)
        {
            o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_ServerTaskID);

            // A client stopped by stopServerAutoDetect stays registered, so starting that ID again
            // reuses it together with the servers it already knows.
            if (o_ServerAutoDetect_Client != null)
                o_ServerAutoDetect_Client.startDetection(p_CallerObject);
            else
            {
                o_ServerAutoDetect_Client = new ServerAutoDetect_Client(p_ServerTaskID);
                addServerAutoDetect_Client(o_ServerAutoDetect_Client);
                o_ServerAutoDetect_Client.startDetection(p_CallerObject);
            }
        }

        return o_ServerAutoDetect_Client;
    }

    /**
     * Linear search with String.equals; returns the first match, or null, also for a null ID.
     * Callers that already hold the lock enter it again, which Java monitors allow.
     */
    public static ServerAutoDetect_Client getServerAutoDetect_Client(final String p_ServerTaskID)
    {
        if (p_ServerTaskID == null)
            return (null);

        synchronized (s_SyncServerAutoDetectClients)
        {
            for (int intClient = 0; intClient < s_ServerAutoDetect_Clients.size(); intClient++)
            {
                ServerAutoDetect_Client o_ServerAutoDetect_Client = s_ServerAutoDetect_Clients.get(intClient);

                if (p_ServerTaskID.equals(o_ServerAutoDetect_Client.getServerTaskID()) == true)
                    return (o_ServerAutoDetect_Client);
            }
        }

        return (null);
    }

    /**
     * Stops every client whatever its caller count. The registry is copied and emptied under the
     * lock, and the clients are stopped afterwards, so closing sockets and taking each client's
     * own locks happens without the static lock held. Any later start creates new clients.
     */
    public static void stopServerAutoDetect_All()
    {
        ArrayList<ServerAutoDetect_Client> o_ServerAutoDetect_Clients;
        synchronized (s_SyncServerAutoDetectClients)
        {
            o_ServerAutoDetect_Clients = new ArrayList<ServerAutoDetect_Client>(s_ServerAutoDetect_Clients.size());
            o_ServerAutoDetect_Clients.addAll(s_ServerAutoDetect_Clients);
            s_ServerAutoDetect_Clients.clear();
        }
        for (int intServer = 0; intServer < o_ServerAutoDetect_Clients.size(); intServer++)
        {
            ServerAutoDetect_Client o_ServerAutoDetect_Client = o_ServerAutoDetect_Clients.get(intServer);
            o_ServerAutoDetect_Client.stopDetectionAll();
        }
    }

    /**
     * Unregisters the caller from the client for the task ID, where null or empty means
     * SEARCH_ALL_SERVERS; detection stops only once no caller remains. The client stays registered
     * and is returned, or null when no client has that ID. Because stopDetection waits for the
     * receive thread, other registry calls wait until that thread has ended.
     */
    public static ServerAutoDetect_Client stopServerAutoDetect(final Object p_CallerObject, String p_ServerTaskID)
    {
        if (p_ServerTaskID == null || p_ServerTaskID.length() <= 0)
            p_ServerTaskID = ServerAutoDetect.SEARCH_ALL_SERVERS;
        ServerAutoDetect_Client o_ServerAutoDetect_Client = null;

        synchronized (s_SyncServerAutoDetectClients)
        {
            if (p_ServerTaskID != null)
            {
                o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_ServerTaskID);
                if (o_ServerAutoDetect_Client != null)
                    o_ServerAutoDetect_Client.stopDetection(p_CallerObject);
            }
        }

        return o_ServerAutoDetect_Client;
    }

    /**
     * Adds the client unless one with the same task ID is already registered, and returns
     * whichever client is registered afterwards; comparing the result with the argument tells
     * whether the argument was kept. Null gives null.
     */
    private static ServerAutoDetect_Client addServerAutoDetect_Client(final ServerAutoDetect_Client p_ServerAutoDetect_Client)
    {
        if (p_ServerAutoDetect_Client == null)
            return null;
        synchronized (s_SyncServerAutoDetectClients)
        {
            ServerAutoDetect_Client o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_ServerAutoDetect_Client.getServerTaskID());
            if (o_ServerAutoDetect_Client != null)
                return o_ServerAutoDetect_Client;

            s_ServerAutoDetect_Clients.add(p_ServerAutoDetect_Client);
        }
        return p_ServerAutoDetect_Client;
    }

    private static ServerAutoDetect_Client removeServerAutoDetect_Client(final String p_TaskID)
    {
        if (p_TaskID == null)
            return null;

        ServerAutoDetect_Client o_ServerAutoDetect_Client = null;
        synchronized (s_SyncServerAutoDetectClients)
        {
            o_ServerAutoDetect_Client = getServerAutoDetect_Client(p_TaskID);
            if (o_ServerAutoDetect_Client != null)
                s_ServerAutoDetect_Clients.remove(o_ServerAutoDetect_Client);
        }
        return o_ServerAutoDetect_Client;
    }

    /**
     * Sets the refresh time, limited to 1000..60000 ms.
     */
    public static void setMutlicastRefreshTime(final int p_Milliseconds)
    {
        // Example of the clamp: 500 becomes 1000, 90000 becomes 60000, and 5000 stays. Only the
        // static default changes; running clients keep the m_MulticastZyclusTime they copied at
        // construction.
        int intMilliseconds = p_Milliseconds;

        if (intMilliseconds < 1000)
            intMilliseconds = 1000;
        if (intMilliseconds > 60000)
            intMilliseconds = 60000;

        s_MulticastZyclusTime = intMilliseconds;
    }

    /**
     * Guards m_DetectedServers, and the three change lists while multicastZyclusEnd builds them.
     */
    private final Object                               m_SyncDetectedServers   = new Object();
    /// list of all detected servers
    private ArrayList<ServerAutoDetect.DetectedServer> m_DetectedServers;
    /// list of added servers
    private ArrayList<ServerAutoDetect.DetectedServer> m_DetectedServers_Added;
    /// listof removed servers
    private ArrayList<ServerAutoDetect.DetectedServer> m_DetectedServers_Removed;
    /// list of changed servers
    private ArrayList<ServerAutoDetect.DetectedServer> m_DetectedServers_Changed;
    /// List of Caller Objects
    private ArrayList<Object>                          m_CallerObjects;
    /// Listmodel for Servers
    private ListTools.ListModel<ServerAutoDetect.DetectedServer> m_DetectedServer_ListModel;
    /// Cell Renderer for Servers
    private ServerAutoDetect.DetectedServer_ListCellRenderer m_DetectedServer_CellRenderer;
    /// Runnables
    private Runnable                                   m_Runnable_Send;
    /**
     * checkRunnables builds both thread bodies once, and they are reused for every restart of
     * detection.
     */
    private Runnable                                   m_Runnable_Receive;

    /// Threads
    private Thread                                     m_ThreadSend;
    /**
     * Kept so stopDetection can join the receive thread and so the send body can tell after its
     * sleep whether it is still the current send thread.
     */
    private Thread                                     m_ThreadReceive;

    /// Task ID
    private String                                     m_ServerTaskID;
    /// Refresh time
    private int                                        m_MulticastZyclusTime;
    /**
     * Set by startDetection and reset when either thread loop ends or the socket cannot be opened;
     * a send thread replaced by a restart leaves it alone.
     * While it is true, further starts only register the caller.
     */
    private boolean                                    m_IsMulticastRunning;
    private boolean                                    m_RunBroadcast          = true;
    /**
     * One socket, bound to a port the system picks, serves both threads: requests go out from it
     * and answers arriving on its port are read from it. Closing it is how a stop ends the blocked
     * receive call.
     */
    private DatagramSocket                             m_DatagramSocket;
    /**
     * Both thread loops read it. The stop methods set it, the receive thread sets it when receive
     * fails, and startDetection clears it before new threads start.
     */
    private boolean                                    m_StopAutoDetect;
    /**
     * Every registered listener; each one gets added, removed and changed events at every cycle
     * end.
     */
    private ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> m_ServerAutoDetect_Listeners;
    /**
     * Listeners registered since the last cycle end; multicastZyclusEnd empties it after replaying
     * the known servers to them, so a late listener also learns of servers found before it joined.
     */
    private ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> m_NewServerAutoDetect_Listeners;
    /**
     * Guards both listener lists and m_CallerObjects.
     */
    private final Object                               m_SyncListeners         = new Object();

    /**
     *
     * constructor
     *
     * @param p_ServerTaskID
     */
    public ServerAutoDetect_Client(final String p_ServerTaskID)
    {
        // initMembers runs first because it creates the lists. A null ID becomes
        // SEARCH_ALL_SERVERS, but unlike in startServerAutoDetect an empty ID is kept as given.
        initMembers();
        if (p_ServerTaskID == null)
            m_ServerTaskID = ServerAutoDetect.SEARCH_ALL_SERVERS;
        else
            m_ServerTaskID = p_ServerTaskID;
    }

    private void initMembers()
    {
        m_CallerObjects = new ArrayList<Object>();

        m_ServerAutoDetect_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>();
        m_NewServerAutoDetect_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>();

        m_DetectedServers = new ArrayList<ServerAutoDetect.DetectedServer>();
        m_DetectedServers_Added = new ArrayList<ServerAutoDetect.DetectedServer>();
        m_DetectedServers_Removed = new ArrayList<ServerAutoDetect.DetectedServer>();
        m_DetectedServers_Changed = new ArrayList<ServerAutoDetect.DetectedServer>();

        m_StopAutoDetect = false;
        m_IsMulticastRunning = false;

        // The cycle length is fixed here from the static default; later calls to
        // setMutlicastRefreshTime don't reach this client.
        m_MulticastZyclusTime = s_MulticastZyclusTime;
    }

    public String getServerTaskID()
    {
        return m_ServerTaskID;
    }

    /*
     * Start a multicast period
     */
    public void multicastZyclusStart()
    {
        // The send thread calls this at the start of each cycle, before requests go out, on every
        // known server under the list lock; multicastZyclusEnd later asks each server for isNew,
        // IsDetected and isChanged.
        synchronized (m_SyncDetectedServers)
        {
            for (int intServer = 0; intServer < m_DetectedServers.size(); intServer++)
            {
                ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
                o_DetectedServer.multicastZyclusStart();
            }
        }
    }

    /*
     * end multicast period and post/removed server, newSever and run listener
     */
    public void multicastZyclusEnd()
    {
        // Runs on the send thread after the sleep. Each known server first gets its own
        // multicastZyclusEnd call and is then classified: a new one goes to the added list,
        // otherwise one no longer detected goes to removed, otherwise a changed one goes to
        // changed. The checks run in that order, so a server lands in at most one list.
        synchronized (m_SyncDetectedServers)
        {
            // Clear all lists
            m_DetectedServers_Added.clear();
            // The lists are refilled at each call and stay filled until the next one, so the
            // notification loops below can read them after the lock is released.
            m_DetectedServers_Changed.clear();
            m_DetectedServers_Removed.clear();

            // Search for new server, changed and removed
            for (int intServer = 0; intServer < m_DetectedServers.size(); intServer++)
            {
                ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
                o_DetectedServer.multicastZyclusEnd();

                if (o_DetectedServer.isNew() == true)
                    m_DetectedServers_Added.add(o_DetectedServer);
                else if (o_DetectedServer.IsDetected() == false)
                    m_DetectedServers_Removed.add(o_DetectedServer);
                else if (o_DetectedServer.isChanged() == true)
                    m_DetectedServers_Changed.add(o_DetectedServer);
            }

            // remove servers no longer detected
            for (int intServer = 0; intServer < m_DetectedServers_Removed.size(); intServer++)
            {
                ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Removed.get(intServer);
                // Removed servers leave the list here. A listener replayed below never hears of
                // them, and a server that answers again later is created anew by serverDetected.
                m_DetectedServers.remove(o_DetectedServer);
            }
        }

        // Checked first so the copy and the server snapshot are only made when someone registered
        // since the last cycle end.
        boolean boolNewListenersAdded = false;
        synchronized (m_SyncListeners)
        {
            if (m_NewServerAutoDetect_Listeners.size() > 0)
                boolNewListenersAdded = true;
        }

        if (boolNewListenersAdded == true)
        {
            ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> o_NewServerAutoDetect_Listeners;
            synchronized (m_SyncListeners)
            {
                // The pending list is copied and emptied in one locked step, so a listener
                // registered during the replay below is kept for the next cycle end.
                o_NewServerAutoDetect_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>(m_NewServerAutoDetect_Listeners.size());
                o_NewServerAutoDetect_Listeners.addAll(m_NewServerAutoDetect_Listeners);

                m_NewServerAutoDetect_Listeners.clear();
            }

            ArrayList<ServerAutoDetect.DetectedServer> o_DetectedServers;
            synchronized (m_SyncDetectedServers)
            {
                o_DetectedServers = new ArrayList<ServerAutoDetect.DetectedServer>(m_DetectedServers.size());
                o_DetectedServers.addAll(m_DetectedServers);
            }

            // tell new listeners about servers already known; newly added ones are notified below
            for (int intListener = 0; intListener < o_NewServerAutoDetect_Listeners.size(); intListener++)
            {
                ServerAutoDetect.ServerAutoDetect_Listener o_Listener = o_NewServerAutoDetect_Listeners.get(intListener);
                for (int intDetectedServer = 0; intDetectedServer < o_DetectedServers.size(); intDetectedServer++)
                {
                    ServerAutoDetect.DetectedServer o_DetectedServer = o_DetectedServers.get(intDetectedServer);
                    // Servers added this cycle are skipped because every listener, new ones
                    // included, gets them in the added loop below. Example: A and B are known, C
                    // is new this cycle, and L is a new listener; L gets A and B here and C
                    // together with everyone else below.
                    if (m_DetectedServers_Added.contains(o_DetectedServer) == false)
                        o_Listener.eventDetectedServer_Added(o_DetectedServer);
                }
            }
        }

        // notify new Servers
        for (int intDetectedServer = 0; intDetectedServer < m_DetectedServers_Added.size(); intDetectedServer++)
        {
            ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Added.get(intDetectedServer);
            // Each notify method posts the list-model update to EventQueueHandler and calls
            // listeners directly on this thread; all added events come before removed ones, and
            // removed before changed.
            notifyDetectedServerAdded(o_DetectedServer);
        }

        // notify removed servers
        for (int intDetectedServer = 0; intDetectedServer < m_DetectedServers_Removed.size(); intDetectedServer++)
        {
            ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Removed.get(intDetectedServer);
            notifyDetectedServerRemoved(o_DetectedServer);
        }

        // notify changed servers
        for (int intDetectedServer = 0; intDetectedServer < m_DetectedServers_Changed.size(); intDetectedServer++)
        {
            ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers_Changed.get(intDetectedServer);
            notifyDetectedServerChanged(o_DetectedServer);
        }
    }

    /**
     * Registers the caller and, unless detection already runs, opens the socket and starts the
     * receive and send threads. A null caller does nothing. Further callers only count toward
     * stopDetection. If the socket can't be opened, the running flag is reset, the caller is taken
     * off the caller list and no thread starts.
     */
    public void startDetection(final Object p_CallerObject)
    {
        if (p_CallerObject == null)
            return;

        addCallerObject(p_CallerObject);

        // Checked after registering, so a second caller is counted even when the threads already
        // run.
        if (m_IsMulticastRunning == true)
            return;

        m_IsMulticastRunning = true;

        // Open Datagram socket for sending and receiving
        try
        {
            m_DatagramSocket = new DatagramSocket();
            // Broadcast must be enabled for the sends to IPv4 broadcast addresses in the send
            // loop.
            m_DatagramSocket.setBroadcast(true);

            if (DEBUGON == true)
                System.out.println(getClass().getName() + " StartDetection DatagramSocket created");
        } catch (Exception e)
        {
            if (DEBUGON == true)
                System.out.println(getClass().getName() + "Error can't create DatagramSocket: " + e.getMessage());
            m_IsMulticastRunning = false;

            synchronized (m_SyncListeners)
            {
                m_CallerObjects.remove(p_CallerObject);
            }
            return;
        }

        checkRunnables();
        // Must be false before the threads start, since both loops end as soon as they see it
        // true.
        m_StopAutoDetect = false;

        // Start receive and send threads
        m_ThreadReceive = new Thread(m_Runnable_Receive, getClass().getName());
        // Both threads take the class name as thread name.
        m_ThreadSend = new Thread(m_Runnable_Send, getClass().getName());

        m_ThreadReceive.start();
        m_ThreadSend.start();
    }

    /**
     * A caller is registered once and duplicates are ignored. A caller that also implements
     * ServerAutoDetect_Listener becomes a listener as well, and so gets events without a separate
     * call.
     */
    private void addCallerObject(final Object p_CallerObject)
    {
        if (p_CallerObject == null)
            return;

        synchronized (m_SyncListeners)
        {
            if (m_CallerObjects.contains(p_CallerObject) == true)
                return;
            m_CallerObjects.add(p_CallerObject);

            if (p_CallerObject instanceof ServerAutoDetect.ServerAutoDetect_Listener)
            {
                ServerAutoDetect.ServerAutoDetect_Listener o_ServerAutoDetect_Listener = (ServerAutoDetect.ServerAutoDetect_Listener) p_CallerObject;
                addServerAutoDetectListener(o_ServerAutoDetect_Listener);
            }
        }
    }

    /**
     * @return number of remaining caller objects
     */
    private int removeCallerObject(final Object p_CallerObject)
    {
        // Returns the number of callers left in every case, so stopDetection can decide from it; a
        // null or unknown caller changes nothing. Example: with two callers registered, removing
        // one returns 1. Removing a caller that is a listener also drops its listener
        // registration.
        synchronized (m_SyncListeners)
        {
            if (p_CallerObject == null)
                return m_CallerObjects.size();
            if (m_CallerObjects.contains(p_CallerObject) == false)
                return m_CallerObjects.size();
            m_CallerObjects.remove(p_CallerObject);

            if (p_CallerObject instanceof ServerAutoDetect.ServerAutoDetect_Listener)
            {
                ServerAutoDetect.ServerAutoDetect_Listener o_ServerAutoDetect_Listener = (ServerAutoDetect.ServerAutoDetect_Listener) p_CallerObject;
                removeServerAutoDetectListener(o_ServerAutoDetect_Listener);
            }

            return m_CallerObjects.size();
        }
    }

    /**
     *
     * checkRunables
     */
    private void checkRunnables()
    {
        // Both bodies are built on first use only; later restarts run new threads on the same
        // objects, whose loops read this client's fields each time.
        if (m_Runnable_Receive == null)
            m_Runnable_Receive = new Runnable()
            {
                @Override
                public void run()
                {
                    DatagramPacket o_AnswerDatagramPacket = null;
                    // One buffer serves every packet; DatagramSocket.receive drops the bytes of a
                    // datagram that don't fit into it.
                    byte[] byteArray_Received = new byte[ServerAutoDetect.BYTEBUFFERSIZE];
                    String stringMessage;
                    String[] o_StringMessageParts;
                    String stringServerAddition = null;
                    String stringAnswerServerID, stringAnswerServerTaskID, stringAnswerServerTaskName, stringAnswerComputerName;
                    int intAnswerServerPortConnected;
                    String stringAnswerClientIP;

                    while (m_StopAutoDetect == false)
                    {
                        // A new packet is made each pass because receive shrinks a packet's length
                        // to the last datagram's size; reusing it would cut a longer next message.
                        o_AnswerDatagramPacket = new DatagramPacket(byteArray_Received, byteArray_Received.length);

                        try
                        {
                            // Blocks until a datagram arrives; closing the socket in a stop method
                            // makes this throw.
                            m_DatagramSocket.receive(o_AnswerDatagramPacket);
                        } catch (SocketTimeoutException e_SocketTimeoutException)
                        {
                            // A timeout only restarts the wait and leaves the loop running.
                            o_AnswerDatagramPacket = null;
                            continue;
                        } catch (Exception e)
                        {
                            if (DEBUGON == true)
                                System.out.println(getClass().getName() + " " + m_DatagramSocket.getInetAddress() + " Error receiving message: " + e.getMessage());
                            // Any other failure, such as the socket closed by a stop, sets the
                            // stop flag, which also ends the send loop at its next check.
                            m_StopAutoDetect = true;
                            o_AnswerDatagramPacket = null;
                        }

                        if (o_AnswerDatagramPacket == null)
                            continue;

                        try
                        {
                            // Only the received bytes are decoded, through offset and length, so
                            // remains of an earlier, longer message in the shared buffer are
                            // ignored; trim drops surrounding whitespace.
                            stringMessage = new String(o_AnswerDatagramPacket.getData(), o_AnswerDatagramPacket.getOffset(),
                                    o_AnswerDatagramPacket.getLength(), ServerAutoDetect.CHARSET).trim();

                            if (DEBUGON == true)
                                System.out.println(getClass().getName() + " " + m_DatagramSocket.getInetAddress() + " received udp message: " + stringMessage);
                        } catch (Exception e)
                        {
                            if (DEBUGON == true)
                                System.out.println(getClass().getName() + " " + m_DatagramSocket.getInetAddress() + " Error converting charset message: "
                                        + e.getMessage());
                            continue;
                        }

                        // Datagrams not starting with PRECODE are ignored.
                        if (stringMessage.startsWith(ServerAutoDetect.PRECODE, 0) == false)
                            continue;

                        // split treats SEPERATOR as a regular expression. Part 1 is the task ID, 2
                        // the task name, 3 the server ID, 4 the computer name, 5 the port, 6 the
                        // client IP and the optional 7 an addition.
                        o_StringMessageParts = stringMessage.split(ServerAutoDetect.SEPERATOR);
                        // Fewer than seven parts drops the message. This also drops messages
                        // shaped like the send loop's requests, PRECODE, separator and task ID,
                        // which split into two parts when the task ID holds no separator.
                        if (o_StringMessageParts.length < 7)
                            continue;

                        stringAnswerServerTaskID = o_StringMessageParts[1];
                        // A client for SEARCH_ALL_SERVERS accepts every task ID; any other client
                        // keeps only answers whose task ID equals its own exactly.
                        if (ServerAutoDetect.SEARCH_ALL_SERVERS.equals(m_ServerTaskID) == false && m_ServerTaskID.equals(stringAnswerServerTaskID) == false)
                            continue;

                        stringAnswerServerTaskName = o_StringMessageParts[2];
                        stringAnswerServerID = o_StringMessageParts[3];
                        stringAnswerComputerName = o_StringMessageParts[4];

                        try
                        {
                            // A port that isn't a decimal integer, such as "abc", drops the whole
                            // answer.
                            intAnswerServerPortConnected = Integer.valueOf(o_StringMessageParts[5]).intValue();
                        } catch (Exception e)
                        {
                            if (DEBUGON == true)
                                System.out.println(getClass().getName() + " ERROR received Packet " + o_StringMessageParts[1] + " wrong Port "
                                        + o_StringMessageParts[5]);
                            continue;
                        }

                        stringAnswerClientIP = o_StringMessageParts[6];

                        stringServerAddition = "";
                        // Example: seven parts give an empty addition; eight or more take part 7
                        // and ignore anything after it.
                        if (o_StringMessageParts.length >= 8)
                            stringServerAddition = o_StringMessageParts[7];

                        // The sender address comes from the datagram, not from the message text;
                        // the client IP text from part 6 is passed on as received.
                        serverDetected(stringAnswerServerID, stringAnswerServerTaskID, stringAnswerServerTaskName, stringAnswerComputerName,
                                o_AnswerDatagramPacket.getAddress(), intAnswerServerPortConnected, stringAnswerClientIP, stringServerAddition);

                        if (DEBUGON == true)
                            System.out.println(getClass().getSimpleName() + " Server detected " + o_AnswerDatagramPacket.getAddress());
                    }
                    // Reached after a receive failure or a stop; clearing the running flag lets a
                    // later startDetection open a new socket and threads.
                    m_IsMulticastRunning = false;
                }
            };

        if (m_Runnable_Send == null)
        {
            m_Runnable_Send = new Runnable()
            {
                @Override
                public void run()
                {
                    DatagramPacket o_DatagramPacket_Send = null;
                    InetAddress o_InetAddressBroadcast_IP4;
                    InetAddress o_InetAddressMulticast_IP6;
                    StringBuffer o_StringBuffer_Send = new StringBuffer();

                    try
                    {
                        // Resolved once per thread start; if resolving fails, only IPv4 broadcasts
                        // are sent.
                        o_InetAddressMulticast_IP6 = InetAddress.getByName(ServerAutoDetect.MULTICASTGROUPNAME_IP6);
                    } catch (Exception e)
                    {
                        o_InetAddressMulticast_IP6 = null;
                    }

                    o_StringBuffer_Send.delete(0, o_StringBuffer_Send.length());
                    o_StringBuffer_Send.append(ServerAutoDetect.PRECODE);
                    o_StringBuffer_Send.append(ServerAutoDetect.SEPERATOR);
                    o_StringBuffer_Send.append(m_ServerTaskID);

                    // The request is PRECODE, SEPERATOR and this client's task ID, encoded once
                    // with CHARSET and reused for every send of this thread.
                    byte[] byteArray_Send_IP4 = o_StringBuffer_Send.toString().getBytes(ServerAutoDetect.CHARSET);
                    byte[] byteArray_Send_IP6 = o_StringBuffer_Send.toString().getBytes(ServerAutoDetect.CHARSET);

                    // loop for multicast with insterfaces
                    while (m_StopAutoDetect == false)
                    {
                        // Each cycle marks the known servers before requests go out, so answers to
                        // this cycle's requests count toward this cycle's end.
                        multicastZyclusStart();

                        Enumeration<NetworkInterface> o_NetworkInterfaces;
                        try
                        {
                            // Interfaces are listed anew each cycle, so ones that come up or go
                            // down are followed; if listing fails, the cycle sends no IPv4
                            // broadcast.
                            o_NetworkInterfaces = NetworkInterface.getNetworkInterfaces();
                        } catch (Exception e)
                        {
                            o_NetworkInterfaces = null;
                        }

                        if (o_NetworkInterfaces != null)
                            // loop for all interfaces
                            while (o_NetworkInterfaces.hasMoreElements() == true)
                            {
                                NetworkInterface o_NetworkInterface = o_NetworkInterfaces.nextElement();
                                try
                                {
                                    // Interfaces that are down, or whose state can't be read, are
                                    // skipped.
                                    if (o_NetworkInterface.isUp() == false)
                                        continue;
                                } catch (Exception e)
                                {
                                    continue;
                                }

                                List<InterfaceAddress> o_InterfaceAddresses = o_NetworkInterface.getInterfaceAddresses();

                                for (InterfaceAddress o_InterfaceAddress : o_InterfaceAddresses)
                                {
                                    // getBroadcast gives null for IPv6 addresses and for addresses
                                    // without a broadcast address, so each IPv4 address that has
                                    // one gets one request on PORT_IP4.
                                    o_InetAddressBroadcast_IP4 = o_InterfaceAddress.getBroadcast();
                                    if (o_InetAddressBroadcast_IP4 == null)
                                        continue;

                                    try
                                    {
                                        if (DEBUGON == true)
                                        {
                                            System.out.println(getClass().getName() + " send message to : " + o_InetAddressBroadcast_IP4.toString());
                                            System.out.println(o_StringBuffer_Send.toString());
                                        }
                                        // A failed send to one address is only logged; the
                                        // remaining addresses still get their request.
                                        o_DatagramPacket_Send = new DatagramPacket(byteArray_Send_IP4, byteArray_Send_IP4.length, o_InetAddressBroadcast_IP4,
                                                ServerAutoDetect.PORT_IP4);
                                        // send DatagramPacket
                                        m_DatagramSocket.send(o_DatagramPacket_Send);

                                        o_DatagramPacket_Send = null;
                                    } catch (Exception e)
                                    {
                                        if (DEBUGON == true)
                                            System.out.println(getClass().getName() + " ERROR IP4 send DatagramPacket to : "
                                                    + o_InetAddressBroadcast_IP4.toString() + e.getMessage());
                                    }
                                }
                            }

                        // The IPv6 request goes once per cycle to the multicast group on PORT_IP6,
                        // not once per interface.
                        if (o_InetAddressMulticast_IP6 != null)
                            // IP6
                            try
                            {
                                if (DEBUGON == true)
                                {
                                    System.out.println(getClass().getName() + " send message to : " + o_InetAddressMulticast_IP6.toString());
                                    System.out.println(o_StringBuffer_Send.toString());
                                }

                                o_DatagramPacket_Send = new DatagramPacket(byteArray_Send_IP6, byteArray_Send_IP6.length, o_InetAddressMulticast_IP6, ServerAutoDetect.PORT_IP6);
                                // send DatagramPacket
                                m_DatagramSocket.send(o_DatagramPacket_Send);

                                o_DatagramPacket_Send = null;
                            } catch (Exception e)
                            {
                                if (DEBUGON == true)
                                    System.out.println(getClass().getName() + " ERROR IP6 send DatagramPacket: " + e.getMessage());
                            }

                        // sleep
                        try
                        {
                            // The sleep is the cycle's answer window; an interruption just ends it
                            // early.
                            Thread.sleep(m_MulticastZyclusTime);
                        } catch (Exception e)
                        {

                        }

                        // A send thread that a restart has replaced leaves the cycle to the new
                        // one, and the running flag to it as well.
                        if (Thread.currentThread() != m_ThreadSend)
                            return;

                        multicastZyclusEnd();
                    }
                    // After a stop, the loop check that ends here comes only after the current
                    // sleep and one more multicastZyclusEnd.
                    m_IsMulticastRunning = false;
                }
            };
        }
    }

    /**
     * Looks the server up by server ID and creates it from the answer's fields only when it is
     * unknown. For a known server only the sender address is added, so task name, computer name,
     * port and the other fields stay as first received. addInetAddress runs outside the list lock.
     */
    private void serverDetected(final String p_ServerID, final String p_ServerTaskID, final String p_ServerTaskName, final String p_ComputerName,
            final InetAddress p_InetAddress, final int p_Port, final String p_ClientIP, final String p_ServerAddition)
    {
        ServerAutoDetect.DetectedServer o_DetectedServer;

        synchronized (m_SyncDetectedServers)
        {
            o_DetectedServer = getDetectedServer_ByID(p_ServerID);

            if (o_DetectedServer == null)
            {
                o_DetectedServer = new ServerAutoDetect.DetectedServer(p_ServerID, p_ServerTaskID, p_ServerTaskName, p_ComputerName, p_Port, p_ClientIP, p_ServerAddition);
                m_DetectedServers.add(o_DetectedServer);
            }
        }

        o_DetectedServer.addInetAddress(p_InetAddress);
    }

    /**
     *
     * stop all Detections
     */
    public void stopDetectionAll()
    {
        // Unlike stopDetection, stops at once whatever the caller count and forgets the known
        // servers without sending removed events; it doesn't wait for the threads.
        synchronized (m_SyncListeners)
        {
            m_CallerObjects.clear();
        }

        m_StopAutoDetect = true;

        if (m_DatagramSocket != null)
            try
            {
                if (m_DatagramSocket.isClosed() == false)
                {
                    // Closing makes the blocked receive throw, so the receive thread ends
                    // promptly; the send thread ends after its current sleep.
                    m_DatagramSocket.close();
                    if (DEBUGON == true)
                        System.out.println(getClass().getName() + " stopDetectionAll - DatagramSocket closed");
                }
            } catch (Exception e)
            {
            }

        synchronized (m_SyncDetectedServers)
        {
            m_DetectedServers.clear();
        }
    }

    /***
     *
     * stop detection
     */
    public void stopDetection(Object p_CallerObject)
    {
        // Detection stops only when no caller remains. Example: with callers A and B, stopping A
        // leaves 1 and returns here. A caller that was never registered returns the current count,
        // so it stops detection only when nobody is registered.
        int intRestCallerCount = removeCallerObject(p_CallerObject);
        if (intRestCallerCount > 0)
            return;

        m_StopAutoDetect = true;

        if (m_DatagramSocket != null)
            try
            {
                if (m_DatagramSocket.isClosed() == false)
                {
                    m_DatagramSocket.close();
                    if (DEBUGON == true)
                        System.out.println(getClass().getName() + " stopDetection - DatagramSocket closed");
                }
            } catch (Exception e)
            {
            }

        // The receive thread then ends at once. Waiting for it lets a start right after this one
        // open detection again instead of finding it still running.
        try
        {
            if (m_ThreadReceive != null)
                m_ThreadReceive.join();
        } catch (Exception e)
        {
        }

        synchronized (m_SyncDetectedServers)
        {
        }
    }

    /**
     *
     * @return Sever Count
     */
    public int getDetectedServerCount()
    {
        int intCount;
        synchronized (m_SyncDetectedServers)
        {
            // The count can be outdated once the lock is released, because the detection threads
            // change the list; getDetectedServer therefore returns null for an index that has
            // fallen out of range.
            intCount = m_DetectedServers.size();
        }

        return intCount;
    }

    /**
     *
     * @param p_Index
     * @return DetecedServer
     */
    public ServerAutoDetect.DetectedServer getDetectedServer(final int p_Index)
    {
        // Negative or too large indexes give null rather than an exception.
        if (p_Index < 0)
            return (null);

        synchronized (m_SyncDetectedServers)
        {
            if (p_Index >= m_DetectedServers.size())
                return (null);

            return m_DetectedServers.get(p_Index);
        }
    }

    /**
     *
     * @return Arraylist with DetectedServers
     */
    public ArrayList<ServerAutoDetect.DetectedServer> getDetectedServers()
    {
        ArrayList<ServerAutoDetect.DetectedServer> o_DetectedServers;

        synchronized (m_SyncDetectedServers)
        {
            // The copy is taken under the lock, so callers can iterate while the detection threads
            // change the list; the server objects themselves are shared.
            o_DetectedServers = new ArrayList<ServerAutoDetect.DetectedServer>(m_DetectedServers.size());
            o_DetectedServers.addAll(m_DetectedServers);
        }

        return (o_DetectedServers);
    }

    /**
     *
     * @param p_ServerID
     * @return DetectedServer
     */
    public ServerAutoDetect.DetectedServer getDetectedServer_ByID(final String p_ServerID)
    {
        // Exact, case-sensitive match on server ID; serverDetected relies on it to find an
        // existing server.
        if (p_ServerID == null)
            return null;

        synchronized (m_SyncDetectedServers)
        {
            for (int intServer = 0; intServer < m_DetectedServers.size(); intServer++)
            {
                ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);

                if (p_ServerID.equals(o_DetectedServer.getServerID()) == true)
                    return (o_DetectedServer);
            }
        }
        return (null);
    }

    /**
     *
     * @param p_ServerIP
     * @param p_ServerPort
     * @return detectedServer
     */
    public ServerAutoDetect.DetectedServer getDetectedServer_ByIPPort(final String p_ServerIP, final int p_ServerPort)
    {
        if (p_ServerIP == null)
            return null;

        synchronized (m_SyncDetectedServers)
        {
            for (int intServer = 0; intServer < m_DetectedServers.size(); intServer++)
            {
                ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);

                // Both the port and one of the server's recorded addresses, checked through
                // containsIP, must match.
                if (o_DetectedServer.getPort() == p_ServerPort && o_DetectedServer.containsIP(p_ServerIP) == true)
                    return (o_DetectedServer);
            }
        }
        return (null);
    }

    /**
     *
     * @param p_ServerHostName
     * @param p_ServerPort
     *
     * @return DetectedServer
     */
    public ServerAutoDetect.DetectedServer getDetectedServer_ByHostNamePort(String p_ServerHostName, final int p_ServerPort)
    {
        if (p_ServerHostName == null)
            return null;

        // The trimmed host name must equal the computer name exactly, case included, and the port
        // must match too.
        p_ServerHostName = p_ServerHostName.trim();

        synchronized (m_SyncDetectedServers)
        {
            for (int intServer = 0; intServer < m_DetectedServers.size(); intServer++)
            {
                ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);

                if (o_DetectedServer.getPort() == p_ServerPort && p_ServerHostName.equals(o_DetectedServer.getComputerName()) == true)
                    return (o_DetectedServer);
            }
        }
        return (null);
    }

    /**
     *
     * @return ListModel
     */
    public ComboBoxModel<ServerAutoDetect.DetectedServer> getDetectedServerListModel()
    {
        // The model is created lazily and filled from the servers known at that moment. After
        // that, the notify methods keep it current through the event queue; a server added at the
        // cycle end that is already in it is not added again.
        if (m_DetectedServer_ListModel == null)
        {
            m_DetectedServer_ListModel = new ListTools.ListModel<ServerAutoDetect.DetectedServer>(null);
            // The renderer is created together with the model, which is why
            // getDetectedServer_CellRenderer builds the model when it is asked first.
            m_DetectedServer_CellRenderer = new ServerAutoDetect.DetectedServer_ListCellRenderer(false, false, true, true, true, true);

            synchronized (m_SyncDetectedServers)
            {
                for (int intServer = 0; intServer < m_DetectedServers.size(); intServer++)
                {
                    ServerAutoDetect.DetectedServer o_DetectedServer = m_DetectedServers.get(intServer);
                    if (o_DetectedServer != null)
                        m_DetectedServer_ListModel.addElement(o_DetectedServer);
                }
            }
        }

        return m_DetectedServer_ListModel;
    }

    /**
     *
     * @return DetectedServer_ListCellRenderer
     */
    public ServerAutoDetect.DetectedServer_ListCellRenderer getDetectedServer_CellRenderer()
    {
        // Building the model also sets the renderer, so after this call the renderer field is
        // filled.
        if (m_DetectedServer_ListModel == null)
            getDetectedServerListModel();

        return m_DetectedServer_CellRenderer;
    }

    /**
     * Registers a listener once. It also goes into the pending list, so the next cycle end replays
     * the already known servers to it as added events.
     */
    public void addServerAutoDetectListener(ServerAutoDetect.ServerAutoDetect_Listener p_ServerAutoDetect_Listener)
    {
        if (p_ServerAutoDetect_Listener == null)
            return;

        synchronized (m_SyncListeners)
        {
            if (m_ServerAutoDetect_Listeners.contains(p_ServerAutoDetect_Listener) == true)
                return;
            m_ServerAutoDetect_Listeners.add(p_ServerAutoDetect_Listener);

            m_NewServerAutoDetect_Listeners.add(p_ServerAutoDetect_Listener);
        }
    }

    /**
     * Removing also drops it from the pending list, so a listener removed before the cycle end
     * gets no replay.
     */
    public void removeServerAutoDetectListener(ServerAutoDetect.ServerAutoDetect_Listener p_ServerAutoDetect_Listener)
    {
        if (p_ServerAutoDetect_Listener == null)
            return;

        synchronized (m_SyncListeners)
        {
            m_ServerAutoDetect_Listeners.remove(p_ServerAutoDetect_Listener);
            m_NewServerAutoDetect_Listeners.remove(p_ServerAutoDetect_Listener);
        }
    }

    private void notifyDetectedServerAdded(final ServerAutoDetect.DetectedServer p_DetectedServer)
    {
        if (p_DetectedServer == null)
            return;

        // The model is changed only through EventQueueHandler.invokeLater, never from the send
        // thread directly. The index check skips a server that the lazy model filling already
        // added.
        if (m_DetectedServer_ListModel != null)
            EventQueueHandler.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_DetectedServer_ListModel != null && m_DetectedServer_ListModel.getIndexOf(p_DetectedServer) < 0)
                        m_DetectedServer_ListModel.addElement(p_DetectedServer);
                }
            });

        ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> o_Listeners;

        synchronized (m_SyncListeners)
        {
            // With no listeners, the method returns after posting the model update. The listener
            // list is copied under the lock and called outside it, so a listener may add or remove
            // listeners inside its callback.
            if (m_ServerAutoDetect_Listeners.size() <= 0)
                return;

            o_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>(m_ServerAutoDetect_Listeners.size());
            o_Listeners.addAll(m_ServerAutoDetect_Listeners);
        }

        for (int intListener = 0; intListener < o_Listeners.size(); intListener++)
        {
            ServerAutoDetect.ServerAutoDetect_Listener o_Listener = o_Listeners.get(intListener);
            o_Listener.eventDetectedServer_Added(p_DetectedServer);
        }
    }

    private void notifyDetectedServerRemoved(final ServerAutoDetect.DetectedServer p_DetectedServer)
    {
        if (p_DetectedServer == null)
            return;

        // Removal from the model also goes through the event queue; by the time listeners hear of
        // the server, it has already left m_DetectedServers.
        if (m_DetectedServer_ListModel != null)
            EventQueueHandler.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_DetectedServer_ListModel != null)
                        m_DetectedServer_ListModel.remove(p_DetectedServer);
                }
            });

        ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> o_Listeners;

        synchronized (m_SyncListeners)
        {
            if (m_ServerAutoDetect_Listeners.size() <= 0)
                return;

            o_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>(m_ServerAutoDetect_Listeners.size());
            o_Listeners.addAll(m_ServerAutoDetect_Listeners);
        }

        for (int intListener = 0; intListener < o_Listeners.size(); intListener++)
        {
            ServerAutoDetect.ServerAutoDetect_Listener o_Listener = o_Listeners.get(intListener);
            o_Listener.eventDetectedServer_Removed(p_DetectedServer);
        }
    }

    private void notifyDetectedServerChanged(final ServerAutoDetect.DetectedServer p_DetectedServer)
    {
        if (p_DetectedServer == null)
            return;

        // A changed server is passed to the model's changed method on the event queue; listeners
        // receive the same object the model holds.
        if (m_DetectedServer_ListModel != null)
            EventQueueHandler.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_DetectedServer_ListModel != null)
                        m_DetectedServer_ListModel.changed(p_DetectedServer);
                }
            });

        ArrayList<ServerAutoDetect.ServerAutoDetect_Listener> o_Listeners;

        synchronized (m_SyncListeners)
        {
            if (m_ServerAutoDetect_Listeners.size() <= 0)
                return;

            o_Listeners = new ArrayList<ServerAutoDetect.ServerAutoDetect_Listener>(m_ServerAutoDetect_Listeners.size());
            o_Listeners.addAll(m_ServerAutoDetect_Listeners);
        }

        for (int intListener = 0; intListener < o_Listeners.size(); intListener++)
        {
            ServerAutoDetect.ServerAutoDetect_Listener o_Listener = o_Listeners.get(intListener);
            o_Listener.eventDetectedServer_Changed(p_DetectedServer);
        }
    }

} // end of class ServerAutoDetect_Client
