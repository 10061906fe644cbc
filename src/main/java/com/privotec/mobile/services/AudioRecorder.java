package com.privotec.mobile.services;

import android.media.MediaRecorder;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

@Singleton
public class AudioRecorder {
	@Inject
	ApplicationService applicationService;
	final MediaRecorder recorder = new MediaRecorder();
	private boolean started = false;
	
	/**
	 * A name without a dot gets ".3gp", matching the THREE_GPP output format set in start.
	 */
	private String sanitizePath(String path) {
		String name = path;
		
		if (!name.contains(".")) {
			name += ".3gp";
		}
		
		File f = new File(applicationService.getExternalFilesDir(), name);
		
		return f.getAbsolutePath();
	}

	/**
	 * Starts the recording. See MediaRecorder.start(). If a file with the same
	 * filename already exists, it will be overwritten.
	 * 
	 * @param path
	 *            The file path, relative to the external files directory
	 * @param duration
	 *            The maximum duration in seconds
	 * @throws IOException
	 */
	public synchronized void start(final String path, int duration) throws IOException {
		// A start while already recording is ignored, so the first recording keeps running.
		if (!started) {
			String filePath = sanitizePath(path);
			File f = new File(filePath);
			File parent = f.getParentFile();
			
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					throw new IOException("Path to file could not be created.");
				}
			}
			// MediaRecorder requires the source, then the format, then the encoder to be set in
			// this order before prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(filePath);
			// Duration is given in seconds and MediaRecorder takes milliseconds, e.g. 30 becomes
			// 30000.
			recorder.setMaxDuration(duration * 1000);
			try {
				recorder.prepare();
				recorder.start();
			} catch (IOException | RuntimeException e) {
				// A failed prepare or start leaves the recorder configured; reset lets the next start
				// configure it again.
				recorder.reset();
				throw e;
			}
			started = true;
		}
	}

	/**
	 * Stops a recording that has been previously started.
	 */
	public synchronized void stop() {
		if (started) {
			try {
				recorder.stop();
			} finally {
				// Reset returns the recorder to its initial state so that start can configure it
				// again, also when stop throws because no audio was recorded yet.
				recorder.reset();
				started = false;
			}
		}
	}
	public synchronized boolean isRecording() {
		return started;
	}
}
