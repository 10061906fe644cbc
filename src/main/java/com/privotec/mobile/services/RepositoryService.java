package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@Singleton
public class RepositoryService {
	@Inject
	private ApplicationService applicationService;

	public String getBundleID() {
		return applicationService.getContext().getPackageName();
	}

	/**
	 * Gives false, with no exception, when the file is missing or can't be deleted.
	 */
	public boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * The app's content files ship as assets; the named one is copied to the cache so that it can
	 * be read from a path. Null when the app has no such file.
	 */
	public String resolveFilename(String name) {
		File file = new File(applicationService.getCacheDirPath(), name);
		try {
			// Copies on every call and overwrites an earlier copy; a missing asset throws
			// IOException, which becomes null.
			FileUtils.copyInputStreamToFile(applicationService.getContext().getAssets().open(name), file);
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}
}
