/*
 * Describes a playlist track and classifies it by its uri as a remote http(s) URL, an asset name,
 * or neither. isSameTrack compares normalized uris only, while equals compares every field. So an
 * item with the same uri but a changed title is the same track yet not an equal item. Items are
 * Parcelable so they can travel in intents and bundles.
 */
package com.evraro.qoriidrisalhasyimi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is a URL for remote files and streams, or a plain file name
 * for a track in the playlist's assets folder.
 */
public class AudioItem implements Parcelable {
	/**
	 * Title and uri are empty strings and the other text fields are null; the empty uri makes both
	 * isRemote and isAsset false.
	 */
	private static final AudioItem NONE = new AudioItem("", null, null, null, "", null, TrackType.FILE);

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String uri;
	public final String description;
	public final TrackType trackType;

	public AudioItem(String title, String artist, String album, String year, String uri, String description, TrackType trackType) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.uri = uri;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * The empty item, standing for no track.
	 */
	public static AudioItem none() {
		return NONE;
	}

	/**
	 * @return true when both items are given and their uris match after normalizeUri, ignoring case
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * Trims the uri and lower-cases its scheme, so two spellings of one source compare equal.
	 * @return the normalized uri; "" for null
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		return Uri.parse(uri.trim()).normalizeScheme().toString();
	}

	/**
	 * An http or https URL.
	 */
	public boolean isRemote() {
		String scheme = Uri.parse(normalizeUri(uri)).getScheme();
		// An exact comparison is enough because normalizeUri has already lower-cased the scheme,
		// so HTTPS URLs count too.
		return "http".equals(scheme) || "https".equals(scheme);
	}

	/**
	 * A plain file name in the playlist's folder: no scheme and not an absolute path.
	 */
	public boolean isAsset() {
		String normalized = normalizeUri(uri);
		return (normalized.length() > 0) && (Uri.parse(normalized).getScheme() == null) && !normalized.startsWith("/");
	}

	/**
	 * Only remote tracks can be downloaded to the cache.
	 */
	public boolean isDownloadable() {
		return isRemote();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(title, other.title) && ObjectUtils.areEqual(artist, other.artist)
				&& ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
				&& ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(description, other.description)
				&& (trackType == other.trackType);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal items always give equal hash codes.
		return Arrays.hashCode(new Object[]{title, artist, album, year, uri, description, trackType});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(description);
		// createFromParcel must read the fields back in this exact order; trackType goes as its
		// enum name and must not be null.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
