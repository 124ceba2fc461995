/*
 * Stand-in for Firebase Dynamic Links' DynamicLink (Google's links service can't be reached here):
 * its builder, which has the service shorten a long link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class DynamicLink {
	private DynamicLink() {}

	public static final class Builder {
		private final FirebaseDynamicLinks service;
		private Uri longLink;

		Builder(FirebaseDynamicLinks service) {
			this.service = service;
		}

		public Builder setLongLink(Uri longLink) {
			this.longLink = longLink;
			return this;
		}

		public Task<ShortDynamicLink> buildShortDynamicLink() {
			return service.shorten(longLink);
		}
	}
}
