package com.privotec.mobile.services.di;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class DI {
	private static Injector rootInjector;

	/**
	 * Creates the app's injector; the services it gives are created on first use.
	 */
	public static Injector createRootInjector() {
		rootInjector = Guice.createInjector();
		return rootInjector;
	}

	/**
	 * Null until createRootInjector has run; each call of that replaces the injector and with it
	 * every singleton.
	 */
	public static Injector getRootInjector() {
		return rootInjector;
	}
}
