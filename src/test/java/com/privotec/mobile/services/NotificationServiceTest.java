/*
 * Checks that NotificationService delivers a posted notification only to observers of its name,
 * and stops delivering once the observer is removed.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;

import com.privotec.dogsdressup.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

public class NotificationServiceTest extends AppTest {

	@Test
	public void anObserverGetsItsEventsObjectsUntilItIsRemoved() {
		NotificationService notifications = service(NotificationService.class);
		final List<Object> received = new ArrayList<Object>();
		Observer observer = new Observer() {
			public void update(Observable observable, Object notification) {
				received.add(((NotificationService.Notification) notification).object);
			}
		};
		notifications.addObserver(observer, "outfitChanged");
		notifications.postNotification("outfitChanged", "hat");
		// A post without an object still notifies, with a null object, which becomes the second
		// expected entry.
		notifications.postNotification("outfitChanged");
		// photoTaken has no observer here, so flash is never received.
		notifications.postNotification("photoTaken", "flash");
		notifications.removeObserver(observer, "outfitChanged");
		notifications.postNotification("outfitChanged", "collar");

		assertEquals(Arrays.asList("hat", null), received);
	}
}
