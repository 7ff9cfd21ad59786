/*
 * Stands in for the data of the magazine store server, which can't be had here: the media, its issues
 * and subscriptions, and the check-app users, read from a small JSON file (stubs/data/store.json).
 */
package storeserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class StoreData {
	Media media;
	List<User> users;

	static class Media {
		String mediaId;
		String appVersion;
		Boolean forceToUpdate;	// null: the update info lacks force_to_update
		String alertText;
		String marketUrl;
		List<Subscription> subscriptions;
		List<Issue> issues;

		/** The issue with this id, or null. */
		Issue issue(String issueId) {
			for (Issue issue : issues) {
				if (issue.issueId.equals(issueId)) return issue;
			}
			return null;
		}
	}

	static class Subscription {
		String productId;
		String productName;
	}

	static class User {
		String userId;
		String password;
		String mediaId;
		String viewerType;
	}

	static class Issue {
		String issueId, issueName, issueDesc, publishYear, publishMonth;
		String status;			// "CF" until a check-app user publishes it, then "OK"
		String eventBadge, chargedItem, productId;
		String contentVersion;		// "major.minor" of the full archive
		String requiredViewerVersion;
		String colour;			// "#rrggbb" of its placeholder images
		int pages;
		Patch patch;
	}

	/** A newer content version that changes some pages of the issue. */
	static class Patch {
		String version;
		boolean forceToUpdate;
		List<Integer> pages;
	}

	static StoreData load(Path file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
					.fromJson(reader, StoreData.class);
		}
	}

	/** The check-app user with this id, or null. */
	User user(String userId) {
		for (User user : users) {
			if (user.userId.equals(userId)) return user;
		}
		return null;
	}

	/**
	 * Compares two dotted version names part by part as numbers ("1.10" is newer than "1.9"); a missing
	 * part counts as 0. Throws NumberFormatException on a part that is not a number.
	 */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) return d;
		}
		return 0;
	}
}
