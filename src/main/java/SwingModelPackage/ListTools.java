package SwingModelPackage;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class ListTools {

    /**
     * Combo box model that can drop an element by value and repaint the row of a changed one.
     */
    public static class ListModel<T> extends DefaultComboBoxModel<T> {

        /**
         * @param p_Elements first elements, null for none
         */
        public ListModel(Vector<T> p_Elements) {
            super(p_Elements == null ? new Vector<T>() : p_Elements);
        }

        public void remove(T p_Element) {
            removeElement(p_Element);
        }

        public void changed(T p_Element) {
            int intIndex = getIndexOf(p_Element);
            if (intIndex < 0) return;

            fireContentsChanged(this, intIndex, intIndex);
        }
    }
}
