/*
 * Stand-in for Firebase Dynamic Links' ShortDynamicLink (Google's links service can't be reached
 * here): a short link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {
	private final Uri shortLink;

	ShortDynamicLink(Uri shortLink) {
		this.shortLink = shortLink;
	}

	public Uri getShortLink() {
		return shortLink;
	}
}
