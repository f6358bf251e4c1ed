package com.velrilia.andsignal;

import android.content.Context;

/**
 * The launch code of a release build. Nothing derives it: it is the launch_code setting that ships
 * with the app.
 */
class ModeResolver {
	static int resolve(Context context) {
		// The value comes from the resources of the given context on every call.
		return context.getResources().getInteger(R.integer.launch_code);
	}
}
