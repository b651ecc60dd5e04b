package com.torvito;

import android.util.SparseArray;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;

class InterstitialAdStatus {	
	/**
	 * This map is static and keyed by event id. Any two instances with the same id share one
	 * listener set. It holds each set weakly: the instance that added it keeps it, so it goes
	 * with the ad that owns that instance.
	 */
	private static SparseArray<WeakReference<PropertyChangeSupport>> propertyChangeSupportMap = new SparseArray<WeakReference<PropertyChangeSupport>>();
	private static int EVENT_ID_COUNTER = 1;
	private int event_id = 0;	
	private PropertyChangeSupport propertyChangeSupport;
		
	private void fireEvent(String eventName, boolean eventValue) {
		WeakReference<PropertyChangeSupport> reference = propertyChangeSupportMap.get(event_id);
		PropertyChangeSupport support = reference == null ? null : reference.get();
		if (support != null)
			support.firePropertyChange(eventName, false, true);
	}
	
	public InterstitialAdStatus() {
		event_id = EVENT_ID_COUNTER++;
	}
	
	public InterstitialAdStatus(int event_id) {
		this.event_id = event_id;
	}
	
	public int getEventId() {
		return this.event_id;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener lsn) {
		propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(lsn);
		// This replaces any earlier support for the same id, so only the last listener is kept.
		propertyChangeSupportMap.put(event_id, new WeakReference<PropertyChangeSupport>(propertyChangeSupport));
	}
	
	public void reset() {
	}
	
	public void setClicked(boolean newClick) {
		if (newClick)
			fireEvent("clicked",newClick);
	}
	
	public void setClosed(boolean newClose) {
		if (newClose)
			fireEvent("closed", newClose);
	}
	
	public void setShowed(boolean newShow) {
		if (newShow)
			fireEvent("showed", newShow);
	}
}
