/*
 * Holds the pieces of a server auto-detection feature: protocol constants, a helper that trims
 * slashes from address strings, a per-server record and two Swing renderers that show such
 * records. A DetectedServer gathers addresses over a cycle. multicastZyclusStart empties the
 * pending list, addInetAddress fills it in sorted order, and multicastZyclusEnd compares it with
 * the published list, replacing that list and setting the changed flag when they differ. Readers
 * of addresses see only the published list, and one lock object guards both lists. The list and
 * table renderers turn a DetectedServer into one line of text plus an HTML tooltip of its
 * published addresses.
 */
package PelsaRia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Only static members and nested types; the outer class keeps no instance state.
 */
public class ServerAutoDetect {

    public static final String SEARCH_ALL_SERVERS    = "*";

    /** Kennung für SPIT-Betrieb */
    public static final String PRECODE               = "#SAD#";

    public static final String SEPERATOR             = "#,#";

    public static final int    PORT_IP4               = 15110;
    public static final int    PORT_IP6               = 15110;

    /**
     * Not final, so any code can reassign this group name, the charset below or the buffer size at
     * run time.
     */
    public static String       MULTICASTGROUPNAME_IP6 = "ff02::1";

    public static Charset      CHARSET                = Charset.forName("ISO-8859-15");

    public static int          BYTEBUFFERSIZE         = 15000;

	/**
	 * Receives a DetectedServer for each event: when it is added, when its addresses change and
	 * when it is removed.
	 */
	public static interface ServerAutoDetect_Listener {

		public void eventDetectedServer_Added(DetectedServer p_DetectedServer);

		public void eventDetectedServer_Changed(DetectedServer p_DetectedServer);

		public void eventDetectedServer_Removed(DetectedServer p_DetectedServer);

	}


	/**
	 * Entfernen von "/" am Start und Ende 
	 * @param p_IPAddress
	 * @return bereinigte IP-Adresse
	 */
	public static String cleanIPAddress (String p_IPAddress) {
		// Null and empty input are returned unchanged.
		if (p_IPAddress == null) return null;
		if (p_IPAddress.length() <= 0) return p_IPAddress;
		

		String stringCleanIPAddress = p_IPAddress;
		
		try {
			while (stringCleanIPAddress.startsWith("/")) {
				stringCleanIPAddress = stringCleanIPAddress.substring(1);
			}
		} catch (Exception e) { }

		try {
			// An all-slash input such as '///' is already empty after the first loop, so this loop
			// does nothing and the result is the empty string.
			while (stringCleanIPAddress.endsWith("/")) {
				stringCleanIPAddress = stringCleanIPAddress.substring(0, stringCleanIPAddress.length()-1);
			}
		} catch (Exception e) { }
		
		return stringCleanIPAddress;

	}
	
	
	/**
	 * Container fuer Server-Informationen
	 */
	public static class DetectedServer {

		private String m_ServerID;
		private String m_ServerTaskID;
		private String m_ServerTaskName;
		private String m_ComputerName;
		/**
		 * Pending addresses gathered in the current cycle by addInetAddress; multicastZyclusStart
		 * clears them.
		 */
		private ArrayList<InetAddress> m_InetAddresses;
		/**
		 * Published addresses from the last finished cycle; the address getters, IsDetected and
		 * containsIP read only this list.
		 */
		private ArrayList<InetAddress> m_DetectedInetAddresses;
		private int m_Port;
		private String m_ClientIP;			// fuer Spit-Server
		private String m_ServerAddition;	// sonstiger Ergaenzungsstring
		
		/**
		 * Guards both address lists and m_Changed, so a cycle end cannot run while a reader is
		 * copying or scanning the published list.
		 */
		private final Object m_SyncInetAddresses = new Object();
		
		/**
		 * Result of the last multicastZyclusEnd; false until a cycle has ended with a change.
		 */
		private boolean m_Changed;
		/**
		 * True from construction until the first multicastZyclusStart, and false from then on.
		 */
		private boolean m_IsNew;
		
		
		/**
		 * Konstruktor
		 * @param p_ServerID
		 * @param p_ServerTaskID
		 * @param p_ServerTaskName
		 * @param p_ComputerName
		 * @param p_ServerPort
		 * @param p_ClientIP
		 * @param p_ServerAddition
		 */
		public DetectedServer(
				String p_ServerID,
				String p_ServerTaskID, 
				String p_ServerTaskName, 
				String p_ComputerName,
				int p_ServerPort,
				String p_ClientIP,
				String p_ServerAddition) {
			
			// Runs first so both lists exist and the flags are set before the fields are filled.
			initMembers();
			
			m_ServerID = p_ServerID;
			m_ServerTaskID = p_ServerTaskID;
			m_ServerTaskName = p_ServerTaskName;
			m_ComputerName = p_ComputerName;
	        m_Port = p_ServerPort;
	        // The client IP is kept with leading and trailing slashes removed; null stays null.
	        m_ClientIP = cleanIPAddress(p_ClientIP);
	        m_ServerAddition = p_ServerAddition;
	        
		}

		
		/**
		 * initialisieren aller Elemente
		 */
		private void initMembers () {
			m_IsNew = true;
			m_Changed = false;
			
			m_InetAddresses = new ArrayList<InetAddress>(4);
			m_DetectedInetAddresses = new ArrayList<InetAddress>(4);
			
			
		}
		
		
		/**
		 * Kennzeichen fuer neuen Multicasting-Zyklus
		 */
		public void multicastZyclusStart() {
			// Starting a cycle ends the new state for good and empties only the pending list; the
			// published list stays readable until multicastZyclusEnd.
			synchronized (m_SyncInetAddresses) {
				m_IsNew = false;
				m_InetAddresses.clear();
			}
		}


        /**
         * Kennzeichen fuer fertigen Multicast-Zyklus
         */
        public void multicastZyclusEnd() {
            synchronized (m_SyncInetAddresses) {
                // Reset first so each cycle end reports only its own change.
                m_Changed = false;

                // While still new (no cycle start yet), the pending addresses are published as
                // they are and no change is flagged.
                if (m_IsNew) {
                    m_DetectedInetAddresses.clear();
                    m_DetectedInetAddresses.addAll(m_InetAddresses);
                    return;
                }

                // Differing counts always count as a change, e.g. 2 published and 3 pending; the
                // published list becomes a copy of the pending one, which may be empty, so the
                // server can lose all its addresses here.
                if (m_DetectedInetAddresses.size() != m_InetAddresses
                        .size()) {
                    // detekt anderer Anzahl
                    m_Changed = true;

                    m_DetectedInetAddresses.clear();
                    if (m_InetAddresses.size() > 0) {
                        m_DetectedInetAddresses.addAll(m_InetAddresses);
                    }

                    return;
                }

                // Both lists are empty: nothing changed and nothing is published.
                if (m_InetAddresses.size() <= 0) {
                    m_Changed = false;
                    m_DetectedInetAddresses.clear();
                    return;
                }

                // gleich viele IPs im Detekt
                for (int intDetectedInetAddress = 0; intDetectedInetAddress < m_DetectedInetAddresses
                        .size(); intDetectedInetAddress++) {
                    InetAddress o_DetectedInetAddress = m_DetectedInetAddresses
                            .get(intDetectedInetAddress);

                    boolean boolFound = false;
                    for (int intInetAddress = 0; intInetAddress < m_InetAddresses
                            .size(); intInetAddress++) {
                        InetAddress o_InetAddress = m_InetAddresses
                                .get(intInetAddress);

                        // Addresses are compared as host address strings, not with
                        // InetAddress.equals.
                        if (o_InetAddress.getHostAddress().equals(
                                o_DetectedInetAddress.getHostAddress())) {
                            boolFound = true;
                            break;
                        }
                    }

                    if (!boolFound) {
                        // nicht gefunden
                        m_Changed = true;
                        break;
                    }
                }

                // Aenderung deketiert
                if (m_Changed) {
                    // On a change the whole pending list is published, including its order.
                    m_DetectedInetAddresses.clear();
                    m_DetectedInetAddresses.addAll(m_InetAddresses);
                }

            }
        }

		
		/**
		 * Hinzufuegen einer INetAdress zu dem Server mit automatischer Einsortierung (ByTypen oder Loopback)
		 * @param p_InetAddress
		 */
		public void addInetAddress(InetAddress p_InetAddress) {
		    // A null address is ignored.
		    if (p_InetAddress == null) {
                return;
            }

		    synchronized (m_SyncInetAddresses) {
		        // Keeps the collected list ordered: a loopback address goes to the front, and an
		        // IPv4 address goes before the first IPv6 entry that is not a loopback; anything else
		        // is appended.
		        // getFirstInetAddress therefore prefers loopback, then IPv4. The first address
		        // always takes the append path, because the loop body does not run on an empty
		        // list.
		        for (int intAddress = 0; intAddress < m_InetAddresses.size(); intAddress++) {
		            InetAddress o_InetAddress = m_InetAddresses.get(intAddress);
		            // An entry with the same host address string met before an insertion point
		            // ends the call without adding anything.
		            if (o_InetAddress.getHostAddress().equals(p_InetAddress.getHostAddress())) {
		                return;
		            }
		            
		            // wenn Loopback, dann ganz nach vorn damit
		            if (p_InetAddress.isLoopbackAddress()) {
		                m_InetAddresses.add(0, p_InetAddress);
		                return;
		            }
		            // IP4 vor IP6 packen
		            if ((p_InetAddress instanceof Inet4Address)
		                    && (o_InetAddress instanceof Inet6Address) && !o_InetAddress.isLoopbackAddress()) {
		                m_InetAddresses.add(intAddress, p_InetAddress);
		                return;
		            }
                }

		        // Hinten anfuegen
		        m_InetAddresses.add(p_InetAddress);
		    }
		}
		
		
		/**
		 * 
		 * @return ist Entry noch nicht verwendet
		 */
		public boolean isNew() {
			return m_IsNew;
		}


		/**
		 * @return sind aktuell Inet-Adressen detektiert
		 */
        public boolean IsDetected() {
            synchronized (m_SyncInetAddresses) {
                // True once a cycle end has published at least one address.
                if (m_DetectedInetAddresses.size() > 0) {
                    return true;
                }
                return false;
            }
        }
		
		/**
		 * 
		 * @return ist der Server im letzten Multicasting-Zyklus geaendert
		 */
        public boolean isChanged() {
            boolean boolChanged;

            synchronized (m_SyncInetAddresses) {
                // Read under the lock so the value matches the last completed multicastZyclusEnd.
                boolChanged = m_Changed;
            }

            return boolChanged;
		}
		
		
		/**
		 * 
		 * @return ServerID
		 */
		public String getServerID() {
			return m_ServerID;
		}


        /**
         * 
         * @return TaskID
         */
        public String getServerTaskID () {
            return m_ServerTaskID;
        }


        /**
         * 
         * @return TaskName
         */
        public String getServerTaskName () {
            return m_ServerTaskName;
        }

        
        /**
         * 
         * @return Server Zusatzstring - normal ist leer
         */
        public String getServerAddition () {
            return m_ServerAddition;
        }

        
        /**
		 * 
		 * @return ComputerName
		 */
		public String getComputerName() {
			return m_ComputerName;
		}
		
		
		/**
		 * 
		 * @return erste IP oder null 
		 */
		public InetAddress getFirstInetAddress() {
			synchronized (m_SyncInetAddresses) {
				// Null when the last finished cycle published no address.
				if (m_DetectedInetAddresses.size() <= 0) return null;
				return m_DetectedInetAddresses.get(0);
			}
		}
		
		
		/**
		 * erste IP ohne Slash
		 * @return
		 */
		public String getFirstIP () {
			InetAddress o_InetAddress = getFirstInetAddress();
			// Returns an empty string, not null, when nothing is published; otherwise returns the
			// host address with slashes trimmed.
			if (o_InetAddress == null) return "";

			return cleanIPAddress(o_InetAddress.getHostAddress());
		}
		
		
		/**
		 * 
		 * @return ArrayList mit allen vom Server detektierte IPs
		 */
		public ArrayList<InetAddress> getInetAddresses() {
			ArrayList<InetAddress> o_InetAddresses;
			synchronized (m_SyncInetAddresses) {
				// Returns a new list filled under the lock, so the caller can iterate or change it
				// without holding the lock; the InetAddress objects in it are shared.
				o_InetAddresses = new ArrayList<InetAddress>(m_DetectedInetAddresses.size());
				o_InetAddresses.addAll(m_DetectedInetAddresses);
			}
			
			return o_InetAddresses;
		}
		
		
		public boolean containsIP (String p_IP) {
		    if (p_IP == null) return false;
		    
		    p_IP = p_IP.trim();
			synchronized (m_SyncInetAddresses) {
			    for (int intInetAddress = 0; intInetAddress < m_DetectedInetAddresses.size(); intInetAddress++) {
                    InetAddress o_InetAddress = m_DetectedInetAddresses.get(intInetAddress);
                    
                    String stringAddress = o_InetAddress.getHostAddress();
                    if (stringAddress.contains(p_IP)) return true;
                }
            }
			
		    return false;
		}

		
		/**
		 * 
		 * @return Port des Server
		 */
		public int getPort() {
			return m_Port;
		}


        /**
         * 
         * @return bereinigte clientIP (fuer Spit)
         */
        public String getClientIP () {
            return m_ClientIP;
        }

		
	}

	
	
	/**
	 * Renders a DetectedServer in a JList as one line of text with an HTML tooltip of every
	 * published address; the flags choose which parts the text shows.
	 */
	public static class DetectedServer_ListCellRenderer extends DefaultListCellRenderer {
	    /**
	     * Used in place of the inherited no-focus border when a security manager is installed.
	     */
	    protected static final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
	    protected static final Border DEFAULT_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
	    /**
	     * Blue, 2-pixel, rounded line drawn around selected and drop-target cells.
	     */
	    protected static final Border SELECTED_BORDER = new LineBorder(Color.BLUE, 2, true);

	    /**
	     * Applied to every cell, so each cell asks for the same 60 x 28 size whatever its text.
	     */
	    private Dimension m_PreferredDimension;
	    /**
	     * Reused on every call, emptied first for the cell text and then again for the tooltip.
	     */
	    private StringBuffer m_StringBuffer;
	    
	    private boolean m_ShowServerTaskID;
	    private boolean m_ShowServerTaskName;
	    private boolean m_ShowComputerName;
	    private boolean m_ShowServerIP;
	    private boolean m_ShowServerPort;
	    private boolean m_ShowServerAddition;

	    
	    /**
	     * Konstruktor mit Presets
	     */
	    public DetectedServer_ListCellRenderer () {
	        // Presets: computer name, port and addition are shown; task ID, task name and IP are
	        // hidden.
	        initMembers();
	    }
	    
	    
	    
	    /**
	     * Konstruktor
	     * @param p_ShowServerTaskID
	     * @param p_ShowServerTaskName
	     * @param p_ShowComputerName
	     * @param p_ShowServerIP
	     * @param p_ShowServerPort
	     * @param p_ShowServerAddition
	     */
        public DetectedServer_ListCellRenderer(
                boolean p_ShowServerTaskID,
                boolean p_ShowServerTaskName,
                boolean p_ShowComputerName,
                boolean p_ShowServerIP,
                boolean p_ShowServerPort,
                boolean p_ShowServerAddition)
        {
            // Called first so the buffer and size exist; the arguments then overwrite the preset
            // flags.
            initMembers();
            m_ShowServerTaskID = p_ShowServerTaskID;
            m_ShowServerTaskName = p_ShowServerTaskName;
            m_ShowComputerName = p_ShowComputerName;
            m_ShowServerIP = p_ShowServerIP;
            m_ShowServerPort = p_ShowServerPort;
            m_ShowServerAddition = p_ShowServerAddition;
        }



        /**
         * Initialisieren der Member mit Presets
         */
        private void initMembers () {
            m_PreferredDimension = new Dimension(60, 28);
            m_StringBuffer = new StringBuffer();

            m_ShowServerTaskID = false;
            m_ShowServerTaskName = false;
            m_ShowComputerName = true;
            m_ShowServerIP = false;
            m_ShowServerPort = true;
            m_ShowServerAddition = true;
        }


	    @Override
	    public Component getListCellRendererComponent(
	            JList list,
	            Object value, // value to display
	            int index, // cell index
	            boolean isSelected, // is the cell selected
	            boolean cellHasFocus) // the list and the cell have the focus
	    {
	        setComponentOrientation(list.getComponentOrientation());

	        // A drop onto this cell itself, not an insert between cells, is drawn as selected.
	        JList.DropLocation dropLocation = list.getDropLocation();
	        if (dropLocation != null
	                && !dropLocation.isInsert()
	                && dropLocation.getIndex() == index) {

	            // dropcell is selected
	            isSelected = true;
	        }

	        // Colours are fixed black on white; only the border shows selection.
	        setForeground(Color.BLACK);
	        setBackground(Color.WHITE);
	        if (value != null
	                && value instanceof DetectedServer) {
	            DetectedServer o_DetectedServer = (DetectedServer)value;
	            InetAddress o_InetAddress = o_DetectedServer.getFirstInetAddress();
	            // Emptied because the buffer still holds the previous cell's tooltip.
	            m_StringBuffer.delete(0, m_StringBuffer.length());

	            if (m_ShowServerTaskID) {
	                m_StringBuffer.append(o_DetectedServer.getServerTaskID());
	                m_StringBuffer.append(" ");
            }

	            if (m_ShowServerTaskName) {
	                m_StringBuffer.append(o_DetectedServer.getServerTaskName());
	                m_StringBuffer.append(" ");
            }

	            if (m_ShowComputerName) {
	                m_StringBuffer.append(o_DetectedServer.getComputerName());
	                m_StringBuffer.append(" ");
            }
	            
	            if (m_ShowServerIP
	                    || m_ShowServerPort) {
	                // Example with presets, computer 'PC1', port 8080 and an empty addition: 'PC1
	                // ' then ' (' then '8080' then ') ' gives 'PC1  (8080) ', and the trim below
	                // leaves 'PC1  (8080)'. With the IP flag on, the IP and two spaces come before
	                // the port.
	                m_StringBuffer.append(" (");
	                
	                if (m_ShowServerIP
	                        && (o_InetAddress != null)) {
	                    m_StringBuffer.append(o_InetAddress.getHostAddress());
	    	            m_StringBuffer.append("  ");
	                }
	                
	                if (m_ShowServerPort) {
		                m_StringBuffer.append(o_DetectedServer.getPort());
	                }
	                
	    	        m_StringBuffer.append(") ");
            }
	            
	            if (m_ShowServerAddition) {
	                String stringAddition = o_DetectedServer.getServerAddition();
	                if ((stringAddition != null)
	                        && (stringAddition.length() > 0)) {
	                    m_StringBuffer.append(stringAddition);
	                    m_StringBuffer.append(" ");
	                }
                }
	            
	            setIcon(null);
	            
	            // Drops exactly one trailing character, the space each part ends with; text of two
	            // characters or fewer keeps it.
	            if (m_StringBuffer.length() > 2) {
	                m_StringBuffer.delete(m_StringBuffer.length()-1, m_StringBuffer.length());
	            }
	            setText(m_StringBuffer.toString());


	            // IP's in ToolTip
	            m_StringBuffer.delete(0, m_StringBuffer.length());
	            m_StringBuffer.append("<html>");
	            // Reads the published copy and puts one address per line via <br>; with none
	            // published the tooltip is just '<html></html>'.
	            ArrayList<InetAddress> o_InetAddresses = o_DetectedServer.getInetAddresses();
	            for (int intAddress = 0; intAddress < o_InetAddresses.size(); intAddress++) {
                    o_InetAddress = o_InetAddresses.get(intAddress);

                    m_StringBuffer.append(o_InetAddress.getHostAddress());
                    if (intAddress < (o_InetAddresses.size()-1)) {
                        m_StringBuffer.append("<br>");
                    }
                    
                }
	            m_StringBuffer.append("</html>");
	            setToolTipText(m_StringBuffer.toString());
	            
	            
	        } else {
	            // Any value that is not a DetectedServer, including null, is shown as "..." with no
	            // tooltip.
	            setText("...");
	            setToolTipText(null);
	        }

	        // Enabled state and font follow the list.
	        setEnabled(list.isEnabled());
	        setFont(list.getFont());

	        Border border = null;
	        // Selected or drop-target cells get the blue border; all others fall back to
	        // getNoFocusBorder.
	        if (isSelected) {
	            border = SELECTED_BORDER;
	        }
	        if (border == null) {
	            border = getNoFocusBorder();
	        }

	        setBorder(border);

	        setPreferredSize(m_PreferredDimension);

	        return this;
	    }


	    /**
	     * Picks this class's empty border when a security manager is present, otherwise the
	     * noFocusBorder field inherited from DefaultListCellRenderer.
	     */
	    private Border getNoFocusBorder() {
	        if (System.getSecurityManager() != null) {
	            return SAFE_NO_FOCUS_BORDER;
	        } else {
	            return noFocusBorder;
	        }
	    }
	}
	
	
	
	
    /**
     * Table counterpart of the list renderer: it builds the same text and tooltip, but takes its
     * colours from the table and sets neither a border nor a fixed size.
     */
    public static class DetectedServer_TableCellRenderer extends DefaultTableCellRenderer {

        private StringBuffer m_StringBuffer;
        
        private boolean m_ShowServerTaskID;
        private boolean m_ShowServerTaskName;
        private boolean m_ShowComputerName;
        private boolean m_ShowServerIP;
        private boolean m_ShowServerPort;
        private boolean m_ShowServerAddition;

        /**
         * Konstruktor mit Presets
         */
        public DetectedServer_TableCellRenderer () {
            initMembers();
        }



        /**
         * Konstruktor
         * @param p_ShowServerTaskID
         * @param p_ShowServerTaskName
         * @param p_ShowComputerName
         * @param p_ShowServerIP
         * @param p_ShowServerPort
         * @param p_ShowServerAddition
         */
        public DetectedServer_TableCellRenderer(
                boolean p_ShowServerTaskID,
                boolean p_ShowServerTaskName,
                boolean p_ShowComputerName,
                boolean p_ShowServerIP,
                boolean p_ShowServerPort,
                boolean p_ShowServerAddition)
        {
            initMembers();
            m_ShowServerTaskID = p_ShowServerTaskID;
            m_ShowServerTaskName = p_ShowServerTaskName;
            m_ShowComputerName = p_ShowComputerName;
            m_ShowServerIP = p_ShowServerIP;
            m_ShowServerPort = p_ShowServerPort;
            m_ShowServerAddition = p_ShowServerAddition;
        }



        /**
         * Initialisieren der Member mit Presets
         */
        private void initMembers () {
            // The task name flag is not set here and keeps its field default of false, which gives
            // the same presets as the list renderer.
            m_StringBuffer = new StringBuffer();

            m_ShowServerTaskID = false;
            m_ShowComputerName = true;
            m_ShowServerIP = false;
            m_ShowServerPort = true;
            m_ShowServerAddition = true;
        }



        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            if (value != null
                    && value instanceof DetectedServer) {
                DetectedServer o_DetectedServer = (DetectedServer)value;
                InetAddress o_InetAddress = o_DetectedServer.getFirstInetAddress();
                // Emptied first because the buffer still holds the previous cell's tooltip.
                m_StringBuffer.delete(0, m_StringBuffer.length());

                if (m_ShowServerTaskID) {
                    m_StringBuffer.append(o_DetectedServer.getServerTaskID());
                    m_StringBuffer.append(" ");
                }

                if (m_ShowServerTaskName) {
                    m_StringBuffer.append(o_DetectedServer.getServerTaskName());
                    m_StringBuffer.append(" ");
                }

                if (m_ShowComputerName) {
                    m_StringBuffer.append(o_DetectedServer.getComputerName());
                    m_StringBuffer.append(" ");
                }
                
                if (m_ShowServerIP
                        || m_ShowServerPort) {
                    // Same layout as the list renderer: with presets and port 8080 the text
                    // becomes 'PC1  (8080)' after the trim below.
                    m_StringBuffer.append(" (");
                    
                    if (m_ShowServerIP
                            && (o_InetAddress != null)) {
                        m_StringBuffer.append(o_InetAddress.getHostAddress());
                        m_StringBuffer.append("  ");
                    }
                    
                    if (m_ShowServerPort) {
                        m_StringBuffer.append(o_DetectedServer.getPort());
                    }
                    
                    m_StringBuffer.append(") ");
            }
                
                if (m_ShowServerAddition) {
                    String stringAddition = o_DetectedServer.getServerAddition();
                    if ((stringAddition != null)
                            && (stringAddition.length() > 0)) {
                        m_StringBuffer.append(stringAddition);
                        m_StringBuffer.append(" ");
                    }
                }
                
                setIcon(null);
                
                // Removes only the single trailing space left by the last part shown.
                if (m_StringBuffer.length() > 2) {
                    m_StringBuffer.delete(m_StringBuffer.length()-1, m_StringBuffer.length());
                }
                setText(m_StringBuffer.toString());


                // IP's in ToolTip
                m_StringBuffer.delete(0, m_StringBuffer.length());
                m_StringBuffer.append("<html>");
                // One published address per tooltip line; with none published the tooltip is
                // '<html></html>'.
                ArrayList<InetAddress> o_InetAddresses = o_DetectedServer.getInetAddresses();
                for (int intAddress = 0; intAddress < o_InetAddresses.size(); intAddress++) {
                    o_InetAddress = o_InetAddresses.get(intAddress);

                    m_StringBuffer.append(o_InetAddress.getHostAddress());
                    if (intAddress < (o_InetAddresses.size()-1)) {
                        m_StringBuffer.append("<br>");
                    }
                    
                }
                m_StringBuffer.append("</html>");
                setToolTipText(m_StringBuffer.toString());
                
            } else {
                // Any other value, null included, shows '...' with no tooltip.
                setText("...");
                setToolTipText(null);
            }
            
            // Checked after the text is set: a drop onto this exact row and column, neither a row
            // nor a column insert, is coloured like a selection.
            JTable.DropLocation dropLocation = table.getDropLocation();
            if (dropLocation != null
                    && !dropLocation.isInsertRow()
                    && !dropLocation.isInsertColumn()
                    && dropLocation.getRow() == row
                    && dropLocation.getColumn() == column) {

                isSelected = true;
            }

            // Selected and drop-target cells take the table's selection colours; others take its
            // normal colours.
            if (isSelected) {
                super.setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                super.setForeground(table.getForeground());
                super.setBackground(table.getBackground());
            }

            // The font follows the table on every call.
            setFont(table.getFont());

            // No border is set, so the hasFocus argument has no visible effect on the cell.
            setBorder(null);

            return this;
        }

    }

}
