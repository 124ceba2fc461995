/*
 * Stand-in for Firebase Dynamic Links (Google's links service can't be reached here). A short link
 * is made on the long link's host and remembered as standing for that long link; the deep link is
 * the long link's "link" parameter.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
	private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
	private static final String CLICK_TIMESTAMP = "com.google.firebase.dynamiclinks.CLICK_TIMESTAMP";
	/** The long links by the short links that stand for them, as the links service keeps them. */
	private final Map<String, Uri> longLinks = new ConcurrentHashMap<>();

	public static FirebaseDynamicLinks getInstance() {
		return INSTANCE;
	}

	public DynamicLink.Builder createDynamicLink() {
		return new DynamicLink.Builder(this);
	}

	/** Fails when the long link's "link" parameter is missing or not an absolute URL. */
	Task<ShortDynamicLink> shorten(Uri longLink) {
		String deepLink = longLink.getQueryParameter("link");
		if (deepLink == null || !isAbsolute(deepLink)) {
			return Tasks.forException(new IllegalArgumentException("Bad long link " + longLink));
		}
		Uri shortLink = new Uri.Builder().scheme(longLink.getScheme()).authority(longLink.getAuthority())
				.appendPath(Integer.toString(longLinks.size() + 1, 36)).build();
		longLinks.put(shortLink.toString(), longLink);
		return Tasks.forResult(new ShortDynamicLink(shortLink));
	}

	private static boolean isAbsolute(String url) {
		try {
			return new URI(url).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * The link that opened the app with this intent, or null data when its data is none or no
	 * dynamic link; an empty "link" parameter gives data with no link. The click timestamp is kept in the intent, so it stays the same for it.
	 */
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		Uri data = intent.getData();
		Uri longLink = data == null ? null : longLinks.containsKey(data.toString()) ? longLinks.get(data.toString()) : data;
		String deepLink = longLink == null ? null : longLink.getQueryParameter("link");
		if (deepLink == null) {
			return Tasks.forResult(null);
		}
		long clicked = intent.getLongExtra(CLICK_TIMESTAMP, 0);
		if (clicked == 0) {
			clicked = System.currentTimeMillis();
			intent.putExtra(CLICK_TIMESTAMP, clicked);
		}
		return Tasks.forResult(new PendingDynamicLinkData(deepLink.isEmpty() ? null : Uri.parse(deepLink), clicked));
	}
}
