/*
 * Declares no fields or methods of its own.
 */
package com.privotec.mobile.services;

public class ArtifactDependency {
}
