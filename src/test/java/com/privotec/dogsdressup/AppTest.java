package com.privotec.dogsdressup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.privotec.mobile.services.di.DI;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import s3.LocalS3Server;

/**
 * Each test begins from the app as the start makes it: the S3 stand-in serves a temporary copy of
 * the start's bucket on config.json's port, and DogsDressUp has started and settled.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	protected static final int S3_PORT = 8484;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected File bucket;
	protected ActivityController<DogsDressUp> controller;
	protected DogsDressUp activity;
	private HttpServer s3;
	private final PausedExecutorService backgroundTasks = new PausedExecutorService();
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void startApp() throws IOException {
		stdout = System.out;
		// Tees stdout into output, so tests can wait for and check what the app prints while it
		// still shows in the console.
		System.setOut(new PrintStream(new TeeOutputStream(stdout, output), true));
		// AsyncTasks queue on this paused executor and run only when settle runs them, on the
		// test's thread.
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
		// Resets PurchasingManager so that no earlier test's state carries over.
		PurchasingManager.reset();
		FileUtils.copyDirectory(new File("stubs/bucket"), temp.getRoot());
		bucket = new File(temp.getRoot(), "com.privotec.books.content.android.amazon.dogsdressup");
		s3 = LocalS3Server.start(S3_PORT, temp.getRoot());
		launch();
	}

	@After
	public void stopApp() {
		s3.stop(0);
		System.setOut(stdout);
	}

	/** Starts the game activity and waits until its remote configuration and billing have settled. */
	protected void launch() {
		// Output before from is ignored, so a relaunch waits for its own promotion.json request
		// rather than the first start's.
		int from = outputSize();
		controller = Robolectric.buildActivity(DogsDressUp.class).setup();
		activity = controller.get();
		awaitOutput(from, "/promotion.json");
	}

	protected <T> T service(Class<T> type) {
		return DI.getRootInjector().getInstance(type);
	}

	protected int outputSize() {
		return output.size();
	}

	protected String outputSince(int from) {
		return output.toString().substring(from);
	}

	/** Runs the main looper and the background tasks until the text is printed after from, then settles. */
	protected void awaitOutput(int from, String text) {
		// Fails after ten seconds when the awaited text is never printed.
		long end = System.currentTimeMillis() + 10000;
		while (!outputSince(from).contains(text)) {
			if (System.currentTimeMillis() > end) {
				fail("not printed: " + text);
			}
			settle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		settle();
	}

	/** Runs the main looper and the background tasks until neither has work left. */
	protected void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (backgroundTasks.runAll() > 0);
	}
}
