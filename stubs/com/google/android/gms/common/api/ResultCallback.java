// Stand-in for Google Play services' API types (not served by any registry here): in-memory, no network.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
