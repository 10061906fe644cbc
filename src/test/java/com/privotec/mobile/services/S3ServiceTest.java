/*
 * Tests S3Service against the local S3 server, with three objects added to the stub bucket. It
 * covers loads that write the file and print the result, a missing object, a disconnected network,
 * and listing of common prefixes. The last test forces a race in which a request is queued just as
 * the worker finds the queue empty, by holding the service's queue and lock monitors itself and
 * watching thread states.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.privotec.dogsdressup.AppTest;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class S3ServiceTest extends AppTest {
	private S3Service s3Service;
	private File target;

	@Before
	public void content() throws IOException {
		s3Service = service(S3Service.class);
		FileUtils.writeStringToFile(new File(bucket, "books/dog/page1.txt"), "woof", "UTF-8");
		FileUtils.writeStringToFile(new File(bucket, "books/cat/page1.txt"), "meow", "UTF-8");
		FileUtils.writeStringToFile(new File(bucket, "books/readme.txt"), "read me", "UTF-8");
		// target's parent folder content/ is not created here, so the load has to make it.
		target = new File(temp.newFolder(), "content/page1.txt");
	}

	@Test
	public void loadsAnObjectToItsPathAndTellsTheGame() throws IOException {
		int from = outputSize();
		s3Service.loadRemoteResource("books/dog/page1.txt", target.getPath());
		awaitOutput(from, "S3ServiceWrapperJni: fileLoaded books/dog/page1.txt");
		assertEquals("woof", FileUtils.readFileToString(target, "UTF-8"));
	}

	@Test
	public void tellsTheGameWhenAnObjectIsMissingOrTheNetworkIsDown() {
		int from = outputSize();
		s3Service.loadRemoteResource("books/bird/page1.txt", target.getPath());
		awaitOutput(from, "S3ServiceWrapperJni: fileDoesntExist books/bird/page1.txt");
		assertFalse(target.exists());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next load reports the object as not reachable and writes
		// nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		s3Service.loadRemoteResource("books/dog/page1.txt", target.getPath());
		awaitOutput(from, "S3ServiceWrapperJni: fileNotReachable books/dog/page1.txt");
		assertFalse(target.exists());
	}

	@Test
	public void listsTheCommonPrefixesUnderAPrefix() {
		List<String> out = new ArrayList<String>();
		s3Service.listObjectsInBucket("books/", "/", out);
		// With delimiter /, books/readme.txt is a plain object, not a prefix, so only the two
		// folder prefixes come back, in sorted order.
		assertEquals(Arrays.asList("books/cat/", "books/dog/"), out);
	}

	/**
	 * True when any thread in this JVM is BLOCKED entering the given object's monitor, matched by
	 * identity hash code.
	 */
	private static boolean aThreadIsBlockedOn(Object monitor) {
		for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, false)) {
			if (thread.getThreadState() == Thread.State.BLOCKED
					&& thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(monitor)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aRequestQueuedAsTheWorkerFindsTheQueueEmptyIsStillLoaded() throws InterruptedException {
		// The test locks m_Queue and m_Sync directly, which is possible because both are visible
		// from this package.
		Object queue = s3Service.m_Queue;
		Object lock = s3Service.m_Sync;
		int from = outputSize();
		synchronized (queue) {
			s3Service.loadRemoteResource("books/cat/page1.txt", target.getPath());
			// The woken worker stops at the queue, before taking the request.
			while (!aThreadIsBlockedOn(queue)) {
				Thread.sleep(1);
			}
			synchronized (lock) {
				// Waiting on the queue lets it go: the worker loads the request, finds the queue
				// empty and stops at the lock of its wait, where the next request's notify is missed.
				do {
					queue.wait(10);
				} while (!aThreadIsBlockedOn(lock));
				// This request is queued while the worker is blocked at the lock, so its notify
				// comes before the worker waits.
				s3Service.loadRemoteResource("books/dog/page1.txt", target.getPath());
			}
		}
		// Passes only if the worker still picks up this request instead of sleeping through the
		// missed notify.
		awaitOutput(from, "S3ServiceWrapperJni: fileLoaded books/dog/page1.txt");
	}
}
