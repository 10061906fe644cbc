/*
 * Dispatches named events to observers, keeping one java.util.Observable per event name and
 * wrapping each post in a Notification that carries the name and an optional payload.
 */
package com.privotec.mobile.services;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@Singleton
public class NotificationService {

	/**
	 * One Observable per event name, created on the first addObserver for that name and never
	 * removed.
	 */
	private Map<String, Notifications> observersMap = new HashMap<String, Notifications>();
	
	public static class Notification {
		public final String name;
		public Object object = null;
		
		private Notification(String name) {
			this.name = name;
		}		
	}
	
	static class Notifications extends Observable {

		void postNotification(Notification notification) {
			// notifyObservers does nothing unless the changed flag is set, so setChanged must come
			// first.
			setChanged();
			notifyObservers(notification);
		}
		
	}

	public void addObserver(Observer observer, String eventName) {
		Log.i("GREET", "addObserver " + eventName);
		Notifications obs = observersMap.get(eventName);
		if (obs == null) {
			obs = new Notifications();
			observersMap.put(eventName, obs);
		}
		obs.addObserver(observer);
	}

	public void removeObserver(Observer observer, String eventName) {
		Notifications obs = observersMap.get(eventName);
		if (obs != null) {
			obs.deleteObserver(observer);
		}
	}
	
	public void postNotification(String eventName) {
		postNotification(eventName, null);
	}

	/**
	 * If no observer was ever added for eventName, nothing is created or sent.
	 */
	public void postNotification(String eventName, Object object) {
		Notifications obs = observersMap.get(eventName);
		if (obs != null) {
			Notification notification = new Notification(eventName);
			notification.object = object;
			obs.postNotification(notification);
		}		
	}
	
}
