/*
 * Keeps a list of SPIT_Project objects as a one-column Swing table model. Each cell holds the
 * project itself, and SPITProjectRenderer turns that cell into the project's name at a chosen font
 * size. Rows are added at the end and removed by lookup. Each change fires the matching row event,
 * so any attached JTable refreshes only the rows it touched.
 */
package SPITToolsPackage;

import DorneTra.SPIT_Project;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * One row per SPIT_Project, in one column holding the project itself.
 */
public class SPITProjectTableModel extends AbstractTableModel {

    /**
     * Shows a project's name in a font of the given size.
     */
    public static class SPITProjectRenderer extends DefaultTableCellRenderer {
        private int m_FontSize;

        public SPITProjectRenderer(int p_FontSize) {
            m_FontSize = p_FontSize;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            if (value instanceof SPIT_Project) value = ((SPIT_Project) value).getName();

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // This is set after the super call, which applies the table's own font, so the chosen
            // size is the one that shows; deriveFont takes a float, hence the cast.
            setFont(table.getFont().deriveFont((float) m_FontSize));

            return this;
        }
    }

    private ArrayList<SPIT_Project> m_SPIT_Projects = new ArrayList<SPIT_Project>();

    @Override
    public int getRowCount() {
        return m_SPIT_Projects.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public String getColumnName(int p_Column) {
        return "Project";
    }

    @Override
    public Object getValueAt(int p_Row, int p_Column) {
        return m_SPIT_Projects.get(p_Row);
    }

    public SPIT_Project getSPIT_Project(int p_Row) {
        return m_SPIT_Projects.get(p_Row);
    }

    public boolean contains(SPIT_Project p_SPIT_Project) {
        return m_SPIT_Projects.contains(p_SPIT_Project);
    }

    public void addSPIT_Project(SPIT_Project p_SPIT_Project) {
        m_SPIT_Projects.add(p_SPIT_Project);
        // A new row is always the last one, so with three projects the event covers row 2 alone.
        fireTableRowsInserted(m_SPIT_Projects.size() - 1, m_SPIT_Projects.size() - 1);
    }

    public boolean removeSPIT_Project(SPIT_Project p_SPIT_Project) {
        // indexOf goes by equals and takes the first match; a project not in the list returns
        // false and fires no event.
        int intRow = m_SPIT_Projects.indexOf(p_SPIT_Project);
        if (intRow < 0) return false;

        m_SPIT_Projects.remove(intRow);
        fireTableRowsDeleted(intRow, intRow);

        return true;
    }
}
