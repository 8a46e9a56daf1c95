package SPITToolsPackage;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

/**
 * PropertyChangeSupport that registers a listener once only, so it hears each event once.
 */
public class SinglePropertyChangeSupport extends PropertyChangeSupport {

    public SinglePropertyChangeSupport(Object p_Source) {
        super(p_Source);
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener p_PropertyChangeListener) {
        if (Arrays.asList(getPropertyChangeListeners()).contains(p_PropertyChangeListener)) return;

        super.addPropertyChangeListener(p_PropertyChangeListener);
    }
}
