/*
 * Wraps one Gson instance per service for JSON conversion. The Type overload handles generic
 * targets that a Class cannot express.
 */
package com.privotec.mobile.services;

import com.google.gson.Gson;
import com.google.inject.Singleton;

import java.lang.reflect.Type;

@Singleton
public class JsonService {
	private final Gson gson = new Gson();

	public <T> T fromJson(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	public <T> T fromJson(String json, Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}

	public String toJson(Object object) {
		return gson.toJson(object);
	}
}
