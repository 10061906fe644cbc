/*
 * Maps artifact FQNs or resource paths to replacement ones, loaded from JSON routing data. Updates
 * merge into the one shared map, later entries overwriting earlier keys and none being removed. An
 * empty table passes every input through unchanged.
 */
package com.privotec.mobile.services;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@Singleton
public class ArtifactsRoutingTable {

	@Inject
	JsonService jsonService;

	Map<String, String> table = new HashMap<String, String>();

	/**
	 * An unmapped artifact comes back as the same instance; a mapped value must be a three-part
	 * FQN or createFromFQN throws.
	 */
	public Artifact getRouteForArtifact(Artifact artifact) {
		Artifact result = null;
		if (table.isEmpty()) {
			result = artifact;
		} else {
			String newFqn = table.get(artifact.getFqn());
			if (newFqn != null) {
				result = Artifact.createFromFQN(newFqn);
			} else {
				result = artifact;
			}
		}
		return result;
	}
	/**
	 * Tries the full path first, then the FQN before the first slash with the rest appended again;
	 * with a:b:1 mapped to a:b:2, "a:b:1/img/x.png" becomes "a:b:2/img/x.png". Paths matching
	 * neither return unchanged.
	 */
	public String getRouteForPath(String artifactResourcePath) {
		String result = null;
		if (table.isEmpty()) {
			result = artifactResourcePath;
		} else {
			result = table.get(artifactResourcePath);
			if (result == null) {
				String pathPart = null;
				String artifactFQN;
				if (artifactResourcePath.contains("/")) {
					artifactFQN = StringUtils.substringBefore(
							artifactResourcePath, "/");
					pathPart = StringUtils.substringAfter(artifactResourcePath,
							"/");
				} else {
					artifactFQN = artifactResourcePath;
				}
				result = table.get(artifactFQN);
				if (result != null) {
					if (pathPart != null) {
						result = result + "/" + pathPart;
					}
				} else {
					result = artifactResourcePath;
				}
			}
		}
		return result;
	}

	/**
	 * Depends on the injected JsonService being set before the first call.
	 */
	public void update(String routingTableData) {
		Type mapStringToStringType = new TypeToken<Map<String,String>>(){}.getType();
		Map<String, String> newTable = jsonService.fromJson(
				routingTableData, mapStringToStringType);
		table.putAll(newTable);
	}
	
}
