/*
 * Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (Google's links service can't be
 * reached here): the deep link that opened the app and when it was clicked.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
	private final Uri link;
	private final long clickTimestamp;

	PendingDynamicLinkData(Uri link, long clickTimestamp) {
		this.link = link;
		this.clickTimestamp = clickTimestamp;
	}

	public Uri getLink() {
		return link;
	}

	public long getClickTimestamp() {
		return clickTimestamp;
	}

	@Override
	public String toString() {
		return "PendingDynamicLinkData " + link + " clicked at " + clickTimestamp;
	}
}
