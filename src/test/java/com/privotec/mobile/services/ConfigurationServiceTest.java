/*
 * Tests ConfigurationService as AppTest leaves it after start, with the stub bucket served
 * locally. Tests alter the parsed config through jObj to try other stores and an encrypted key.
 * They also change the bucket and rerun loadExteranlConfigFiles to see how a missing remote file
 * or a missing specific path is handled. Each reload is awaited, as in launch, until
 * /promotion.json is printed.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privotec.dogsdressup.AppTest;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationServiceTest extends AppTest {
	private ConfigurationService configuration;

	@Before
	public void configuration() {
		configuration = service(ConfigurationService.class);
	}

	@Test
	public void givesTheSettingsAsTheStoreNeedsThem() {
		assertEquals("com.privotec.books.content.android.amazon.dogsdressup", configuration.getS3BucketName());
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.privotec.dogsdressup", configuration.getApplicationLink());
		// The endpoint is the local S3 server that AppTest starts on S3_PORT.
		assertEquals("http://127.0.0.1:" + S3_PORT, configuration.getS3Endpoint());
		assertEquals("local-access-key", configuration.getAwsAccessKey());
		assertEquals("local-secret-key", configuration.getAwsSecretKey());
		assertEquals("com.privotec.config", configuration.getS3ConfigPath());
		assertTrue(configuration.isLazyLoading());
	}

	@Test
	public void theStoreNamesTheBucketAndTheLink() throws Exception {
		configuration.jObj.remove("store");
		// Without a store key, the bucket name takes the google form and no store link is given.
		assertEquals("com.privotec.books.content.android.google.dogsdressup", configuration.getS3BucketName());
		assertNull(configuration.getApplicationLink());
		configuration.jObj.put("store", "google");
		assertEquals("https://play.google.com/store/apps/details?id=com.privotec.dogsdressup", configuration.getApplicationLink());
	}

	@Test
	public void anEncryptedSecretKeyIsReadWithTheCaseOfFourCharactersSwapped() throws Exception {
		configuration.jObj.put("encrypted", "1");
		configuration.jObj.put("awsSecretKey", "aBcDeFgHiJ");
		// With encrypted set to 1, aBcDeFgHiJ reads as abcdefgHIJ: the characters at indices 1, 3,
		// 5 and 8 change case and the rest are kept.
		assertEquals("abcdefgHIJ", configuration.getAwsSecretKey());
	}

	@Test
	public void aRemoteFileThatTheBucketLacksLetsTheUpdateFinishAndDropsItsCache() {
		// The load at start left a cached copy of the global file in cacheDir.
		File cachedGlobal = new File(configuration.cacheDir, "globalExternalConfig.json");
		assertTrue(cachedGlobal.exists());
		// Deleting the object from the served bucket makes the reload find it missing.
		new File(bucket, "com.privotec.config/globalExternalConfig.json").delete();
		int from = outputSize();
		configuration.loadExteranlConfigFiles();
		awaitOutput(from, "/promotion.json");

		assertTrue(outputSince(from).contains("fileDoesntExist com.privotec.config/globalExternalConfig.json"));
		assertTrue(outputSince(from).contains("Cocos2dxActivity: message 13"));
		assertFalse(cachedGlobal.exists());
		// Orientation is landscape instead of the global file's portrait, while the specific file
		// and the promotion still apply.
		assertEquals("landscape", configuration.getOrientation());
		assertEquals("com.privotec:dogsdressup:1.1", configuration.getRootArtifactFQN());
		assertEquals("spring-sale", configuration.get("promotion"));
		// Counted over all output since setup: tracking with the key starts once, so the reload
		// does not start it again.
		assertEquals(1, StringUtils.countMatches(outputSince(0), "AppsFlyerLib: tracking started with local-appsflyer-key"));
	}

	@Test
	public void withoutASpecificConfigPathTheUpdateFinishesOnTheGlobalFile() throws Exception {
		configuration.jObj.remove("specificConfigPath");
		// A conflicting dogsdressup.json is put in the bucket. Because its name is never printed
		// and the root artifact keeps its earlier value, the reload is shown not to fetch it.
		FileUtils.writeStringToFile(new File(bucket, "com.privotec.config/dogsdressup.json"), "{ \"rootArtifactFQN\": \"x:y:2\" }", "UTF-8");
		int from = outputSize();
		configuration.loadExteranlConfigFiles();
		awaitOutput(from, "/promotion.json");

		assertTrue(outputSince(from).contains("Cocos2dxActivity: message 13"));
		assertFalse(outputSince(from).contains("dogsdressup.json"));
		assertEquals("com.privotec:dogsdressup:1.1", configuration.getRootArtifactFQN());
	}
}
