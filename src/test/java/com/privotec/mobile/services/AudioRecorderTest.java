package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import com.privotec.dogsdressup.AppTest;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

public class AudioRecorderTest extends AppTest {

	@Test
	public void recordsToA3gpFileInANewFolderIgnoringASecondStartUntilStopped() throws IOException {
		AudioRecorder audioRecorder = service(AudioRecorder.class);
		File expected = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "barks/rex.3gp");
		ShadowMediaRecorder recorder = shadowOf(audioRecorder.recorder);
		audioRecorder.start("barks/rex", 30);

		assertTrue(audioRecorder.isRecording());
		assertTrue(expected.getParentFile().isDirectory());
		assertEquals(expected.getAbsolutePath(), recorder.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(30000, recorder.getMaxDuration());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

		audioRecorder.start("howl.amr", 5);
		assertEquals(expected.getAbsolutePath(), recorder.getOutputPath());

		audioRecorder.stop();
		assertFalse(audioRecorder.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
	}
}
