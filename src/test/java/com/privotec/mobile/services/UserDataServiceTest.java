/*
 * Checks UserDataService's values, both plain and grouped under a name. save writes userData.json
 * to the private dir, and a fresh instance after launch reads the values back.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privotec.dogsdressup.AppTest;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserDataServiceTest extends AppTest {

	@Test
	public void keepsValuesAndReadsWhatSaveWroteAtTheNextStart() {
		UserDataService userData = service(UserDataService.class);
		userData.put("name", "Rex");
		userData.put("collar", "red", "outfit");
		userData.put("hat", "straw", "outfit");
		userData.put("bone", "big");
		userData.remove("bone");
		assertEquals("Rex", userData.get("name"));
		assertEquals("red", userData.get("collar", "outfit"));
		// A group name is not a value by itself, and a key looked up under the wrong group is
		// absent.
		assertNull(userData.get("outfit"));
		assertNull(userData.get("collar", "name"));
		assertNull(userData.get("bone"));
		userData.save();
		// The file is written to the private dir named privateDir.
		assertTrue(new File(RuntimeEnvironment.getApplication().getDir("privateDir", Context.MODE_PRIVATE), "userData.json").isFile());

		// launch runs onCreate again, which creates a new root injector, so the service is a new
		// instance and has only what the saved file holds, without bone, which was removed before
		// save.
		launch();
		UserDataService nextStart = service(UserDataService.class);
		assertNotSame(userData, nextStart);
		assertEquals("Rex", nextStart.get("name"));
		assertEquals("red", nextStart.get("collar", "outfit"));
		assertEquals("straw", nextStart.get("hat", "outfit"));
		assertNull(nextStart.get("bone"));
	}
}
