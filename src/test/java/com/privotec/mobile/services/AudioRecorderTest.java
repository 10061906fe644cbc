/*
 * Tests AudioRecorder against Robolectric's MediaRecorder shadow. A recording goes to a .3gp file
 * under the external files folder, with the parent folder created, the microphone as source, and a
 * limit given in seconds. A second start while recording is ignored. A custom shadow that throws
 * from start and stop while busy checks that either failure leaves the recorder not recording and
 * back in its initial state.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import com.privotec.dogsdressup.AppTest;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

public class AudioRecorderTest extends AppTest {

	@Test
	public void recordsToA3gpFileInANewFolderIgnoringASecondStartUntilStopped() throws IOException {
		AudioRecorder audioRecorder = service(AudioRecorder.class);
		// The name barks/rex gets the .3gp extension and resolves under getExternalFilesDir, so
		// barks/ has to exist before recording starts.
		File expected = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "barks/rex.3gp");
		ShadowMediaRecorder recorder = shadowOf(audioRecorder.recorder);
		audioRecorder.start("barks/rex", 30);

		assertTrue(audioRecorder.isRecording());
		assertTrue(expected.getParentFile().isDirectory());
		assertEquals(expected.getAbsolutePath(), recorder.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		// The limit of 30 seconds reaches the recorder as 30000 milliseconds.
		assertEquals(30000, recorder.getMaxDuration());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

		// Still recording, so this start changes nothing and the output path stays rex.3gp.
		audioRecorder.start("howl.amr", 5);
		assertEquals(expected.getAbsolutePath(), recorder.getOutputPath());

		audioRecorder.stop();
		assertFalse(audioRecorder.isRecording());
		// After stop the shadow is back in STATE_INITIAL, ready to be set up again.
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
	}

	/** A recorder that fails, as a busy or refused microphone does, while busy is set. */
	@Implements(MediaRecorder.class)
	public static class ShadowBusyMediaRecorder extends ShadowMediaRecorder {
		/**
		 * When set by the test, the next start or stop throws.
		 */
		boolean busy;

		@Implementation
		protected void start() {
			if (busy) throw new IllegalStateException("start failed");
			super.start();
		}

		@Implementation
		protected void stop() {
			if (busy) throw new RuntimeException("stop failed");
			super.stop();
		}
	}

	@Test
	@Config(shadows = ShadowBusyMediaRecorder.class)
	public void aFailedStartOrStopLeavesTheRecorderReadyForTheNextStart() throws IOException {
		AudioRecorder audioRecorder = service(AudioRecorder.class);
		ShadowBusyMediaRecorder recorder = (ShadowBusyMediaRecorder) shadowOf(audioRecorder.recorder);
		// The first start fails, and afterwards the recorder must be neither recording nor left
		// half set up.
		recorder.busy = true;
		try {
			audioRecorder.start("bark", 5);
			fail("the start did not fail");
		} catch (IllegalStateException e) {
			assertFalse(audioRecorder.isRecording());
			assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
		}

		// With the failure off a start succeeds; the failure is then turned on again only for the
		// stop.
		recorder.busy = false;
		audioRecorder.start("bark", 5);
		recorder.busy = true;
		try {
			audioRecorder.stop();
			fail("the stop did not fail");
		} catch (RuntimeException e) {
			assertFalse(audioRecorder.isRecording());
			assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
		}
	}
}
