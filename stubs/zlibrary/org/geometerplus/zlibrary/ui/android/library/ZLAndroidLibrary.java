// Stand-in for the zlibrary's Android set-up, which the reader creates once: it only keeps the
// application.
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

public class ZLAndroidLibrary {
	private final Application mApplication;

	public ZLAndroidLibrary(Application application) {
		mApplication = application;
	}
}
