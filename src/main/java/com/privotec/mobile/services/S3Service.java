/*
 * Downloads S3 objects into local files on one background thread. internalInit builds the S3
 * client from the credentials and endpoint in ConfigurationService and starts the worker.
 * loadRemoteResource queues a resource key and target path and wakes the worker, which takes
 * requests in order, fetches each one, writes it to disk and reports the outcome to
 * ConfigurationService and to the native wrapper as fileLoaded, fileDoesntExist or
 * fileNotReachable. m_Queue and m_Sync are shared between callers and the worker.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.core.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class S3Service {
	/**
	 * Returned by request in place of object data when S3 answers AccessDenied; runRequest
	 * compares against it with Arrays.equals to tell a missing file from a download.
	 */
	static byte[] fileDoesNotExists = {'4','0','4'};
	
	@Inject private ApplicationService applicationService;
	@Inject ConfigurationService configurationService;
	AmazonS3Client s3Service;
	SyncronizeObj m_Sync = new SyncronizeObj();
	Queue<requestData> m_Queue = new LinkedList<requestData>();
	
	private class requestData{	    
		String m_Resource;
		String m_Path;

		public requestData(String resource, String path) {
			this.m_Resource = resource;
			this.m_Path = path;
		}
	}
	
	/**
	 * Depends on ConfigurationService having loaded its config, because the key, secret and
	 * endpoint are read from it; the worker thread is started here, once per instance.
	 */
	@Inject
	public void internalInit() {
		String key = configurationService.getAwsAccessKey();
		String secret = configurationService.getAwsSecretKey();
	   	AWSCredentials credentials = new BasicAWSCredentials(key, secret);
    	s3Service = new AmazonS3Client(credentials);
    	String endPoint = configurationService.getS3Endpoint();
    	s3Service.setEndpoint(endPoint);
    	
    	
    	executeThread();

   }

	/**
	 * Adds the common prefixes under departmentName to out; for prefix "books/" and delimiter "/",
	 * keys "books/a/1" and "books/b/2" yield "books/a/" and "books/b/". Errors are printed and
	 * leave out unchanged.
	 */
	public void listObjectsInBucket(String departmentName, String delimiter, List<String> out) {

		try {
			ListObjectsRequest req = new ListObjectsRequest();
			req.setBucketName(configurationService.getS3BucketName());
			req.setDelimiter(delimiter);
			req.setPrefix(departmentName);
			ObjectListing response = s3Service.listObjects(req);
			out.addAll(response.getCommonPrefixes());

		} catch (AmazonServiceException ex) {
			ex.printStackTrace();
		} catch (AmazonClientException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
   
	private class SyncronizeObj {
		public void doWait() {
			synchronized(this) {
				try {
					// Checked again under the lock, so a request queued just before the wait is not missed.
					if (m_Queue.isEmpty()) this.wait();
				} catch(InterruptedException e) {
				}
			}
		}
	 
		public void doNotify() {
			synchronized(this) {
				this.notify();
			}
		}
	}
	
	/**
	 * The loop never ends, and with a single worker, requests run one at a time in queue order. An
	 * empty queue parks the thread in doWait, and continue re-checks the queue after every
	 * wake-up.
	 */
	void executeThread(){
		Thread thread = new Thread(new Runnable(){
			  @Override
			  public void run() {
				  while(true) {
					  requestData data = null;
					  if(m_Queue.isEmpty()) {
						  m_Sync.doWait();
						  continue;
					  }
					  
					  synchronized (m_Queue) {
						  data = m_Queue.poll();
					  }
					  
					  if(data!=null) {
						  // With no active network the request is dropped and reported as
						  // fileNotReachable without contacting S3; ConfigurationService is not
						  // told.
						  if(hasNetwork()){
				           		runRequest(data.m_Resource, data.m_Path);
						  } else {
							  S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
							  s3wrapperJni.notifyWrapper("fileNotReachable", data.m_Resource);
						  }
							  
					  }
				}
			  }
			});

			thread.start();
	}
	
	/**
	 * Fetches the whole object for key from the configured bucket into memory; it returns the
	 * bytes, the fileDoesNotExists marker for AccessDenied, or null for any other failure.
	 */
	byte[] request(String key) {
		byte[] binaryResponse = null;
	
		 String bucketName = configurationService.getS3BucketName();
         GetObjectRequest req = new GetObjectRequest(bucketName, key);
        
       try {
           S3Object object = s3Service.getObject(req);                 
           if(object != null){
        	   ByteArrayOutputStream output = new ByteArrayOutputStream();
               IOUtils.copy(object.getObjectContent(), output);
               binaryResponse = output.toByteArray();
           }
    	} catch (AmazonServiceException ex) {
    		if(ex != null){
    			String errStr = ex.getErrorCode();
    			if (errStr != null) {
    				if (Cocos2dxActivity.LOG_ENABLE) System.out.println("S3Service::request (AmazonServiceException) - " + errStr);
    			}
    			
    			// A missing object is reported as AccessDenied
    			if ((errStr != null) && (errStr.equals("AccessDenied"))) {
    				binaryResponse = fileDoesNotExists;
    			}
    			
    		}
    	} catch (AmazonClientException ex) {
    		if(ex != null){
    			String errStr = ex.getMessage();
    			if (errStr != null) {
    				if (Cocos2dxActivity.LOG_ENABLE) System.out.println("S3Service::request (AmazonClientException) - " + errStr);
    			}
    		}
    	} catch (Exception ex) {
    		String errStr = ex.getMessage();
			if (errStr != null) {
				if (Cocos2dxActivity.LOG_ENABLE) System.out.println("S3Service::request (Exception) - " + errStr);
			}
		}
               
       return binaryResponse;
	}
	
	/**
	 * Can be called from any thread; the add is guarded by the queue's lock, and doNotify wakes
	 * the worker if it is waiting.
	 */
	public void loadRemoteResource(String resource, String path) {
		synchronized(m_Queue) {
			m_Queue.add(new requestData(resource, path));
		}
		
		m_Sync.doNotify();		
	}
	
	private void runRequest(String resource, String path) {
		byte[] response = request(resource);
		
    	if (Cocos2dxActivity.LOG_ENABLE) System.out.println("loadRemoteResource: " + resource);
    	
		// A null or empty response counts as unreachable, so an empty object on S3 is never
		// written.
		if (response != null && response.length > 0) {
			if(Arrays.equals(response, fileDoesNotExists)){
				updateFileDoesNotExist(resource);
			} else {
				boolean writeSuccess = false;
				 File file = new File(path);
		           // Creates missing parent directories so the write does not fail for a new cache
		           // path.
		           if(file.getParentFile().exists() == false){
		             file.getParentFile().mkdirs();
		             }
					try {
						FileUtils.writeByteArrayToFile(file, response);
						writeSuccess = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// ConfigurationService handles the file first, including any rebuild it
					// triggers, before the native side is notified; a failed write sends no
					// notification at all.
					if(writeSuccess) {
						configurationService.fileLoaded(resource);
						S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
						s3wrapperJni.notifyWrapper("fileLoaded", resource);
					}	
			}
		} else {
			S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
			s3wrapperJni.notifyWrapper("fileNotReachable", resource);
		}
	}
	
	private void updateFileDoesNotExist(String resource) {
		configurationService.fileDoesNotExists(resource);
		S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
		s3wrapperJni.notifyWrapper("fileDoesntExist", resource);
	}
	
	/**
	 * True whenever Android reports an active network; the connection state of that network is not
	 * examined.
	 */
	public boolean hasNetwork() {
    	ConnectivityManager connectivityManager =(ConnectivityManager) applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null; 
    }
}
