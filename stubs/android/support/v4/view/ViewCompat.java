// Stand-in for the support library's ViewCompat (not served by any registry reached here), with
// only the member the GraphView library calls; it hands on to the platform View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
	public static void postInvalidateOnAnimation(View view) {
		view.postInvalidateOnAnimation();
	}
}
