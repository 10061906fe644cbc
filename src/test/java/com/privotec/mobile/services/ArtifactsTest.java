/*
 * Checks the artifact model: paths derived from a group:name:version FQN, metadata that
 * round-trips through JSON with resources set by name, and the routing table service that
 * redirects artifacts and paths. The class extends AppTest so that the routing table comes from
 * the app's injector.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.privotec.dogsdressup.AppTest;

import org.junit.Test;

public class ArtifactsTest extends AppTest {

	@Test
	public void anFqnGivesItsPaths() {
		Artifact artifact = Artifact.createFromFQN("com.privotec:dogs:1.0");
		assertEquals("com.privotec:dogs:1.0", artifact.getFqn());
		// For com.privotec:dogs:1.0 a path is group/name/version/name-version, with a
		// .metadata.json or .routing.json suffix.
		assertEquals("com.privotec/dogs/1.0/dogs-1.0.metadata.json", artifact.getMetadataRelativePath());
		assertEquals("com.privotec/dogs/1.0/dogs-1.0.routing.json", artifact.getRoutingTableRelativePath());
	}

	@Test(expected = RuntimeException.class)
	public void anFqnWithoutThreePartsThrows() {
		// Only two colon-separated parts, so creation must throw.
		Artifact.createFromFQN("com.privotec:dogs");
	}

	@Test
	public void metadataGoesToAndFromJsonAndSetResourceReplacesTheEtagOrAppends() {
		ArtifactMetadata metadata = ArtifactMetadata.createFromJson(
				"{\"packaging\":\"zip\",\"resources\":[{\"name\":\"hat.png\",\"etag\":\"1\"}]}".getBytes());
		ArtifactResource hat = new ArtifactResource();
		hat.name = "hat.png";
		hat.etag = "2";
		ArtifactResource collar = new ArtifactResource();
		collar.name = "collar.png";
		collar.etag = "3";
		// hat.png already exists with etag 1, so setting it replaces the etag with 2. collar.png
		// is new and is appended, which gives two resources.
		metadata.setResource(hat);
		metadata.setResource(collar);

		ArtifactMetadata copy = ArtifactMetadata.createFromJson(metadata.serialize().getBytes());
		assertEquals(2, copy.getResources().size());
		assertEquals("2", copy.getResource("hat.png").etag);
		assertEquals("3", copy.getResource("collar.png").etag);
		// collar.png was built without packaging, yet it reads back with the metadata's zip.
		assertEquals("zip", copy.getResource("collar.png").packaging);
		assertNull(copy.getResource("bone.png"));
	}

	@Test
	public void theRoutingTableRoutesArtifactsAndPaths() {
		ArtifactsRoutingTable table = service(ArtifactsRoutingTable.class);
		Artifact dogs = Artifact.createFromFQN("g:dogs:1");
		Artifact cats = Artifact.createFromFQN("g:cats:1");
		// Before any update, an artifact routes to the very object passed in.
		assertSame(dogs, table.getRouteForArtifact(dogs));
		table.update("{\"g:dogs:1\":\"g:dogs:2\",\"g:cats:1/x.png\":\"g:cats:1/y.png\"}");
		// The second update adds the mice route, and the dogs and cats routes from the first
		// update stay in effect.
		table.update("{\"g:mice:1\":\"g:mice:3\"}");

		assertEquals("g:dogs:2", table.getRouteForArtifact(dogs).getFqn());
		// cats has only a path route, so the artifact itself still maps to the same object.
		assertSame(cats, table.getRouteForArtifact(cats));
		// An artifact route also rewrites paths under that FQN: g:dogs:1/hats/hat.png keeps its
		// tail and takes g:dogs:2.
		assertEquals("g:dogs:2/hats/hat.png", table.getRouteForPath("g:dogs:1/hats/hat.png"));
		assertEquals("g:mice:3", table.getRouteForPath("g:mice:1"));
		assertEquals("g:cats:1/y.png", table.getRouteForPath("g:cats:1/x.png"));
		// A path with an exact route is swapped whole, while z.png, which has no route, comes back
		// unchanged.
		assertEquals("g:cats:1/z.png", table.getRouteForPath("g:cats:1/z.png"));
	}
}
