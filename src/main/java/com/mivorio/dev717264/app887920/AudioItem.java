package com.mivorio.dev717264.app887920;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder) or a URL.
 * Parcelable, so screens can keep it in a Bundle and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/** The kinds named in the track_types arrays ("file", "stream", "playlist"). */
	public enum TrackType {
		FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public String genre;
	public TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** Stands in for the current item when the service plays another playlist; equals no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY
				&& TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** An asset is opened from the playlist's folder; everything else is opened as a URL. */
	public boolean isAsset() {
		return uri != null && !uri.contains("://");
	}

	public boolean isDownloadable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean hasShareableUri() {
		return isDownloadable();
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("album", album).put("artist", artist).put("year", year).put("genre", genre)
				.put("trackType", trackType.name());
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
				json.optString("description", null), TrackType.valueOf(json.optString("trackType", "FILE")));
		item.album = json.optString("album", null);
		item.artist = json.optString("artist", null);
		item.year = json.optString("year", null);
		item.genre = json.optString("genre", null);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
