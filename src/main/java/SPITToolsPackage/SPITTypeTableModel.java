/*
 * Backs a three-column Swing table of SPIT_Type objects. Name, delay and duration are read live
 * from each type, so a row shows the type's current values whenever it repaints. Adding a type
 * that is already present fires an update instead of adding a second row, which is how callers get
 * a changed type redrawn.
 */
package SPITToolsPackage;

import DorneTra.SPIT_Type;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * One row per SPIT_Type, with the columns name, delay and duration.
 */
public class SPITTypeTableModel extends AbstractTableModel {

    private static final String[] s_ColumnNames = {"Name", "Delay", "Duration"};

    private ArrayList<SPIT_Type> m_SPIT_Types = new ArrayList<SPIT_Type>();

    @Override
    public int getRowCount() {
        return m_SPIT_Types.size();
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
        SPIT_Type o_SPIT_Type = m_SPIT_Types.get(p_Row);

        if (p_Column == 0) return o_SPIT_Type.getName();
        if (p_Column == 1) return o_SPIT_Type.getDelay();
        // Any column other than 0 and 1 falls through to duration, so column 2 needs no check of
        // its own.
        return o_SPIT_Type.getDuration();
    }

    public SPIT_Type getSPIT_Type(int p_Row) {
        return m_SPIT_Types.get(p_Row);
    }

    /**
     * A type already in the table keeps its one row, which is only updated.
     */
    public void addSPIT_Type(SPIT_Type p_SPIT_Type) {
        int intRow = m_SPIT_Types.indexOf(p_SPIT_Type);
        if (intRow >= 0) {
            fireTableRowsUpdated(intRow, intRow);
            return;
        }

        m_SPIT_Types.add(p_SPIT_Type);
        fireTableRowsInserted(m_SPIT_Types.size() - 1, m_SPIT_Types.size() - 1);
    }

    public boolean removeSPIT_Type(SPIT_Type p_SPIT_Type) {
        // Rows below the removed index move up one in the view; a type not in the table returns
        // false and fires no event.
        int intRow = m_SPIT_Types.indexOf(p_SPIT_Type);
        if (intRow < 0) return false;

        m_SPIT_Types.remove(intRow);
        fireTableRowsDeleted(intRow, intRow);

        return true;
    }

    public void clear() {
        m_SPIT_Types.clear();
        fireTableDataChanged();
    }
}
