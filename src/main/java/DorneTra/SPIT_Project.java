/*
 * Keeps a registry of projects in a static table model guarded by s_SyncProjects, and gives each
 * project a table of SPIT types guarded by m_SyncObjects plus a conflict model. A project is
 * either controller side or client side, and it can be attached to one client interface at a time,
 * which carries type reports and removals out. A transfer starts with startProjectTransfer, which
 * unconfirms every type. Incoming ReportSPITType messages then confirm matching types or record
 * conflicts, and endProjectTransfer turns each type still unconfirmed into a one-sided conflict.
 * Changes reach listeners as property change events, and a project is written to and read from
 * object streams as its ID, name, edit flag and types.
 */
package DorneTra;

import SPITToolsPackage.SPITProjectTableModel;
import SPITToolsPackage.SPITTypeConflictModel;
import SPITToolsPackage.SPITTypeTableModel;
import SPITToolsPackage.SinglePropertyChangeSupport;

import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.UUID;

public class SPIT_Project implements Externalizable {
    /**
     * Registry of the projects created with the ID-and-name constructor or passed to
     * addSPITProject; the static lookups and changes lock s_SyncProjects around it, while
     * getSPITProjectCount reads the row count without it.
     */
    public static SPITProjectTableModel s_SPITProjectTableModel = new SPITProjectTableModel();
    public static SPITProjectTableModel.SPITProjectRenderer s_SPITProjectRenderer = new SPITProjectTableModel.SPITProjectRenderer(14);

    public static final Object s_SyncProjects = new Object();

    /**
     * Decides which side of a conflict a local type is put on, and whether incoming reports may
     * overwrite local values; only the constructors set it.
     */
    private boolean m_IsClientSide;

    private String m_ID;
    private String m_Name;
    private boolean m_AllowEditSPITTypes;

    /**
     * Holds the project's types; iteration, add and remove run under m_SyncObjects, but
     * getSPITTypeCount reads the row count without the lock.
     */
    private SPITTypeTableModel m_SPITTypeTableModel;
    private SPITTypeConflictModel m_SPITTypeConflictModel;

    private SPIT_ClientInterface m_SPITClient;
    /**
     * True from startProjectTransfer until endProjectTransfer or a client change; while it is
     * true, parseReportSPITType compares reports with local types instead of storing them.
     */
    private boolean m_IsTransferringProject;
    private final Object m_SyncObjects = new Object();

    /**
     * Makes close run only once; it is set before any work is done, so a listener calling close
     * again returns at once.
     */
    private boolean m_Closing;

    public static final String PROP_NAME = "name";
    public static final String PROP_SPITCLIENT = "spitclient";
    public static final String PROP_SPITTYPE = "spittype";
    public static final String PROP_CONFLICTS = "conflicts";
    public static final String PROP_CLOSED = "closed";

    private SinglePropertyChangeSupport m_PropertyChangeSupport;

    /**
     * Written as the first int of the externalized form; readExternal reads it and ignores the
     * value.
     */
    public static final int SOFTWAREVERSION = 1;

    /**
     * Linear scan under the registry lock; o_SPITProject is reset to null after each mismatch, so
     * a miss returns null and not the last row scanned. Example: with IDs "a" and "b" registered,
     * searching for "c" ends with null.
     */
    public static SPIT_Project getSPITProject(String p_ProjectID) {
        if (p_ProjectID == null) return null;

        SPIT_Project o_SPITProject = null;
        synchronized (s_SyncProjects) {
            for (int intProject = 0; intProject < s_SPITProjectTableModel.getRowCount(); intProject++) {
                o_SPITProject = s_SPITProjectTableModel.getSPIT_Project(intProject);
                if (p_ProjectID.equals(o_SPITProject.getID())) break;
                o_SPITProject = null;
            }
        }

        return o_SPITProject;
    }

    public static int getSPITProjectCount() {
        return s_SPITProjectTableModel.getRowCount();
    }

    /**
     * A negative index is rejected before locking; the upper bound is checked inside the lock, so
     * rows cannot be removed between the check and the read.
     */
    public static SPIT_Project getSPITProject(int p_ProjectIndex) {
        if (p_ProjectIndex < 0) return null;

        synchronized (s_SyncProjects) {
            if (p_ProjectIndex >= s_SPITProjectTableModel.getRowCount()) return null;
            return s_SPITProjectTableModel.getSPIT_Project(p_ProjectIndex);
        }
    }

    /**
     * Also returns true when the project is already registered, so it never appears twice; false
     * only for null.
     */
    public static boolean addSPITProject(SPIT_Project p_SPIT_Project) {
        if (p_SPIT_Project == null) return false;

        synchronized (s_SyncProjects) {
            if (s_SPITProjectTableModel.contains(p_SPIT_Project)) return true;

            s_SPITProjectTableModel.addSPIT_Project(p_SPIT_Project);
        }

        return true;
    }

    /**
     * Only close calls this, so leaving the registry always goes through a full close.
     */
    private static boolean removeSPITProject(SPIT_Project p_SPIT_Project) {
        if (p_SPIT_Project == null) return false;

        boolean boolFound;

        synchronized (s_SyncProjects) {
            boolFound = s_SPITProjectTableModel.removeSPIT_Project(p_SPIT_Project);
        }

        return boolFound;
    }

    public static boolean deleteSPITProject(String p_ProjectID) {
        if (p_ProjectID == null) return false;

        SPIT_Project o_SPITProject = getSPITProject(p_ProjectID);
        if (o_SPITProject == null) return false;

        return deleteSPITProject(o_SPITProject);
    }

    /**
     * Deleting is closing, and close also unregisters the project; the result is true even when
     * the project was already closed.
     */
    public static boolean deleteSPITProject(SPIT_Project p_SPITProject) {
        if (p_SPITProject == null) return false;

        p_SPITProject.close();

        return true;
    }

    /**
     * Copies the registry under the lock and closes outside it, because close calls
     * removeSPITProject, which changes the table and would shift rows during a live scan. The copy
     * is filled from the last row down and closed from the last element down, so row 0 closes
     * first. Example: rows P0, P1 give the list [P1, P0], and closing starts with P0.
     */
    public static boolean closeAllSPITProjects() {
        SPIT_Project o_SPITProject = null;
        ArrayList<SPIT_Project> o_SPIT_Projects;
        synchronized (s_SyncProjects) {
            o_SPIT_Projects = new ArrayList<SPIT_Project>(s_SPITProjectTableModel.getRowCount());

            for (int intProject = s_SPITProjectTableModel.getRowCount()-1; intProject >= 0; intProject--) {
                o_SPITProject = s_SPITProjectTableModel.getSPIT_Project(intProject);
                o_SPIT_Projects.add(o_SPITProject);
            }
        }

        for (int intProject = o_SPIT_Projects.size()-1; intProject >= 0; intProject--) {
            o_SPITProject = o_SPIT_Projects.get(intProject);

            o_SPITProject.close();
        }

        return true;
    }

    /**
     * Needed by Externalizable to read a project back from an object stream: a controller-side
     * project that, like the single-flag constructor, is not added to the registry.
     */
    public SPIT_Project() {
        this(false);
    }

    /**
     * Unlike the constructor with ID and name, this one does not add the project to the registry.
     */
    public SPIT_Project(boolean p_IsClientSide) {
        // Sets a random UUID, an empty name and new models, so an instance built for readExternal
        // has usable values before the stream overwrites them.
        initMembers();

        m_IsClientSide = p_IsClientSide;
    }

    /**
     * The ID and name given here replace the random UUID and empty name set by initMembers, and
     * the project is then added to the registry.
     */
    public SPIT_Project(String p_ProjectID, String p_ProjectName, boolean p_AllowEditSPITTypes,
                        boolean p_IsClientSide) {
        initMembers();

        m_ID = p_ProjectID;
        m_Name = p_ProjectName;
        m_AllowEditSPITTypes = p_AllowEditSPITTypes;
        m_IsClientSide = p_IsClientSide;
        m_SPITClient = null;

        addSPITProject(this);
    }

    private void initMembers() {
        m_SPITTypeTableModel = new SPITTypeTableModel();
        // The conflict model is given this project, so it must be created for each new instance
        // and not shared.
        m_SPITTypeConflictModel = new SPITTypeConflictModel(this);

        m_ID = UUID.randomUUID().toString();
        m_Name = "";
        m_AllowEditSPITTypes = false;
        m_Closing = false;

        m_PropertyChangeSupport = new SinglePropertyChangeSupport(this);

        m_IsTransferringProject = false;
    }

    /**
     * Order matters: the project is unregistered first so lookups stop finding it. Then the
     * attached client is told via setSPITProject(null), conflicts are cleared and announced, types
     * are cleared under the lock, and PROP_CLOSED is fired with the project as the new value.
     */
    public void close() {
        if (m_Closing) return;
        m_Closing = true;

        removeSPITProject(this);

        SPIT_ClientInterface o_SPITClientInterface = m_SPITClient;
        if (o_SPITClientInterface != null) {
            o_SPITClientInterface.setSPITProject(null);
        }

        m_SPITTypeConflictModel.clear();
        // Passes true as old and false as new, so listeners are told that no conflicts remain,
        // whatever the state was before.
        m_PropertyChangeSupport.firePropertyChange(PROP_CONFLICTS, true, false);

        synchronized (m_SyncObjects) {
            m_SPITTypeTableModel.clear();
        }

        m_PropertyChangeSupport.firePropertyChange(PROP_CLOSED, null, this);
    }

    public String getID() {
        return m_ID;
    }

    /**
     * Null or unchanged names are ignored, so no event fires for them.
     */
    public void setName(String p_Name) {
        if (p_Name == null) return;
        if (p_Name.equals(m_Name)) return;

        String oldValue = m_Name;
        m_Name = p_Name;
        m_PropertyChangeSupport.firePropertyChange(PROP_NAME, oldValue, m_Name);
    }

    public String getName() {
        return m_Name;
    }

    /**
     * No property change event is fired for this flag.
     */
    public void setAllowEditSPITTypes(boolean p_Allow) {
        m_AllowEditSPITTypes = p_Allow;
    }

    public boolean getAllowEditSPITTypes() {
        return m_AllowEditSPITTypes;
    }

    /**
     * Returns true at once when the client is unchanged, including null when none is set. A new
     * non-null client is refused while another is attached; it must first be detached with null. A
     * real change ends any running transfer, unconfirms all types, clears conflicts, and then
     * fires PROP_SPITCLIENT with the old and new client.
     */
    public boolean setSPITClient(SPIT_ClientInterface p_SPITClientInterface) {
        if (m_SPITClient == p_SPITClientInterface) return true;

        if (p_SPITClientInterface != null && m_SPITClient != null) return false;

        m_IsTransferringProject = false;

        setSPITTypesUnconfirmed();

        m_SPITTypeConflictModel.clear();
        m_PropertyChangeSupport.firePropertyChange(PROP_CONFLICTS, true, false);

        SPIT_ClientInterface oldValue = m_SPITClient;
        m_SPITClient = p_SPITClientInterface;
        m_PropertyChangeSupport.firePropertyChange(PROP_SPITCLIENT, oldValue, m_SPITClient);

        return true;
    }

    public SPIT_ClientInterface getSPITClient() {
        return m_SPITClient;
    }

    public SPITTypeTableModel getSPITTypeTableModel() {
        return m_SPITTypeTableModel;
    }

    public SPITTypeConflictModel getSPITTypeConflictModel() {
        return m_SPITTypeConflictModel;
    }

    /**
     * endProjectTransfer reads this flag, so every type not reconfirmed by a matching report
     * afterwards becomes a conflict.
     */
    public void setSPITTypesUnconfirmed() {
        synchronized (m_SyncObjects) {
            SPIT_Type o_SPIT_Type;
            for (int intType = 0; intType < m_SPITTypeTableModel.getRowCount(); intType++) {
                o_SPIT_Type = m_SPITTypeTableModel.getSPIT_Type(intType);
                o_SPIT_Type.setConfirmed(false);
            }
        }
    }

    /**
     * Must be called before the transfer's reports arrive; the conflict model is cleared here
     * without firing an event.
     */
    public void startProjectTransfer() {
        m_IsTransferringProject = true;
        m_SPITTypeConflictModel.clear();
        setSPITTypesUnconfirmed();
    }

    /**
     * Example: a controller-side project holds types A and B, and only a matching report for A
     * arrives. B stays unconfirmed and is added as addConflict(B's description, null), meaning
     * only the controller has it. A conflict notice fires at the end either way.
     */
    public void endProjectTransfer() {
        m_IsTransferringProject = false;
        synchronized (m_SyncObjects) {
            SPIT_Type o_SPIT_Type;
            for (int intType = 0; intType < m_SPITTypeTableModel.getRowCount(); intType++) {
                o_SPIT_Type = m_SPITTypeTableModel.getSPIT_Type(intType);
                if (!o_SPIT_Type.getConfirmed()) {
                    // The first addConflict argument holds the controller's description and the
                    // second the client's, so the local description goes first on the controller
                    // and second on the client.
                    if (!m_IsClientSide) m_SPITTypeConflictModel.addConflict(o_SPIT_Type.getDescription(), null);
                    else m_SPITTypeConflictModel.addConflict(null, o_SPIT_Type.getDescription());
                }
            }
        }

        notifyConflictsChanged();
    }

    /**
     * Returns false for a null message, a message for another project, no attached client, or a
     * refused unknown type on the client side; otherwise true.
     */
    public boolean parseReportSPITType(SPIT_Message.ReportSPITType p_ReportSPITType) {
        if (p_ReportSPITType == null) return false;
        boolean boolExists = true;

        // Is message for this project ?
        if (!m_ID.equals(p_ReportSPITType.getProjectID())) return false;

        // Check if we already have this SPITType
        SPIT_Type o_SPITType;

        SPIT_ClientInterface o_SPIT_Client = m_SPITClient;
        if (o_SPIT_Client == null) return false;
        o_SPITType = getSPITType(p_ReportSPITType.getID());
        o_SPIT_Client = m_SPITClient;

        // Transferring project ?
        if (m_IsTransferringProject) {
            // An unknown type during a transfer is adopted only on the controller side, and only
            // when editing is off or the type is fixed. Otherwise it becomes a conflict in which
            // only the remote side has the type.
            if (o_SPITType == null) {
                if (!m_IsClientSide && ((!m_AllowEditSPITTypes) || (p_ReportSPITType.getFixed()) )) {
                    o_SPITType = new SPIT_Type(this);

                    o_SPITType.setTypeDescription(new SPIT_Type.TypeDescription(p_ReportSPITType));

                    addSPITType(o_SPITType);
                }
                else {
                    if (!m_IsClientSide) m_SPITTypeConflictModel.addConflict(null, new SPIT_Type.TypeDescription(p_ReportSPITType));
                    else m_SPITTypeConflictModel.addConflict(new SPIT_Type.TypeDescription(p_ReportSPITType), null);
                }

                return true;
            }

            // Only an equal name, delay and duration confirm the type; any difference records both
            // descriptions as a conflict. Example: local delay 5 and reported delay 7 give a
            // conflict.
            boolean boolDifferent = false;
            if (!o_SPITType.getName().equals(p_ReportSPITType.getName())) boolDifferent = true;
            else if (o_SPITType.getDelay() != p_ReportSPITType.getDelay()) boolDifferent = true;
            else if (o_SPITType.getDuration() != p_ReportSPITType.getDuration()) boolDifferent = true;

            if (!boolDifferent) o_SPITType.setConfirmed(true);
            else {
                if (!m_IsClientSide) m_SPITTypeConflictModel.addConflict(o_SPITType.getDescription(),
                        new SPIT_Type.TypeDescription(p_ReportSPITType));
                else m_SPITTypeConflictModel.addConflict(new SPIT_Type.TypeDescription(p_ReportSPITType),
                        o_SPITType.getDescription());
            }

            return true;
        }

        // Store this SPITType message
        boolean boolConfirmed;

        // Outside a transfer, a client-side project with editing off, or facing a fixed report,
        // does not store an unknown type. It sends back a removal for a bare type carrying only
        // the project ID and type ID, and returns false.
        if (o_SPITType == null) {
            if ((m_IsClientSide) && ((!m_AllowEditSPITTypes) || (p_ReportSPITType.getFixed()))) {
                if (o_SPIT_Client != null) {
                    o_SPITType = new SPIT_Type(this);
                    o_SPITType.setProjectID(p_ReportSPITType.getProjectID());
                    o_SPITType.setID(p_ReportSPITType.getID());
                    o_SPIT_Client.sendRemoveSPITType(o_SPITType);
                }
                return false;
            }

            // boolConfirmed is false for a new type, so the stored type is reported back to the
            // client further down.
            o_SPITType = new SPIT_Type(this);
            boolExists = false;
            boolConfirmed = false;
        } else {
            // For a known type, the report's own confirmed flag decides whether the type is echoed
            // back.
            boolConfirmed = p_ReportSPITType.getConfirmed();
        }

        boolean boolOverwrite = true;

        // Only existing types reach this case on the client side, because unknown ones returned
        // above. They keep their local name, delay and duration, and only the IDs and the
        // confirmed flag change.
        if (m_IsClientSide && ((!m_AllowEditSPITTypes) || (p_ReportSPITType.getFixed())))
            boolOverwrite = false;

        o_SPITType.setProjectID(p_ReportSPITType.getProjectID());
        o_SPITType.setID(p_ReportSPITType.getID());
        o_SPITType.setConfirmed(true);

        if (boolOverwrite) {
            o_SPITType.setName(p_ReportSPITType.getName());
            o_SPITType.setDelay(p_ReportSPITType.getDelay());
            o_SPITType.setDuration(p_ReportSPITType.getDuration());
        }

        // An existing type goes straight to the table model under the lock, while a new one goes
        // through addSPITType. Being already confirmed, the new type is not reported there; the
        // check below reports it instead.
        if (boolExists) {
            synchronized (m_SyncObjects) {
                m_SPITTypeTableModel.addSPIT_Type(o_SPITType);
            }
        } else {
            addSPITType(o_SPITType);
        }

        if (!boolConfirmed) {
            if (o_SPIT_Client != null) o_SPIT_Client.sendReportSPITType(o_SPITType);
        }

        // Conflict entries for the type's ID are removed with this side's flag first, then with
        // the opposite flag; listeners are told only if one was found.
        boolean boolConflictFound = m_SPITTypeConflictModel.removeConflict(o_SPITType.getID(), m_IsClientSide);
        if (!boolConflictFound) boolConflictFound = m_SPITTypeConflictModel.removeConflict(o_SPITType.getID(), !m_IsClientSide);

        if (boolConflictFound) notifyConflictsChanged();

        // Fires with null as the old value and the stored type as the new value.
        m_PropertyChangeSupport.firePropertyChange(PROP_SPITTYPE, null, o_SPITType);

        return true;
    }

    /**
     * Resolves the selected conflicts in favour of the controller by sending messages only; local
     * types are left as they are. Descriptions are copied under the lock and sent outside it. When
     * both sides have a type, or only the controller has it, the controller's version is reported.
     * When only the client has it, a removal is sent. Entries with neither side are skipped.
     * Indexes must be valid conflict rows.
     */
    public void synchronizeSPITTypes_ControllerToClient(int[] p_ConflictIndexes) {
        if (p_ConflictIndexes == null) return;
        if (p_ConflictIndexes.length <= 0) return;

        SPIT_ClientInterface o_SPIT_Client = m_SPITClient;
        if (o_SPIT_Client == null) return;

        ArrayList<SPIT_Type.TypeDescription> o_Conflicts_Controller;
        ArrayList<SPIT_Type.TypeDescription> o_Conflicts_Client;

        synchronized (m_SyncObjects) {
            o_Conflicts_Controller = new ArrayList<SPIT_Type.TypeDescription>(p_ConflictIndexes.length);
            o_Conflicts_Client = new ArrayList<SPIT_Type.TypeDescription>(p_ConflictIndexes.length);

            for (int intConflict = 0; intConflict < p_ConflictIndexes.length; intConflict++) {
                o_Conflicts_Controller.add(m_SPITTypeConflictModel.getTypeDescription_Controller(p_ConflictIndexes[intConflict]));
                o_Conflicts_Client.add(m_SPITTypeConflictModel.getTypeDescription_Client(p_ConflictIndexes[intConflict]));
            }
        }

        for (int intConflict = 0; intConflict < o_Conflicts_Controller.size(); intConflict++) {
            SPIT_Type.TypeDescription o_TypeDescription_Controller = o_Conflicts_Controller.get(intConflict);
            SPIT_Type.TypeDescription o_TypeDescription_Client = o_Conflicts_Client.get(intConflict);

            if (o_TypeDescription_Controller == null && o_TypeDescription_Client == null) continue;

            SPIT_Type o_SPIT_Type;

            if ((o_TypeDescription_Client != null) && (o_TypeDescription_Controller != null)) {
                o_SPIT_Type = new SPIT_Type(this);
                o_SPIT_Type.setTypeDescription(o_TypeDescription_Controller);

                o_SPIT_Client.sendReportSPITType(o_SPIT_Type);
            } else if (o_TypeDescription_Client != null) {
                o_SPIT_Type = new SPIT_Type(this);
                o_SPIT_Type.setTypeDescription(o_TypeDescription_Client);
                o_SPIT_Client.sendRemoveSPITType(o_SPIT_Type);
            } else if (o_TypeDescription_Controller != null) {
                o_SPIT_Type = new SPIT_Type(this);
                o_SPIT_Type.setTypeDescription(o_TypeDescription_Controller);
                o_SPIT_Client.sendReportSPITType(o_SPIT_Type);
            }
        }
    }

    /**
     * Resolves the selected conflicts in favour of the client by changing local types. When both
     * sides have a type, the local type with the controller's ID takes the client's description
     * and is reported. A client-only type is added through addSPITType, and a controller-only type
     * is removed through removeSPITType, which sends the removal.
     */
    public void synchronizeSPITTypes_ClientToController(int[] p_ConflictIndexes) {
        if (p_ConflictIndexes == null) return;
        if (p_ConflictIndexes.length <= 0) return;

        SPIT_ClientInterface o_SPIT_Client = m_SPITClient;
        if (o_SPIT_Client == null) return;

        ArrayList<SPIT_Type.TypeDescription> o_Conflicts_Controller;
        ArrayList<SPIT_Type.TypeDescription> o_Conflicts_Client;

        synchronized (m_SyncObjects) {
            o_Conflicts_Controller = new ArrayList<SPIT_Type.TypeDescription>(p_ConflictIndexes.length);
            o_Conflicts_Client = new ArrayList<SPIT_Type.TypeDescription>(p_ConflictIndexes.length);

            for (int intConflict = 0; intConflict < p_ConflictIndexes.length; intConflict++) {
                o_Conflicts_Controller.add(m_SPITTypeConflictModel.getTypeDescription_Controller(p_ConflictIndexes[intConflict]));
                o_Conflicts_Client.add(m_SPITTypeConflictModel.getTypeDescription_Client(p_ConflictIndexes[intConflict]));
            }
        }

        for (int intConflict = 0; intConflict < o_Conflicts_Controller.size(); intConflict++) {
            SPIT_Type.TypeDescription o_TypeDescription_Controller = o_Conflicts_Controller.get(intConflict);
            SPIT_Type.TypeDescription o_TypeDescription_Client = o_Conflicts_Client.get(intConflict);

            if (o_TypeDescription_Controller == null && o_TypeDescription_Client == null) continue;

            SPIT_Type o_SPIT_Type;

            if ((o_TypeDescription_Client != null) && (o_TypeDescription_Controller != null)) {
                o_SPIT_Type = getSPITType(o_TypeDescription_Controller.getID());
                // If no local type has that ID, the conflict entry is left unresolved.
                if (o_SPIT_Type != null) {
                    o_SPIT_Type.setTypeDescription(o_TypeDescription_Client);
                    o_SPIT_Client.sendReportSPITType(o_SPIT_Type);
                }
            } else if (o_TypeDescription_Client != null) {
                o_SPIT_Type = new SPIT_Type(this);
                o_SPIT_Type.setTypeDescription(o_TypeDescription_Client);
                addSPITType(o_SPIT_Type);
            } else if (o_TypeDescription_Controller != null) {
                o_SPIT_Type = getSPITType(o_TypeDescription_Controller.getID());
                removeSPITType(o_SPIT_Type);
            }
        }
    }

    /**
     * Adds the type and drops its conflict under one lock hold, so no reader sees both at once. An
     * unconfirmed type is reported through the attached client, if any. Returns true for any
     * non-null type.
     */
    public boolean addSPITType(SPIT_Type p_SPIT_Type) {
        if (p_SPIT_Type == null) return false;

        boolean boolFoundConflict;
        synchronized (m_SyncObjects) {
            m_SPITTypeTableModel.addSPIT_Type(p_SPIT_Type);
            boolFoundConflict = m_SPITTypeConflictModel.removeConflict(p_SPIT_Type.getID(), m_IsClientSide);
        }

        if (boolFoundConflict) notifyConflictsChanged();

        if (!p_SPIT_Type.getConfirmed()) {
            SPIT_ClientInterface o_SPIT_Client = m_SPITClient;
            if (o_SPIT_Client != null) {
                o_SPIT_Client.sendReportSPITType(p_SPIT_Type);
            }
        }

        return true;
    }

    /**
     * For an ID with no local type, only a conflict recorded with the opposite side's flag is
     * dropped, and the final call then returns false. A known type is removed through
     * removeSPITType, with its rules and messages.
     */
    public boolean parseSPITType_Removed(SPIT_Message.RemoveSPITType p_RemoveSPITType) {
        if (p_RemoveSPITType == null) return false;

        boolean boolFoundConflict = false;

        // Is message for this project ?
        if (!m_ID.equals(p_RemoveSPITType.getProjectID())) return false;

        SPIT_Type o_SPITTypeExisting = getSPITType(p_RemoveSPITType.getID());
        if (o_SPITTypeExisting == null) {
            synchronized (m_SyncObjects) {
                boolFoundConflict = m_SPITTypeConflictModel.removeConflict(p_RemoveSPITType.getID(), !m_IsClientSide);
            }
        }

        if (boolFoundConflict) notifyConflictsChanged();

        return removeSPITType(o_SPITTypeExisting);
    }

    /**
     * On the client side a fixed type cannot be removed: it is confirmed and reported back if a
     * client is attached, and false is returned. Otherwise the type and its conflict are removed
     * under the lock. The removal is forwarded only if the type was found, and the type is closed
     * only after that message is sent.
     */
    public boolean removeSPITType(SPIT_Type p_SPIT_Type) {
        if (p_SPIT_Type == null) return false;

        boolean boolFoundSPITType, boolFoundConflict;

        SPIT_ClientInterface o_SPIT_Client = m_SPITClient;

        synchronized (m_SyncObjects) {
            if (m_IsClientSide && (p_SPIT_Type.getFixed())) {
                if (o_SPIT_Client != null) {
                    p_SPIT_Type.setConfirmed(true);
                    o_SPIT_Client.sendReportSPITType(p_SPIT_Type);
                }
                // Returning here releases m_SyncObjects, since the return is inside the
                // synchronized block.
                return false;
            }

            boolFoundSPITType = m_SPITTypeTableModel.removeSPIT_Type(p_SPIT_Type);
            boolFoundConflict = m_SPITTypeConflictModel.removeConflict(p_SPIT_Type.getID(), m_IsClientSide);
        }

        if (o_SPIT_Client != null) {
            if (boolFoundSPITType) {
                o_SPIT_Client.sendRemoveSPITType(p_SPIT_Type);
            }
        }

        if (boolFoundConflict) notifyConflictsChanged();

        if (boolFoundSPITType) p_SPIT_Type.close();

        return boolFoundSPITType;
    }

    /**
     * Same scan as the ID lookup for projects: reset to null after each mismatch, so a miss
     * returns null.
     */
    public SPIT_Type getSPITType(String p_SPITTypeID) {
        if (p_SPITTypeID == null) return null;

        SPIT_Type o_SPITType = null;
        synchronized (m_SyncObjects) {
            for (int intType = 0; intType < m_SPITTypeTableModel.getRowCount(); intType++) {
                o_SPITType = m_SPITTypeTableModel.getSPIT_Type(intType);
                if (p_SPITTypeID.equals(o_SPITType.getID())) break;
                o_SPITType = null;
            }
        }

        return o_SPITType;
    }

    public int getSPITTypeCount() {
        return m_SPITTypeTableModel.getRowCount();
    }

    /**
     * The upper bound is checked inside the lock, so a concurrent removal cannot turn a valid
     * index into a bad read.
     */
    public SPIT_Type getSPIT_Type(int p_Index) {
        if (p_Index < 0) return null;

        synchronized (m_SyncObjects) {
            if (p_Index >= m_SPITTypeTableModel.getRowCount()) return null;
            return m_SPITTypeTableModel.getSPIT_Type(p_Index);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener p_PropertyChangeListener) {
        if (p_PropertyChangeListener == null) return;

        m_PropertyChangeSupport.addPropertyChangeListener(p_PropertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener p_PropertyChangeListener) {
        if (p_PropertyChangeListener == null) return;

        m_PropertyChangeSupport.removePropertyChangeListener(p_PropertyChangeListener);
    }

    /**
     * Sets the old and new values to match the current state: false to true while conflict rows
     * remain, true to false when none remain.
     */
    public void notifyConflictsChanged() {
        if (m_SPITTypeConflictModel.getRowCount() > 0) {
            m_PropertyChangeSupport.firePropertyChange(PROP_CONFLICTS, false, true);
        } else {
            m_PropertyChangeSupport.firePropertyChange(PROP_CONFLICTS, true, false);
        }
    }

    // Methods for Externalizable

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Layout: version int, ID, name, edit flag, type count, then each type's own external
        // form. The types are written under the lock, so the count matches the number of types
        // that follow.
        out.writeInt(SOFTWAREVERSION);

        out.writeUTF(m_ID);
        out.writeUTF(m_Name);
        out.writeBoolean(m_AllowEditSPITTypes);

        synchronized (m_SyncObjects) {
            int intSPITTypeCount = m_SPITTypeTableModel.getRowCount();
            out.writeInt(intSPITTypeCount);

            SPIT_Type o_SPIT_Type;
            for (int intType = 0; intType < intSPITTypeCount; intType++) {
                o_SPIT_Type = m_SPITTypeTableModel.getSPIT_Type(intType);
                o_SPIT_Type.writeExternal(out);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Software version, currently not evaluated
        in.readInt();

        // Overwrites the random UUID from initMembers; a project read this way is not added to the
        // registry.
        m_ID = in.readUTF();
        m_Name = in.readUTF();
        m_AllowEditSPITTypes = in.readBoolean();

        // Each type is built for this project before reading its data, and it is added only if no
        // type with the same ID exists. Adding goes through addSPITType, so an unconfirmed type is
        // reported if a client is attached.
        int intSPITTypeCount = in.readInt();
        SPIT_Type o_SPIT_Type;
        for (int intType = 0; intType < intSPITTypeCount; intType++) {
            o_SPIT_Type = new SPIT_Type(this);
            o_SPIT_Type.readExternal(in);

            if (getSPITType(o_SPIT_Type.getID()) == null) addSPITType(o_SPIT_Type);
        }
    }
}
