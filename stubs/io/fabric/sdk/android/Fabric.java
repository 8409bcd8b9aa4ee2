/*
 * Stand-in for the Fabric SDK entry point, which no registry here serves. with() starts no
 * crash-reporting service; it only lets MainActivity's Fabric.with(this, new Crashlytics()) run.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
