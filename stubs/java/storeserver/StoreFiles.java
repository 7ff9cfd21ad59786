/*
 * Stands in for the files the magazine store server hands out, which can't be had here: issue archives
 * (a zip of XHTML pages p001.xml, ... and thumbnails/p001.jpg, ...), patch archives (the changed pages),
 * covers and previews. Pages are generated from the issue's data; images are plain one-colour placeholders.
 */
package storeserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class StoreFiles {
	private static final Pattern CONTENT = Pattern.compile("/content/(\\w+)\\.zip");
	private static final Pattern PATCH = Pattern.compile("/patch/(\\w+)_(\\d+\\.\\d+)\\.zip");
	private static final Pattern COVER = Pattern.compile("/cover/(\\w+)_(large|small)\\.png");
	private static final Pattern PREVIEW = Pattern.compile("/preview/(\\w+)_([123])\\.png");

	private final StoreData.Media media;
	// Made once per path, so that a download resumed with a Range gets the same bytes.
	private final Map<String, byte[]> made = new ConcurrentHashMap<String, byte[]>();

	StoreFiles(StoreData.Media media) {
		this.media = media;
	}

	static String contentPath(StoreData.Issue issue) {
		return "/content/" + issue.issueId + ".zip";
	}

	static String patchPath(StoreData.Issue issue) {
		return "/patch/" + issue.issueId + "_" + issue.patch.version + ".zip";
	}

	static String coverPath(StoreData.Issue issue, String size) {
		return "/cover/" + issue.issueId + "_" + size + ".png";
	}

	static String previewPath(StoreData.Issue issue, int n) {
		return "/preview/" + issue.issueId + "_" + n + ".png";
	}

	/** The bytes of the file at this path, or null when the path names no file of the data. */
	byte[] get(String path) {
		return made.computeIfAbsent(path, this::make);
	}

	/** Makes the file at this path anew on its next get (its data changed). */
	void forget(String path) {
		made.remove(path);
	}

	private byte[] make(String path) {
		Matcher m;
		StoreData.Issue issue;
		if ((m = CONTENT.matcher(path)).matches() && (issue = media.issue(m.group(1))) != null) {
			List<Integer> pages = new ArrayList<Integer>();
			for (int p = 1; p <= issue.pages; p++) pages.add(p);
			return archive(issue, pages, issue.contentVersion, true);
		}
		if ((m = PATCH.matcher(path)).matches() && (issue = media.issue(m.group(1))) != null
				&& issue.patch != null && issue.patch.version.equals(m.group(2))) {
			return archive(issue, issue.patch.pages, issue.patch.version, false);
		}
		if ((m = COVER.matcher(path)).matches() && (issue = media.issue(m.group(1))) != null) {
			boolean large = m.group(2).equals("large");
			return image("png", large ? 300 : 150, large ? 400 : 200, colour(issue, 0.0, 0xffffff));
		}
		if ((m = PREVIEW.matcher(path)).matches() && (issue = media.issue(m.group(1))) != null) {
			return image("png", 300, 400, colour(issue, Integer.parseInt(m.group(2)) * 0.2, 0xffffff));
		}
		return null;
	}

	/** A zip of the given pages at its root and, for a whole issue, their thumbnails under thumbnails/. */
	private byte[] archive(StoreData.Issue issue, List<Integer> pages, String version, boolean thumbnails) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fixed entry time keeps the archive's bytes the same from one run to the next.
		LocalDateTime time = LocalDateTime.of(Integer.parseInt(issue.publishYear), Integer.parseInt(issue.publishMonth), 1, 0, 0);
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int p : pages) {
				put(zip, String.format("p%03d.xml", p), page(issue, p, version), time);
			}
			for (int p = 1; thumbnails && p <= issue.pages; p++) {
				put(zip, String.format("thumbnails/p%03d.jpg", p),
						image("jpg", 90, 120, colour(issue, 0.6 * p / (issue.pages + 1), 0x000000)), time);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] bytes, LocalDateTime time) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTimeLocal(time);
		zip.putNextEntry(entry);
		zip.write(bytes);
		zip.closeEntry();
	}

	private static byte[] page(StoreData.Issue issue, int p, String version) {
		String line = escape(issue.issueName) + ", page " + p + " of " + issue.pages + " (content " + version + ")";
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + line + "</title></head>"
				+ "<body><p>" + line + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The issue's colour mixed with the other colour by the given share (0 keeps the issue's colour). */
	private static int colour(StoreData.Issue issue, double share, int other) {
		int rgb = Integer.parseInt(issue.colour.substring(1), 16), mixed = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = (rgb >> shift) & 0xff, b = (other >> shift) & 0xff;
			mixed |= ((int) Math.round(a + (b - a) * share)) << shift;
		}
		return mixed;
	}

	/** A one-colour image in the given format ("png" or "jpg"). */
	private static byte[] image(String format, int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
