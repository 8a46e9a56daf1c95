package DorneTra;

import PelsaRia.ServerAutoDetect;

/**
 * A SPIT message on the wire: text in ServerAutoDetect.CHARSET, its parts joined by
 * ServerAutoDetect.SEPERATOR, the precode and the OP part first and the end code last. Whatever
 * follows the end code is ignored, so a reused receive buffer can be handed over whole.
 */
public class SPIT_Message {

    public static final String PRECODE = "#SPIT#";
    public static final String ENDCODE = "#END#";

    /** A type with its parameters, sent to add or update it on the peer */
    public static class ReportSPITType {
        public static final String OP = "ReportSPITType";

        private String m_ProjectID;
        private String m_ID;
        private String m_Name;
        private boolean m_Fixed;
        private int m_Delay;
        private int m_Duration;
        private boolean m_Confirmed;

        public ReportSPITType(SPIT_Type p_SPIT_Type) {
            m_ProjectID = p_SPIT_Type.getProjectID();
            m_ID = p_SPIT_Type.getID();
            m_Name = p_SPIT_Type.getName();
            m_Fixed = p_SPIT_Type.getFixed();
            m_Delay = p_SPIT_Type.getDelay();
            m_Duration = p_SPIT_Type.getDuration();
            m_Confirmed = p_SPIT_Type.getConfirmed();
        }

        /** Reads the parts after the OP part; a number that does not parse throws. */
        private ReportSPITType(String[] p_Parts) {
            m_ProjectID = p_Parts[2];
            m_ID = p_Parts[3];
            m_Name = p_Parts[4];
            m_Fixed = Boolean.parseBoolean(p_Parts[5]);
            m_Delay = Integer.parseInt(p_Parts[6]);
            m_Duration = Integer.parseInt(p_Parts[7]);
            m_Confirmed = Boolean.parseBoolean(p_Parts[8]);
        }

        public byte[] getBytes() {
            return toBytes(OP, m_ProjectID, m_ID, m_Name, String.valueOf(m_Fixed), String.valueOf(m_Delay),
                    String.valueOf(m_Duration), String.valueOf(m_Confirmed));
        }

        public String getProjectID() {
            return m_ProjectID;
        }

        public String getID() {
            return m_ID;
        }

        public String getName() {
            return m_Name;
        }

        public boolean getFixed() {
            return m_Fixed;
        }

        public int getDelay() {
            return m_Delay;
        }

        public int getDuration() {
            return m_Duration;
        }

        public boolean getConfirmed() {
            return m_Confirmed;
        }
    }

    /** Asks the peer to remove a type */
    public static class RemoveSPITType {
        public static final String OP = "RemoveSPITType";

        private String m_ProjectID;
        private String m_ID;

        public RemoveSPITType(SPIT_Type p_SPIT_Type) {
            m_ProjectID = p_SPIT_Type.getProjectID();
            m_ID = p_SPIT_Type.getID();
        }

        private RemoveSPITType(String[] p_Parts) {
            m_ProjectID = p_Parts[2];
            m_ID = p_Parts[3];
        }

        public byte[] getBytes() {
            return toBytes(OP, m_ProjectID, m_ID);
        }

        public String getProjectID() {
            return m_ProjectID;
        }

        public String getID() {
            return m_ID;
        }
    }

    private String m_OPPart;
    private ReportSPITType m_ReportSPITType;
    private RemoveSPITType m_RemoveSPITType;

    /**
     * Reads a received message. Bytes that are no SPIT message leave the OP part null.
     */
    public SPIT_Message(byte[] p_Bytes) {
        String stringMessage;
        String[] o_Parts;

        if (p_Bytes == null) return;

        // The message ends before its end code; what follows is ignored.
        stringMessage = new String(p_Bytes, ServerAutoDetect.CHARSET);
        int intEnd = stringMessage.indexOf(ServerAutoDetect.SEPERATOR + ENDCODE);
        if (intEnd < 0) return;

        // The limit -1 keeps empty parts, such as an empty name.
        o_Parts = stringMessage.substring(0, intEnd).split(ServerAutoDetect.SEPERATOR, -1);
        if (o_Parts.length < 2 || !PRECODE.equals(o_Parts[0])) return;

        try {
            if (ReportSPITType.OP.equals(o_Parts[1]) && o_Parts.length == 9) {
                m_ReportSPITType = new ReportSPITType(o_Parts);
            }
            else if (RemoveSPITType.OP.equals(o_Parts[1]) && o_Parts.length == 4) {
                m_RemoveSPITType = new RemoveSPITType(o_Parts);
            }
            else return;
        }
        catch (NumberFormatException e) {
            return;
        }

        m_OPPart = o_Parts[1];
    }

    private static byte[] toBytes(String... p_Parts) {
        StringBuffer o_StringBuffer = new StringBuffer(PRECODE);

        for (String stringPart : p_Parts) {
            o_StringBuffer.append(ServerAutoDetect.SEPERATOR);
            o_StringBuffer.append(stringPart);
        }
        o_StringBuffer.append(ServerAutoDetect.SEPERATOR);
        o_StringBuffer.append(ENDCODE);

        return o_StringBuffer.toString().getBytes(ServerAutoDetect.CHARSET);
    }

    /**
     * @return OP part, or null when the bytes were no SPIT message
     */
    public String getOPPart() {
        return m_OPPart;
    }

    public String getProjectID() {
        if (m_ReportSPITType != null) return m_ReportSPITType.getProjectID();
        if (m_RemoveSPITType != null) return m_RemoveSPITType.getProjectID();
        return null;
    }

    public ReportSPITType getReportSPITType() {
        return m_ReportSPITType;
    }

    public RemoveSPITType getRemoveSPITType() {
        return m_RemoveSPITType;
    }
}
