/*
 * Holds one resource's name, etag and packaging as package-private fields.
 */
package com.privotec.mobile.services;

public class ArtifactResource {
	String name;
	String etag;
	String packaging;
}
