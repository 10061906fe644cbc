/*
 * Keeps an in-memory map of user settings, where each value is either a string or a nested string
 * map under a parent key, and persists it as JSON in the app's private directory. Injection runs
 * internalInit, which loads the file if it exists. The get, put and remove calls only change
 * memory, and save rewrites the whole file from the current map.
 */
package com.privotec.mobile.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.core.error.ErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

@Singleton
public class UserDataService {
	
	@Inject
	private ApplicationService applicationService;
	
	/**
	 * Starts empty, so reads before or without a stored file return null; the null checks
	 * elsewhere matter because Gson's fromJson returns null for empty file content.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();
	
	String filename = "userData.json";

	
	public String get(String key)
	{
		if(data != null)
		{
			Object object = data.get(key);
			if(object instanceof String)
				return (String)object;
		}
		return null;
	}
	
	public String get(String key, String parentKey)
	{
		if(data != null)
		{
			Object object = data.get(parentKey);
			if(object != null && object instanceof Map)
			{
				// The cast holds for maps created by the three-argument put or by MapTypeAdapter,
				// since both hold only string values.
				Map<String, String> map = (Map<String, String>)object;
				return map.get(key);
			}
		}
		return null;
	}
	

	public void put(String key, String value)
	{
		if(data != null)
			data.put(key, value);
	}
	
	public void put(String key, String value, String parentKey)
	{
		if(data != null)
		{
			Object object = data.get(parentKey);
			// The first write under a parent key creates its nested map; if the parent key already
			// holds a plain string, the instanceof check fails and the value is dropped without
			// error.
			if(object == null)
			{
				object = new HashMap<String, String>();
				data.put(parentKey, object);
			}
			if(object != null && object instanceof Map)
			{
				Map<String, String> map = (Map<String, String>)object;
				map.put(key, value);
			}
		}
	}
	
	public void remove(String key)
	{
		if(data != null)
		{
			data.remove(key);
		}
	}
	
	
	// Init
	@Inject
	public void internalInit() {
		// read file
		try
		{
			File parentDir = applicationService.getPrivateDir("privateDir");
			ErrorCode.Trace.print("UserDataService:parentDir : "  + parentDir.getAbsolutePath());

			File file = new File(parentDir, filename);
	        if (file.exists()) 
			{
	        	String json = FileUtils.readFileToString(file);
	    		// Registering the adapter for String lets a nested JSON object come back as a
	    		// HashMap inside the declared Map<String, String>; e.g. {"a":"1","g":{"x":"2"}}
	    		// loads as "a" to "1" and "g" to a map holding "x" to "2".
	    		Gson gson = new GsonBuilder().registerTypeAdapter(String.class, new MapTypeAdapter()).create();
	    		TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>(){};
	    		data = gson.fromJson(json, type.getType());
			}
		}
		catch(Exception e)
		{
			// On any failure the previous contents of data are kept, which is the empty map when
			// nothing was loaded before.
			e.printStackTrace();
			
		}
	}
	
	public void save() {
		// save file
		try
		{
			if(data != null)
			{
				File parentDir = applicationService.getPrivateDir("privateDir");
				File file = new File(parentDir, filename);

				Gson gson = new GsonBuilder().create();
				// Nested maps are written as JSON objects, which is the shape MapTypeAdapter turns
				// back into maps on the next load.
				String json = gson.toJson(data);
				
				FileWriter fstream = new FileWriter(file);
				BufferedWriter writer = new BufferedWriter(fstream);
				writer.write(json);
				if (writer != null)
					writer.close();
			}		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
	}

	// GSon MapTypeAdapter
	static class MapTypeAdapter implements JsonDeserializer < Object > {
		
	     @Override public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
	    	 Object result;
	         // Numbers and booleans come back as strings, e.g. 5 becomes "5"; arrays and JSON null
	         // give null.
	         if (json instanceof JsonPrimitive) {
	             result = ((JsonPrimitive)json).getAsString();
	         } else if (json instanceof JsonObject) {
	             result = new HashMap<String, String>();
	             final JsonObject jsonObject = (JsonObject)json;
	             final Set < Map.Entry < String, JsonElement >> entrySet = jsonObject.entrySet();
	             for (final Map.Entry < String, JsonElement > entry: entrySet) {
	                 ((Map<String, String>)result).put(entry.getKey(), entry.getValue().getAsString());
	             }
	         } else {
	             result = null;
	         }

	         return result;
	     }
	 }
}
