/*
 * Keeps a trigger type's project ID, ID, name, fixed flag, delay and duration in a nested
 * description object, and wraps that object with property-change events. The description's setters
 * return true only when they replace the stored value. Most wrapper setters fire "paramchanged"
 * only on that true result. changeName also reports the type to the project's client. A separate
 * confirmation flag has its own event, and the six description fields are written to and read from
 * an object stream in one fixed order.
 */
package DorneTra;

import SPITToolsPackage.SinglePropertyChangeSupport;

import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

public class SPIT_Type
    implements Externalizable {

    /** Properties of TriggerType */
    public static class TypeDescription {
        /**
         * Starts as "", and the setter stores "" in place of null.
         */
        private String m_ProjectID;
        private String m_ID;
        private boolean m_Fixed;
        private String m_Name;
        private int m_Delay;
        private int m_Duration;

        /**
         * Shared by every description and starting at 1, it is raised by each initMembers call, so
         * default names run "TriggerType 1", "TriggerType 2" and so on; the report-message
         * constructor raises it too, even though it then overwrites the name.
         */
        private static int s_InstanceCount = 1;

        public TypeDescription() {
            initMembers();

        }

        /**
         * On a null message, the defaults from initMembers stay (a fresh random ID and a numbered
         * name); otherwise the six values are copied directly, without the setters' null and
         * negative checks.
         */
        public TypeDescription(SPIT_Message.ReportSPITType p_ReportSPITType) {
            initMembers();

            if (p_ReportSPITType == null) {
                return;
            }

            m_ProjectID = p_ReportSPITType.getProjectID();
            m_ID = p_ReportSPITType.getID();
            m_Name = p_ReportSPITType.getName();
            m_Fixed = p_ReportSPITType.getFixed();
            m_Delay = p_ReportSPITType.getDelay();
            m_Duration = p_ReportSPITType.getDuration();

        }

        private void initMembers() {
            m_ProjectID = "";
            // A random UUID string gives each new description its own ID until a setter or copy
            // overwrites it.
            m_ID = UUID.randomUUID().toString();
            m_Fixed = false;
            m_Name = "TriggerType " + s_InstanceCount;
            ++s_InstanceCount;
            m_Delay = 0;
            m_Duration = 0;
        }

        /**
         * Returns false when p_ID equals the current value, otherwise stores it (null becomes "")
         * and returns true; the wrapper relies on this result to decide whether to fire events.
         */
        public boolean setProjectID(String p_ID) {
            if (m_ProjectID.equals(p_ID)) {
                return false;
            }

            if (p_ID == null) {
                m_ProjectID = "";
            }
            else {
                m_ProjectID = p_ID;
            }

            return true;
        }

        public String getProjectID() {
            return m_ProjectID;
        }

        public boolean setID(String p_ID) {
            if (m_ID.equals(p_ID)) {
                return false;
            }

            if (p_ID == null) {
                m_ID = "";
            }
            else {
                m_ID = p_ID;
            }

            return true;
        }

        public String getID() {
            return m_ID;
        }

        public boolean setFixed(boolean p_Fixed) {
            if (m_Fixed == p_Fixed) {
                return false;
            }

            m_Fixed = p_Fixed;

            return true;
        }

        public boolean getFixed() {
            return m_Fixed;
        }

        public boolean setName(String p_Name) {
            if (m_Name.equals(p_Name)) {
                return false;
            }

            if (p_Name == null) {
                m_Name = "";
            }
            else {
                m_Name = p_Name;
            }

            return true;
        }

        public String getName() {
            return m_Name;
        }

        /**
         * Negative values are clamped to 0, but the equality test uses the raw argument, so with a
         * delay of 0, setDelay(-5) stores 0 and still returns true.
         */
        public boolean setDelay(int p_Delay) {
            if (m_Delay == p_Delay) {
                return false;
            }

            if (p_Delay < 0) {
                m_Delay = 0;
            }
            else {
                m_Delay = p_Delay;
            }

            return true;
        }

        public int getDelay() {
            return m_Delay;
        }

        /**
         * Same clamping rule as setDelay: with a duration of 0, setDuration(-3) stores 0 and
         * returns true.
         */
        public boolean setDuration(int p_Duration) {
            if (m_Duration == p_Duration) {
                return false;
            }

            if (p_Duration < 0) {
                m_Duration = 0;
            }
            else {
                m_Duration = p_Duration;
            }

            return true;
        }

        public int getDuration() {
            return m_Duration;
        }

    }

    /**
     * Created in the constructor and never replaced; every getter and setter of the wrapper goes
     * through it.
     */
    private TypeDescription m_Description;

    /**
     * Null when built by the no-arg constructor or read from a stream; changeName then skips the
     * client report.
     */
    private SPIT_Project m_SPIT_Project;
    /**
     * Starts false; it is not part of the description and is not written by writeExternal.
     */
    private boolean m_Confirmed;

    /** Classes to manage events */
    private SinglePropertyChangeSupport m_SinglePropertyChangeSupport;

    /** Identifiers of registered Properties */
    public static final String PROP_PARAMCHANGED = "paramchanged";

    public static final String PROP_CONFIRMED = "confirmed";

    /**
     * Fired by close with the type itself as the new value.
     */
    public static final String PROP_CLOSED = "closed";

    /** Software Version */
    public static final int SOFTWAREVERSION = 1;

    /**
     * Needed by Externalizable to read a type back from an object stream; it belongs to no
     * project.
     */
    public SPIT_Type() {
        this(null);
    }

    /**
     * Members are set up first, and then the description is created; a given project's ID is
     * copied into it, otherwise the project ID stays "".
     */
    public SPIT_Type(SPIT_Project p_SPIT_Project) {
        initMembers();

        m_SPIT_Project = p_SPIT_Project;

        m_Description = new TypeDescription();

        // Update project ID
        if (m_SPIT_Project != null) {
            m_Description.setProjectID(m_SPIT_Project.getID());
        }
    }

    private void initMembers() {
        // Events are sent with this type as their source.
        m_SinglePropertyChangeSupport = new SinglePropertyChangeSupport(this);

        m_SPIT_Project = null;
    }

    public void close() {
        // Only notifies listeners; listeners stay registered and the project reference is kept.
        m_SinglePropertyChangeSupport.firePropertyChange(PROP_CLOSED, null, this);
    }

    public TypeDescription getDescription() {
        return m_Description;
    }

    /**
     * Unlike most other setters, changing the project ID fires no event.
     */
    public void setProjectID(String p_ID) {
        if (!m_Description.setProjectID(p_ID)) {
            return;
        }
    }

    public String getProjectID() {
        return m_Description.getProjectID();
    }

    /**
     * Changing the ID also fires no event.
     */
    public void setID(String p_ID) {
        if (!m_Description.setID(p_ID)) {
            return;
        }
    }

    public String getID() {
        return m_Description.getID();
    }

    public void setFixed(boolean p_Fixed) {
        if (!m_Description.setFixed(p_Fixed)) {
            return;
        }

        // The event carries only false and true, not the field's values, so listeners must read
        // the new values back from the type.
        m_SinglePropertyChangeSupport.firePropertyChange(PROP_PARAMCHANGED, false, true);
    }

    public boolean getFixed() {
        return m_Description.getFixed();
    }

    /**
     * Fires the event but, unlike changeName, sends nothing to the client.
     */
    public void setName(String p_Name) {
        if (!m_Description.setName(p_Name)) {
            return;
        }

        m_SinglePropertyChangeSupport.firePropertyChange(PROP_PARAMCHANGED, false, true);
    }

    public String getName() {
        return m_Description.getName();
    }

    /**
     * The order is: update the description, fire the event, then send the type to the project's
     * client if a project and a client exist; an unchanged name stops before any of these steps.
     */
    public void changeName(String p_Name) {
        // Change the description
        if (!m_Description.setName(p_Name)) {
            return;
        }

        // Event about the change
        m_SinglePropertyChangeSupport.firePropertyChange(PROP_PARAMCHANGED, false, true);

        if (m_SPIT_Project == null) {
            return;
        }

        SPIT_ClientInterface o_SPIT_Client;

        o_SPIT_Client = m_SPIT_Project.getSPITClient();

        if (o_SPIT_Client != null) {
            o_SPIT_Client.sendReportSPITType(this);
        }
    }

    public void setDelay(int p_Delay) {
        if (!m_Description.setDelay(p_Delay)) {
            return;
        }

        m_SinglePropertyChangeSupport.firePropertyChange(PROP_PARAMCHANGED, false, true);
    }

    public int getDelay() {
        return m_Description.getDelay();
    }

    public void setDuration(int p_Duration) {
        if (!m_Description.setDuration(p_Duration)) {
            return;
        }

        m_SinglePropertyChangeSupport.firePropertyChange(PROP_PARAMCHANGED, false, true);
    }

    public int getDuration() {
        return m_Description.getDuration();
    }

    /**
     * Each field goes through the description's setters, so null and negative rules apply; all six
     * are applied even after one has changed, and at most one event fires. For example, if only
     * the delay differs, exactly one "paramchanged" fires.
     */
    public void setTypeDescription(TypeDescription p_TypeDescription) {
        if (p_TypeDescription == null) {
            return;
        }

        boolean boolChanged;

        boolChanged = false;

        if (m_Description.setProjectID(p_TypeDescription.getProjectID())) {
            boolChanged = true;
        }

        if (m_Description.setID(p_TypeDescription.getID())) {
            boolChanged = true;
        }

        if (m_Description.setName(p_TypeDescription.getName())) {
            boolChanged = true;
        }

        if (m_Description.setFixed(p_TypeDescription.getFixed())) {
            boolChanged = true;
        }

        if (m_Description.setDelay(p_TypeDescription.getDelay())) {
            boolChanged = true;
        }

        if (m_Description.setDuration(p_TypeDescription.getDuration())) {
            boolChanged = true;
        }

        if (boolChanged) {
            m_SinglePropertyChangeSupport.firePropertyChange(PROP_PARAMCHANGED, false, true);
        }

    }

    public SPIT_Project getSPITProject() {
        return m_SPIT_Project;
    }

    public boolean getConfirmed() {
        return m_Confirmed;
    }

    /**
     * Fires "confirmed" with the old and new values only when the flag actually flips.
     */
    public void setConfirmed(boolean p_Confirmed) {
        if (m_Confirmed == p_Confirmed) {
            return;
        }

        boolean oldValue;

        oldValue = m_Confirmed;
        m_Confirmed = p_Confirmed;

        m_SinglePropertyChangeSupport.firePropertyChange(PROP_CONFIRMED, oldValue, m_Confirmed);

    }

    /**
     * Null listeners are ignored here and in removePropertyChangeListener.
     */
    public void addPropertyChangeListener(PropertyChangeListener p_PropertyChangeListener) {
        if (p_PropertyChangeListener == null) {
            return;
        }

        m_SinglePropertyChangeSupport.addPropertyChangeListener(p_PropertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener p_PropertyChangeListener) {
        if (p_PropertyChangeListener == null) {
            return;
        }

        m_SinglePropertyChangeSupport.removePropertyChangeListener(p_PropertyChangeListener);
    }

    // ---------- Externalizable (begin) --------------------
    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException {
        // The version comes first; the field order below must match the reads in readExternal.
        out.writeInt(SOFTWAREVERSION);

        out.writeUTF(m_Description.getProjectID());
        out.writeUTF(m_Description.getID());
        out.writeUTF(m_Description.getName());
        out.writeBoolean(m_Description.getFixed());
        out.writeInt(m_Description.getDelay());
        out.writeInt(m_Description.getDuration());

    }

    /**
     * The stream path uses the no-arg constructor, so the random ID and numbered name it creates
     * are overwritten here; values pass through the setters, no events fire, and the project stays
     * null.
     */
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // Software version, not evaluated
        in.readInt();

        m_Description.setProjectID(in.readUTF());
        m_Description.setID(in.readUTF());
        m_Description.setName(in.readUTF());
        m_Description.setFixed(in.readBoolean());
        m_Description.setDelay(in.readInt());
        m_Description.setDuration(in.readInt());

    }

    // ---------- Externalizable (end) ----------------------

}
