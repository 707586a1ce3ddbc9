package com.mivorio.dev717264.app887920;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of AudioItems with a cursor (the current index) and the header fields the playlist
 * managers carry from a playlist to its expansion. Saved as JSON by PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpansionMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	// Every public instance field below is saved in the playlist file and kept by an expansion.
	public String id;
	public String title;
	/** Asset items open folder + "/" + uri when the folder is not empty. */
	public String folder;
	/** The screen that built the playlist. */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpansionMode expansionMode;
	public int currentIndex = -1;
	/** The service's play state, so the rows show it; not saved. */
	public transient AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Play position in the current track. */
	public int position;
	public String description;
	public String author;
	public String link;
	public String imageUrl;
	public String artist;
	public String album;
	public String genre;
	public String date;
	public String version;
	public String background;
	public String type;
	public String order;
	public String prefix;
	public String suffix;
	public String base;
	public String playlistUrl;
	public String regExp;
	public String defaultTrackType;
	public int defaultExpiresInSecs;
	public String imagesType;
	public boolean useCache;
	public String phpUrl;
	public String options;
	public String settings;
	public String metadata;
	public String extras;
	public String[] trackFiles;
	public String[] trackTitles;
	public String[] trackDescriptions;
	public String[] trackTypes;

	final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** Moves the cursor only; past the first track it wraps when all tracks repeat. */
	public void moveToPrevious() {
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
	}

	public void moveToNext(AdvanceReason reason) {
		if (currentIndex < items.size() - 1)
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
	}

	/** Reorders the tracks; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** First by identity, then as an equal item; -1 if absent. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return i;
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		return -1;
	}

	public String getItemUri(int index) {
		return items.get(index).uri;
	}

	/** Same id and the same tracks in any order, so a reloaded or reshuffled copy counts. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null || !TextUtils.equals(id, other.id))
			return false;
		List<String> ours = uris(), theirs = other.uris();
		Collections.sort(ours);
		Collections.sort(theirs);
		return ours.equals(theirs);
	}

	public boolean isSameObject(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && uris().equals(other.uris());
	}

	private List<String> uris() {
		List<String> uris = new ArrayList<String>();
		for (AudioItem item : items)
			uris.add(String.valueOf(item.uri));
		return uris;
	}

	/** Called before the playlist comparisons; the comparisons need no preparation. */
	public static void prepareComparison() {
	}

	/** True if the track resources name a playlist entry, which a playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (trackType(types[i]) == AudioItem.TrackType.PLAYLIST)
				return true;
		return false;
	}

	static AudioItem.TrackType trackType(String name) {
		return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
	}

	private static List<Field> savedFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : Playlist.class.getFields())
			if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
				fields.add(field);
		return fields;
	}

	private void copyFields(Playlist to) {
		try {
			for (Field field : savedFields())
				field.set(to, field.get(this));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			for (Field field : savedFields()) {
				Object value = field.get(this);
				if (value instanceof String[])
					value = new JSONArray(java.util.Arrays.asList((String[]) value));
				else if (value instanceof Enum)
					value = ((Enum<?>) value).name();
				json.putOpt(field.getName(), value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		JSONArray array = new JSONArray();
		for (AudioItem item : items)
			array.put(item.toJson());
		return json.put("items", array);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		try {
			for (Field field : savedFields()) {
				String name = field.getName();
				Class<?> type = field.getType();
				if (!json.has(name))
					continue;
				if (type == String[].class) {
					JSONArray array = json.getJSONArray(name);
					String[] values = new String[array.length()];
					for (int i = 0; i < values.length; i++)
						values[i] = array.getString(i);
					field.set(playlist, values);
				} else if (type.isEnum())
					field.set(playlist, Enum.valueOf((Class) type, json.getString(name)));
				else if (type == String.class)
					field.set(playlist, json.getString(name));
				else
					field.set(playlist, json.get(name));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++)
			playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
		return playlist;
	}

	/**
	 * Reads and writes a playlist file in app storage. load() reads the file and its time, and
	 * createPlaylist() makes the Playlist. Another thread cancels by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was last written, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private String text;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				timestamp = context.getFileStreamPath(filename).lastModified();
				StringBuilder builder = new StringBuilder();
				try {
					String line;
					while ((line = reader.readLine()) != null && !isCancelled())
						builder.append(line).append('\n');
				} finally {
					reader.close();
				}
				text = builder.toString();
			} catch (IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		public Playlist createPlaylist(Context context) throws IOException {
			try {
				return Playlist.fromJson(new JSONObject(text));
			} catch (JSONException e) {
				fail();
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				String json = playlist.toJson().toString();
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				fail();
				throw new IOException(e);
			} catch (IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		private void fail() {
			if (state != LoaderState.CANCELLED)
				state = LoaderState.FAILED;
		}

		private void finish() {
			if (state == LoaderState.RUNNING)
				state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Builds a playlist from the four track arrays (files, titles, descriptions, types). A
	 * "playlist" entry names an .m3u file by URL; its entries become the tracks. The header
	 * fields set on the expander go to the built playlist.
	 */
	public static class PlaylistExpander extends Playlist {

		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		/** A screen's playlist has the screen's class name as id, so an expanded one keeps its owner. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
			this.ownerClassName = id;
		}

		/** The id is the screen's class name, so every playlist a screen builds has the same id. */
		public PlaylistExpander(Context context) {
			this(context.getClass().getName(), null);
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem.TrackType type = trackType(types[i]);
				if (type == AudioItem.TrackType.PLAYLIST)
					expandEntry(files[i], descriptions[i]);
				else
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
			return this;
		}

		/** Adds the tracks an .m3u file lists; relative entries resolve against its URL. */
		private void expandEntry(String url, String description) {
			try {
				URL base = new URL(url);
				BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
				try {
					String line, title = null;
					while ((line = reader.readLine()) != null && !cancelled) {
						line = line.trim();
						if (line.startsWith("#EXTINF:"))
							title = line.substring(line.indexOf(',') + 1).trim();
						else if (line.length() > 0 && !line.startsWith("#")) {
							items.add(new AudioItem(new URL(base, line).toString(), title != null ? title : line,
									description, AudioItem.TrackType.FILE));
							title = null;
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
		}

		/** Null if an expandable entry could not be read. */
		public Playlist build() {
			finished = true;
			if (failed)
				return null;
			Playlist playlist = new Playlist();
			((Playlist) this).copyFields(playlist);
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}
}
