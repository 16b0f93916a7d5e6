/*
 * Stand-in for the NMR host application's NmrListeners (the host is not available):
 * property change listeners kept per channel.
 */
package com.solrotra.nmr.common.system;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

public class NmrListeners {

    private static final NmrListeners instance = new NmrListeners();

    private final Map<Integer, PropertyChangeSupport> channels = new HashMap<>();

    public static NmrListeners getInstance() {
        return instance;
    }

    private synchronized PropertyChangeSupport channel(int channel) {
        return channels.computeIfAbsent(channel, c -> new PropertyChangeSupport(this));
    }

    public void addPropertyChangeListener(int channel, PropertyChangeListener listener) {
        channel(channel).addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(int channel, PropertyChangeListener listener) {
        channel(channel).removePropertyChangeListener(listener);
    }

    public void firePropertyChange(int channel, String propertyName, Object oldValue, Object newValue) {
        channel(channel).firePropertyChange(propertyName, oldValue, newValue);
    }
}
