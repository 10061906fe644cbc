/*
 * Holds the app's configuration as one JSON object built in layers: the bundled asset config, then
 * cached global and specific external files, then an optional promotion file, with each later
 * layer overwriting keys of the earlier ones. The getters read that object and turn missing keys
 * into null or a default. loadExteranlConfigFiles asks S3Service to download the external files,
 * and S3Service calls back fileLoaded or fileDoesNotExists. Once both the global and the specific
 * file have been answered, updateConfig rebuilds the object from the cache, starts AppsFlyer,
 * posts a message to the Cocos2dx handler and requests the promotion file. The observe flag and
 * the two got flags carry this state between those calls.
 */
package com.privotec.mobile.services;

import android.content.res.AssetManager;
import android.os.Message;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.services.di.DI;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class ConfigurationService {
	/**
	 * Static, so it is shared by all instances; initAppsflyer passes it to AppsFlyer, so
	 * setMainActivity must be called before the config is complete.
	 */
	public static Cocos2dxActivity mainActivity;
	
	@Inject private ApplicationService applicationService;

	/**
	 * Asset name opened through the AssetManager, hence no leading slash; the other three paths
	 * start with a slash because they are appended to cacheDir, and the global and promotion ones
	 * also to S3 paths when matching callbacks.
	 */
	protected String localConfigFilePath = "config.json";
	protected String globalExternalConfigFilePath = "/globalExternalConfig.json";
	protected String specificExternalConfigFilePath = "/specificExternalConfig.json";
	protected String promotionFilePath = "/promotion.json";
	/**
	 * The merged configuration; it stays null until the local asset parses, and every getter reads
	 * it without a null check.
	 */
	protected JSONObject jObj;
	/**
	 * Set when the global or specific external file has been answered, found or missing;
	 * updateConfig only rebuilds once both are true.
	 */
	boolean gotGlobalExternalConfig = false;
	boolean gotSpecificExternalConfig = false;
	protected String cacheDir = null;
	/**
	 * While true, fileLoaded and fileDoesNotExists react to downloads; it is cleared once the
	 * promotion file is handled and set again by loadExteranlConfigFiles.
	 */
	boolean observe = true;
	boolean mAppsFlyerStarted = false;
	
	public void setMainActivity(Cocos2dxActivity mainActivityIn) {
		mainActivity = mainActivityIn;
	}
	
	/**
	 * Returns the value for key as a string, or null when the key is absent.
	 */
	public String get(String key) {
		String value = null;
		try {
			value = jObj.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}
	
	public String getApplicationLink(){
		String finalAppLink = null;
		String store = get("store");//must set as:"amazon" or "google" etc in config file

        RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
        String appLink = repositoryService.getBundleID();
		
		// Only the "google" and "amazon" stores produce a link; with store "google" and bundle ID
		// "com.example.app" the result is the Play Store details URL ending in id=com.example.app.
		// Any other store, or a missing store or bundle ID, gives null.
		if(store != null && appLink != null){
			if (store.equals("google")) {
				finalAppLink = "https://play.google.com/store/apps/details?id="+appLink;
			}else if (store.equals("amazon")) {
				finalAppLink = "http://www.amazon.com/gp/mas/dl/android?p="+appLink;
			}
		}
		
		return finalAppLink;
		
	}

	public String getRootArtifactFQN() {
		String value = null;
		try {
			value = jObj.getString("rootArtifactFQN");
		} catch (JSONException e) {
		}
		return value; 
	}
	
	/**
	 * Falls back to "com.privotec.config" when the config has no s3ConfigPath key.
	 */
	public String getS3ConfigPath() {
		String value = "com.privotec.config";
		try {
			value = jObj.getString("s3ConfigPath");
		} catch (JSONException e) {
		}
		return value;
	}
	
	public String getS3BucketName() {
		String s3BucketName = null;
		try {
			s3BucketName = jObj.getString("s3BucketName");
		} catch (JSONException e) {
		}
		
		String prefixStr = "com.privotec.books.content.";
		// Inserts the platform and store after the fixed prefix; for example
		// "com.privotec.books.content.kids" with store "amazon" becomes
		// "com.privotec.books.content.android.amazon.kids". Names that do not contain the prefix
		// are returned unchanged.
		if(s3BucketName != null && s3BucketName.contains(prefixStr) )
		{
			String storeName = get("store");
			if (storeName == null) {
				if (Cocos2dxActivity.LOG_ENABLE) System.out.println("ERROR - Configuration services: cannot find store");
				// Without a store key the bucket name is built as if the store were "google".
				storeName = "google";
			}
			
			int breakIndex = prefixStr.length();
			
			String prefix = s3BucketName.substring(0, breakIndex);
			String suffix = s3BucketName.substring(breakIndex);
						
			s3BucketName = prefix + "android." + storeName +  "." + suffix;
		}
			
		return s3BucketName;
		
	}
	
	public String getS3Endpoint() {
		String value = null;
		try {
			value = jObj.getString("s3Endpoint");
		} catch (JSONException e) {
		}
		return value;
	}
	
	public String getCdnEndpoint() {
		String value = null;
		try {
			value = jObj.getString("cdnEndpoint");
		} catch (JSONException e) {
		}
		return value;
	}
	
	public String getAwsAccessKey() {
		String value = null;
		try {
			value = jObj.getString("awsAccessKey");
		} catch (JSONException e) {
		}
		return value;
	}
	
	/**
	 * Returns a copy of s with the character at pos replaced by c; pos must be inside the string
	 * or setCharAt throws StringIndexOutOfBoundsException.
	 */
	public static String replaceCharAt(String s, int pos, char c) {
	   StringBuffer buf = new StringBuffer( s );
	   buf.setCharAt( pos, c );
	   return buf.toString( );
	}
	
	/**
	 * Returns the awsSecretKey value; only when the encrypted key is exactly "1" is the stored key
	 * altered before returning, and a missing key gives null either way.
	 */
	public String getAwsSecretKey() {
		String secretKeyStr = null;
		boolean isEncrypted = false;
		
		try {
			String value = jObj.getString("encrypted");
			if(value.equals("1")) {
				isEncrypted = true;
			}
		} catch (JSONException e) {
		}
		
		if(isEncrypted) {
		
			try {
				secretKeyStr = jObj.getString("awsSecretKey");
			} catch (JSONException e) {
			}
			
			
			// Letters at these positions flip between upper and lower case, while digits and
			// symbols stay as they are because toUpperCase and toLowerCase leave them unchanged;
			// the key must be at least nine characters long, or charAt throws.
			if(secretKeyStr != null) {
				// The stored key has the case of characters 1, 3, 5 and 8 swapped
				if(Character.isUpperCase(secretKeyStr.charAt(1)))
					secretKeyStr = replaceCharAt(secretKeyStr, 1, Character.toLowerCase(secretKeyStr.charAt(1)));
				else
					secretKeyStr = replaceCharAt(secretKeyStr, 1, Character.toUpperCase(secretKeyStr.charAt(1)));
				
				if(Character.isUpperCase(secretKeyStr.charAt(3)))
					secretKeyStr = replaceCharAt(secretKeyStr, 3, Character.toLowerCase(secretKeyStr.charAt(3)));
				else
					secretKeyStr = replaceCharAt(secretKeyStr, 3, Character.toUpperCase(secretKeyStr.charAt(3)));
				
				if(Character.isUpperCase(secretKeyStr.charAt(5)))
					secretKeyStr = replaceCharAt(secretKeyStr, 5, Character.toLowerCase(secretKeyStr.charAt(5)));
				else
					secretKeyStr = replaceCharAt(secretKeyStr, 5, Character.toUpperCase(secretKeyStr.charAt(5)));
				if(Character.isUpperCase(secretKeyStr.charAt(8)))
					secretKeyStr = replaceCharAt(secretKeyStr, 8, Character.toLowerCase(secretKeyStr.charAt(8)));
				else
					secretKeyStr = replaceCharAt(secretKeyStr, 8, Character.toUpperCase(secretKeyStr.charAt(8)));
			}

		} else {
			try {
				secretKeyStr = jObj.getString("awsSecretKey");
			} catch (JSONException e) {
			}
		}
		
		return secretKeyStr;
	}
	
	/**
	 * True only for the exact string "yes"; any other value gives false, and a missing key also
	 * prints a stack trace.
	 */
	public boolean isLazyLoading() 
	{
		boolean res = false;
		try {
			String resStr = jObj.getString("lazyLoading");
			if(resStr.equals("yes"))
			{
				res = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Always false; no configuration key is consulted.
	 */
	public boolean isOffline() 
	{
		return false;
	}
	
	
	public String getOrientation() {
		String value = null;
		try {
			value = jObj.getString("orientation");
		} catch (JSONException e) {
		}
		return value;
	}
	
	public String getPromotionConfigPath() {
		String value = null;
		try {
			value = jObj.getString("promotionConfigPath");
		} catch (JSONException e) {
		}
		return value;
	}
	
	
	public String getSpecificConfigPath() {
		String value = null;
		try {
			value = jObj.getString("specificConfigPath");
		} catch (JSONException e) {
		}
		return value;
	}
	
	
	/**
	 * Guice calls this after field injection, so applicationService is available; cacheDir must be
	 * set before addRemoteConfigFiles builds its paths, and the local file must load first so jObj
	 * exists for the remote keys to be merged into.
	 */
	@Inject
	public void internalInit() {
		cacheDir = applicationService.getCacheDirPath();

		addLocalConfigFile();
		addRemoteConfigFiles(true);
	}
	
	/**
	 * Parses the bundled config.json and replaces jObj with it; if opening or parsing fails the
	 * error is printed and jObj keeps its previous value, which in updateConfig is an empty
	 * object.
	 */
	public void addLocalConfigFile() {
		try {
			AssetManager assetManager = this.applicationService.getContext().getAssets();
			InputStream is = assetManager.open(localConfigFilePath);
			if (is == null) {
				ClassLoader cl = getClass().getClassLoader();
				URL url = cl.getResource(localConfigFilePath);
				if (url != null) {
					is = url.openStream();
				}
			}
			if (is != null) {
				String textContent = IOUtils.toString(is);
				is.close();
				jObj = new JSONObject(textContent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (jObj == null && Cocos2dxActivity.LOG_ENABLE) System.out.println("********* Bad local config! *********");
	}

	/**
	 * Order matters: global, then specific, then promotion, so a key present in several files ends
	 * with the value of the last one loaded.
	 */
	public void addRemoteConfigFiles(boolean addPromotion) {
		loadAndAddToMap(cacheDir + globalExternalConfigFilePath);	
		loadAndAddToMap(cacheDir + specificExternalConfigFilePath);
		if (addPromotion) { 
			loadAndAddToMap(cacheDir + promotionFilePath);
		}

	}
	
	/**
	 * A file that is not in the cache is skipped silently; otherwise each top-level key is copied
	 * into jObj, replacing any existing value. A failure part way through is printed and leaves
	 * already-copied keys in place.
	 */
	public void loadAndAddToMap(String file) {
		File newFile = new File(file); 
		if (newFile.exists()) {
			try {
				String jsonString = FileUtils.readFileToString(newFile);
				JSONObject jTmpObj = new JSONObject(jsonString);
				for (String key : JSONObject.getNames(jTmpObj)) {
					jObj.put(key, jTmpObj.get(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (Cocos2dxActivity.LOG_ENABLE) System.out.println("********* Bad remote config! *********");
			}
		}		
	}
	
	
	/**
	 * Matches the S3 key of a finished download against three expected keys. With the default
	 * config path and specificConfigPath "books/set1", the specific file is
	 * "com.privotec.config/books/set1.json"; the global file is the config path plus
	 * "/globalExternalConfig.json", and the promotion file is promotionConfigPath plus
	 * "/promotion.json".
	 */
	public void fileLoaded(String file) {
		if (observe) {
		    String s3ConfigPath = getS3ConfigPath();
		    if (file.equals(s3ConfigPath + globalExternalConfigFilePath)) {
		    	gotGlobalExternalConfig = true;
		    	updateConfig();
		    } else {
				// The specific path is read from the current merged config, so it reflects
				// whatever layers were loaded when the download finished.
				String s3SpecificPath = getSpecificConfigPath();
				if ((s3SpecificPath != null) && (file.equals(s3ConfigPath  + "/" + s3SpecificPath + ".json"))) {
					gotSpecificExternalConfig = true;
					updateConfig();
				} else {
					String s3PromotionPath = getPromotionConfigPath();
					if ((s3PromotionPath != null) && (file.equals(s3PromotionPath + promotionFilePath))) {
						// Cleared before merging, so later callbacks are ignored; the promotion
						// file is merged on top of the current config rather than through a full
						// rebuild.
						observe = false;
						loadAndAddToMap(cacheDir + promotionFilePath);
					}

				}
			}
		}
	}
	
	/**
	 * Same matching as fileLoaded, but the cached copy of the missing file is deleted so the next
	 * rebuild does not merge an old version, and the file still counts as answered.
	 */
	public void fileDoesNotExists(String file) {
		if (observe) {
		    String s3ConfigPath = getS3ConfigPath();
		    if (file.equals(s3ConfigPath + globalExternalConfigFilePath)) {
		    	gotGlobalExternalConfig = true;
				RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
		    	repositoryService.deleteFile(cacheDir + globalExternalConfigFilePath);
		    	updateConfig();
		    } else {
				String s3SpecificPath = getSpecificConfigPath();
				if ((s3SpecificPath != null) && (file.equals(s3ConfigPath + "/" + s3SpecificPath + ".json"))) {
					gotSpecificExternalConfig = true;
					RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);

					repositoryService.deleteFile(cacheDir + specificExternalConfigFilePath);
					updateConfig();
				} else {
					String s3PromotionPath = getPromotionConfigPath();
					if ((s3PromotionPath != null) && (file.equals(s3PromotionPath + promotionFilePath))) {
						RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);

						repositoryService.deleteFile(cacheDir + promotionFilePath);
						observe = false;
					}
				}
			}
		}
	}
	
	/**
	 * Acts only after both external files have been answered; it is reached from download
	 * callbacks, so it runs on S3Service's worker thread, and the handler message passes control
	 * to the handler's own thread.
	 */
	public void updateConfig() {
		if (gotGlobalExternalConfig && gotSpecificExternalConfig) {
			// Rebuilds from an empty object instead of merging into the current one, so keys
			// dropped from a deleted or changed file do not survive; the promotion file is left
			// out here because a fresh copy is requested below.
			jObj = new JSONObject();
			
			addLocalConfigFile();
			addRemoteConfigFiles(false);
			
			initAppsflyer();
			
			Message msg = new Message();
			msg.what = 13;
			Cocos2dxActivity.mHandler.sendMessage(msg);
			
			S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
						
			String s3PromotionPath = getPromotionConfigPath();
			if (s3PromotionPath != null) {
				s3Service.loadRemoteResource(getPromotionConfigPath() + promotionFilePath , cacheDir + promotionFilePath);
			} else {
				// Without a promotion path a request is still queued under a fixed literal path,
				// and observe is cleared at once, so whatever result it gets is not matched by
				// fileLoaded or fileDoesNotExists.
				s3Service.loadRemoteResource("fakepassthatdoesnotexsist" + promotionFilePath , cacheDir + promotionFilePath);
				observe = false;
			}
		}
	}
	
	
	/**
	 * Starts a new download round: clears both flags, re-enables observing and queues the global
	 * file. The specific file is only queued when specificConfigPath exists; when it is absent
	 * getString throws, which marks the specific file as answered so the global file alone
	 * completes the round.
	 */
	public void loadExteranlConfigFiles() {
	    gotGlobalExternalConfig = false;
	    gotSpecificExternalConfig = false;
	    
	    observe = true;
	    String s3ConfigPath = getS3ConfigPath();
		String resourceExternal = s3ConfigPath + "/globalExternalConfig.json";
		String targetPathExternal = cacheDir + globalExternalConfigFilePath;
		S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
		s3Service.loadRemoteResource(resourceExternal, targetPathExternal);
		
		try {
			String specificConfigPath = jObj.getString("specificConfigPath");
			if (specificConfigPath != null) {
				String resourceSpecific = s3ConfigPath + "/" + specificConfigPath + ".json"; 					
				String targetPathSpecific = cacheDir + specificExternalConfigFilePath;
				s3Service.loadRemoteResource(resourceSpecific, targetPathSpecific);
			}
		} catch (JSONException e) {
			gotSpecificExternalConfig = true;	
		}
		
	}
	
	/**
	 * Starts AppsFlyer tracking once per instance, and only when appsFlyerKey is configured;
	 * without it the call does nothing and later rebuilds try again.
	 */
	public void initAppsflyer()
	{
		if(!mAppsFlyerStarted)
		{
			String conversionKey = this.get("appsFlyerKey");
			if(conversionKey != null)
			{
				AppsFlyerLib.sendTracking(mainActivity, conversionKey);
				mAppsFlyerStarted = true;
			}
		}
		
	}
	
}
