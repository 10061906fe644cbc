/*
 * Identifies an artifact by group, artifact id and version, parses and prints its colon-joined
 * form, and builds the slash-separated relative paths of its file and of its JSON sidecars.
 */
package com.privotec.mobile.services;

public class Artifact {

	String groupId;
	String artifactId;
	String version;

	public Artifact(String groupId, String artifactId, String version) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}
	boolean routable = true;

	public boolean isRoutable() {
		return routable;
	}

	public void setRoutable(boolean routable) {
		this.routable = routable;
	}
	
	/**
	 * Needs exactly three colon-separated tokens, as in "g:a:1.0"; anything else throws a
	 * RuntimeException.
	 */
	public static Artifact createFromFQN(String artifactFQN) {
		String[] tokens = artifactFQN.split(":");
		if (tokens.length != 3) {
			throw new RuntimeException(String.format(
					"Invalid artifact FQN : %s", artifactFQN));
		}
		return new Artifact(tokens[0], tokens[1], tokens[2]);
	}

	public String getFqn() {
		return String.format("%s:%s:%s", groupId, artifactId, version);
	}

	/**
	 * For g:a:1.0 this yields "g/a/1.0/a-1.0", to which the two sidecar paths below add their
	 * suffixes.
	 */
	public String getRelativePath() {
		return String.format("%s/%s/%s/%s-%s",groupId,artifactId,version,artifactId,version);
	}

	public String getMetadataRelativePath() {
		return getRelativePath() + ".metadata.json";
	}

	public String getRoutingTableRelativePath() {
		return getRelativePath() + ".routing.json";
	}
}
