/*
 * Holds an artifact's packaging mode, resources, dependencies and properties, parsed from and
 * written to JSON through the JsonService taken from the root injector. The list getters create
 * empty lists on demand, so they return a list rather than null. Reading resources through
 * getResources or getResource copies the metadata's current packaging onto each resource returned.
 */
package com.privotec.mobile.services;

import com.privotec.mobile.services.di.DI;

import java.util.ArrayList;
import java.util.List;

public class ArtifactMetadata {

	public String getPackaging() {
		return packaging;
	}

	public void setPackaging(String packaging) {
		this.packaging = packaging;
	}

	/**
	 * Defaults to "exploded".
	 */
	String packaging = "exploded";

	List<ArtifactResource> resources;
	List<ArtifactDependency> dependencies;
	List<ArtifactProperty> properties;

	/**
	 * Matches by name: an existing entry keeps its object but takes the new etag and this
	 * metadata's packaging; otherwise the new resource is appended as given.
	 */
	public void setResource(ArtifactResource newResource) {
		boolean found = false;
		for (ArtifactResource resource : getResources()) {
			if (resource.name.equals(newResource.name)) {
				resource.etag = newResource.etag;
				resource.packaging = packaging ;
				found = true;
				break;
			}
		}
		if (!found) {
			getResources().add(newResource);
		}
	}

	/**
	 * The bytes are decoded with the platform default charset before parsing.
	 */
	public static ArtifactMetadata createFromJson(byte[] metadataData) {
		JsonService jsonService = DI.getRootInjector().getInstance(
				JsonService.class);
		return jsonService.fromJson(
				new String(metadataData), ArtifactMetadata.class);
	}

	public ArtifactResource getResource(String path) {
		ArtifactResource result = null;
		for (ArtifactResource resource : getResources()) {
			if (resource.name.equals(path)) {
				resource.packaging = packaging;
				result = resource;
				break;
			}
		}
		return result;
	}

	/**
	 * Every call rewrites each resource's packaging, so a packaging set later shows on the next
	 * read.
	 */
	public List<ArtifactResource> getResources() {
		if (resources == null) {
			resources = new ArrayList<ArtifactResource>();
		}
		for (ArtifactResource resource: resources) {
			resource.packaging = packaging;
		}
		return resources;
	}

	public List<ArtifactDependency> getDependencies() {
		if (dependencies == null) {
			dependencies = new ArrayList<ArtifactDependency>();
		}
		return dependencies;
	}

	public List<ArtifactProperty> getProperties() {
		if (properties == null) {
			properties = new ArrayList<ArtifactProperty>();
		}
		return properties;
	}

	public String serialize() {
		JsonService jsonService = DI.getRootInjector().getInstance(
				JsonService.class);
		return jsonService.toJson(this);
	}
}
