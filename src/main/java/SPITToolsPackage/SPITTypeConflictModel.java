package SPITToolsPackage;

import DorneTra.SPIT_Project;
import DorneTra.SPIT_Type;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * One row per conflicting type, holding its controller-side and its client-side description;
 * either may be null. A type is listed once on a side.
 */
public class SPITTypeConflictModel extends AbstractTableModel {

    private static final String[] s_ColumnNames = {"Controller", "Client"};

    private ArrayList<SPIT_Type.TypeDescription> m_Controller = new ArrayList<SPIT_Type.TypeDescription>();
    private ArrayList<SPIT_Type.TypeDescription> m_Client = new ArrayList<SPIT_Type.TypeDescription>();

    /**
     * @param p_SPIT_Project the project whose conflicts these are; the rows need nothing of it
     */
    public SPITTypeConflictModel(SPIT_Project p_SPIT_Project) {
    }

    @Override
    public int getRowCount() {
        return m_Controller.size();
    }

    @Override
    public int getColumnCount() {
        return s_ColumnNames.length;
    }

    @Override
    public String getColumnName(int p_Column) {
        return s_ColumnNames[p_Column];
    }

    @Override
    public Object getValueAt(int p_Row, int p_Column) {
        SPIT_Type.TypeDescription o_TypeDescription;

        if (p_Column == 0) o_TypeDescription = m_Controller.get(p_Row);
        else o_TypeDescription = m_Client.get(p_Row);

        if (o_TypeDescription == null) return "";
        return o_TypeDescription.getName();
    }

    /**
     * A type already listed on one of the given sides fills that row instead of a new one.
     */
    public void addConflict(SPIT_Type.TypeDescription p_Controller, SPIT_Type.TypeDescription p_Client) {
        if (p_Controller == null && p_Client == null) return;

        int intRow = findRow(p_Controller, false);
        if (intRow < 0) intRow = findRow(p_Client, true);

        if (intRow < 0) {
            m_Controller.add(p_Controller);
            m_Client.add(p_Client);
            fireTableRowsInserted(m_Controller.size() - 1, m_Controller.size() - 1);
            return;
        }

        if (p_Controller != null) m_Controller.set(intRow, p_Controller);
        if (p_Client != null) m_Client.set(intRow, p_Client);
        fireTableRowsUpdated(intRow, intRow);
    }

    private int findRow(SPIT_Type.TypeDescription p_TypeDescription, boolean p_ClientSide) {
        if (p_TypeDescription == null) return -1;

        ArrayList<SPIT_Type.TypeDescription> o_Side = p_ClientSide ? m_Client : m_Controller;
        for (int intRow = 0; intRow < o_Side.size(); intRow++) {
            if (o_Side.get(intRow) != null && p_TypeDescription.getID().equals(o_Side.get(intRow).getID())) return intRow;
        }

        return -1;
    }

    /**
     * Removes the rows whose description on the given side (client when true, controller when
     * false) has the type ID.
     */
    public boolean removeConflict(String p_TypeID, boolean p_ClientSide) {
        if (p_TypeID == null) return false;

        boolean boolFound = false;
        ArrayList<SPIT_Type.TypeDescription> o_Side = p_ClientSide ? m_Client : m_Controller;
        for (int intRow = o_Side.size() - 1; intRow >= 0; intRow--) {
            if (o_Side.get(intRow) != null && p_TypeID.equals(o_Side.get(intRow).getID())) {
                m_Controller.remove(intRow);
                m_Client.remove(intRow);
                fireTableRowsDeleted(intRow, intRow);
                boolFound = true;
            }
        }

        return boolFound;
    }

    public SPIT_Type.TypeDescription getTypeDescription_Controller(int p_Row) {
        return m_Controller.get(p_Row);
    }

    public SPIT_Type.TypeDescription getTypeDescription_Client(int p_Row) {
        return m_Client.get(p_Row);
    }

    public void clear() {
        m_Controller.clear();
        m_Client.clear();
        fireTableDataChanged();
    }
}
