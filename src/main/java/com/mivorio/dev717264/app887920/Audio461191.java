/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * passes play, pause, seek, next, previous and mode changes to a bound AudioService. Loading,
 * expanding and saving the playlist happen in Audio461191_PlaylistManager, which publishes the
 * result through its static current playlist and a local broadcast. PlaylistManagerReceiver then
 * adopts that playlist, syncs it with the service and refreshes the adapter. Services are bound in
 * onStart and unbound in onStop, and the service fields are filled only once a connection arrives.
 * Long-press menus set ringtones after permission checks, share tracks, drive the download cache
 * and fetch track metadata behind progress dialog 3 and result dialog 2.
 */
package com.mivorio.dev717264.app887920;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio461191 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	// Theme checker.
	private static MivorioActivity.ThemeHelper themeChecker = new MivorioActivity.ThemeHelper();
	/**
	 * Stays -1 until onCreate resolves it with FallbackTitle.getTitleId; the share actions then
	 * use it to pick a fallback title when no track text is available.
	 */
	int themeId = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retaining;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so null here means "not
	 * registered".
	 */
	private Audio461191.SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Started when the cache service connects and cancelled and dropped in onStop, so a running
	 * task never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set by cacheConnection once the cache service binds; while it is null, cache actions fall
	 * back to startService intents or are skipped.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set from the return value of bindService in onStart and again on connection; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	// Shared preference name.
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887920.AudioActivity";
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader adHolder;
	/**
	 * The playlist shown in the list. It is replaced by loaded or expanded playlists and, when the
	 * service already plays an equivalent list, by the service's own instance so both share one
	 * current index and state.
	 */
	private Playlist playlist;
	/**
	 * Looked up in onCreate without a null check, so the audio_main layout must contain
	 * R.id.recycler; many methods call recyclerView.getAdapter() directly.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Shared by the list scroll save and restore: saveListScroll reads the first fully visible
	 * position and restoreListScroll scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Re-found on every updateSeekBar call and set to null in onStop, so it never points into a
	 * stale view hierarchy after the activity stops.
	 */
	private SeekBar seekBar;
	// Playback and updating
	private ImageButton playButton, pauseButton;
	/**
	 * Looked up lazily by setCurrentTimeText; the blinker toggles its visibility while playback is
	 * paused.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// track index for auto-play
	private int autoPlayIndex = -1;
	/**
	 * When set, the first track is auto-played under the same rule as autoPlayIndex; it is cleared
	 * in onCreate and after each check.
	 */
	private boolean pendingAutoRefresh;
	private Audio461191.AudioServiceReceiver audioServiceReceiver;
	private Audio461191.PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	// foreground color
	private int swatchColor;
	/**
	 * Default colour until applyThemeColors derives the accent from the toolbar theme or from the
	 * swatch fallback.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Colour for the shuffle and repeat indicators in their inactive state; applyThemeColors sets
	 * it after accentColor, because it is derived from that accent.
	 */
	private int iconColor = 0xdfffffff;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh starts before the options menu exists; onCreateOptionsMenu starts the
	 * animation once it has the refresh item. It is kept across recreation through the saved
	 * instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Next visibility the blink runnable applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	// options settings (ringtone, notification, alarm, share)
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean playlistExpandable;
	/**
	 * Rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	// Track info.
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) should be shown; it is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog restores it; a new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
	 * onPrepareDialog reads it to start the task, and it is saved as a parcelable so a recreated
	 * activity resumes the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream whose metadata fetch failed with code -3 or -1; such a stream is
	 * later shown with empty info and not fetched again. Being volatile, a write from the fetch
	 * callback is seen by reads on any thread.
	 */
	volatile String lastBadHtml;
	// need a refresh action button
	private boolean needRefreshAction;
	// track title text
	private String statusText;
	private TextView titleView;
	// service-related variables
	private AudioService audioService;
	/**
	 * bindRequested stops onStart and playItemAt from issuing a second bind while one is pending;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound, bindRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Carry a ringtone, notification or alarm request across the storage permission prompt and the
	 * write-settings screen; -1 in either means no request is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingItemId = -1;

	// Context menu groups. The first three are also used as permission request codes.
	private final static int MENU_CONTEXT_SET_AS_RINGTONE = 1;
	private final static int MENU_CONTEXT_SET_AS_NOTIFICATION = 2;
	private final static int MENU_CONTEXT_SET_AS_ALARM = 3;
	private final static int MENU_CONTEXT_SHARE_TRACK = 4;
	private final static int MENU_CONTEXT_GET_TRACK_INFO = 6;
	private final static int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_CONTEXT_DOWNLOAD_TO_CACHE = 12;
	private final static int MENU_CONTEXT_REMOVE_FROM_CACHE = 13;
	private final static int MENU_CONTEXT_PLAY = 14;
	private final static int MENU_CONTEXT_PLAY_FROM_URL = 15;
	private final static int MENU_CONTEXT_PLAY_CMD_PAUSE = 16;
	private final static int MENU_CONTEXT_PLAY_CMD_STOP = 17;
	private final static int MENU_CONTEXT_PLAY_CMD_RESTART = 18;
	private final static int MENU_CONTEXT_DELETE_CACHED_FILE_ONLY = 19;

	/**
	 * On connection it records the service, refreshes the controls, reconciles the local playlist
	 * with the service's playlist and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			// The binder carries the service through serviceReference; the null checks that follow
			// cover a reference that yields nothing.
			audioService = (AudioService)sb.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so the controls first reflect whatever the
			// service is already doing.
			updateSeekBar();

			// A paused service playing this list makes the current time blink straight away, as
			// the Paused state broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Check the playlists to see if we need to update the service.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service plays an equivalent list, its instance replaces the local
					// one in this activity and in the adapter, so the two share the current index
					// and playback state.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it takes this one; retries
					// and auto-resume are reset as for a fresh start.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play track, only when it would not interrupt active playback.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayIndex >= 0)
				{
					if (canAutoPlay) playItemAt(autoPlayIndex);
					// Cleared even when canAutoPlay was false, so auto-play is attempted at most
					// once per launch.
					autoPlayIndex = -1;
					pendingAutoRefresh = false;
				}
				else if (pendingAutoRefresh)
				{
					if (canAutoPlay) playItemAt(0);
					pendingAutoRefresh = false;
				}
			}

			// Indicators are redrawn last because getShuffleMode and getRepeatMode can fall back
			// to the service's modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at this activity's cache file and a CacheSyncTask
	 * reconciles the playlist with it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			cacheService = (AudioCacheService)sb.serviceReference.get();
			cacheBound = true;

			// Merges the named cache file into the service and then selects this activity's own
			// file, before the sync task reads any cache entries.
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.setCacheFile("Audio461191_cache.dat");
			// The task reads the playlist and both services through the activity field, so it is
			// set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio461191.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clears adHolder when the cache service disconnects.
			adHolder = null;
		}
	};

	// Blinks the current time while paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// action to update progress
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// The service reports -1 when no position is known; the bar is then set to -1
					// and the text reads "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Generates a description of a track based on its metadata.
	 *
	 * @param item The track item containing metadata.
	 * @return A description of the track.
	 */
	private String describeTrack(AudioItem item)
	{
		// A null item or an empty description yields "", so callers can fall back.
		String what = "";
		if (item != null)
		{
			what = item.title;
			if (what == null || what.length() == 0)
			{
				// Without a title, artist, album, year and the share link are skipped; only a
				// non-empty URI is used.
				what = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
			}
			else
			{
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0),
					hasAlbum = (album != null && album.length() > 0),
					hasYear = (year != null && year.length() > 0);
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with only an album "B" it gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String desc = what + " (";
					if (hasArtist)
					{
						desc += artist;
						if (hasAlbum) desc += ", " + album;
						if (hasYear) desc += ", " + year;
					}
					else if (hasAlbum)
					{
						desc += album;
						if (hasYear) desc += ", " + year;
					}
					else if (hasYear)
					{
						desc += year;
					}
					desc += ")";
					what = desc;
				}

				// Add the link for web tracks.
				if (item.hasShareableUri())
				{
					// For a shareable item the URI follows after a space, e.g. "Song (A) " plus
					// the item's URI.
					if (what.length() > 0) what += " ";
					what += item.uri;
				}
			}
		}

		// The result is wrapped in the listening_to string; an empty description stays "" so
		// callers can substitute a fallback title.
		return what.length() == 0 ? "" : getString(R.string.listening_to, what);
	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE and applies the sound at once if it is granted. Otherwise it
	 * keeps the request in pendingSoundType and pendingItemId and asks for the permission,
	 * possibly after a confirm dialog. onRequestPermissionsResult finishes the request, using the
	 * menu group constant as the request code.
	 */
	private void applySoundWithPermission(int requestCode, int itemId)
	{
		pendingSoundType = requestCode;
		pendingItemId = itemId;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingSoundType as the request code, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
								ActivityCompat.requestPermissions(Audio461191.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or cancelling the explanation dialog drops the pending
								// request, so a later permission result cannot act on it.
								pendingSoundType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingItemId = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			// Returns with the pending request still set; it is consumed and cleared when the
			// permission result arrives.
			return;
		}

		// Permission has already been granted.
		switch (requestCode)
		{
			case MENU_CONTEXT_SET_AS_RINGTONE:
				setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_CONTEXT_SET_AS_NOTIFICATION:
				setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_CONTEXT_SET_AS_ALARM:
				setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingSoundType = -1;
		pendingItemId = -1;
	}

	// Load the saved playlist if it is not older than maxAge.
	private void loadPlaylistFile(long maxAge)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.action.LOAD", null, this, Audio461191_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461191_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	// Fill the track info fields from a stream's metadata.
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// The comparison is by reference, so only the shared empty-info instance counts as "no
		// metadata".
		if (info != null && info != TrackInfo2.emptyStreamInfo())
		{
			String separator = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
			// then "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// A non-zero status reads as online; listener counts and bitrate follow, one per line.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
				getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
				getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
				getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Streams have no tag data, so artist, album and year are cleared and their dialog rows
		// are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a metadata lookup: it clears the task and pending item, then on the UI thread removes
	 * the progress dialog, fills the info fields and shows dialog 2. A null info shows just the
	 * item's title and description.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog rather than dismiss, so the next lookup builds a new progress
					// dialog and onPrepareDialog runs for it.
					removeDialog(3);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sequential mode shows the shuffle icon in the icon colour and shuffle mode tints the current
	 * drawable with the accent colour; any other mode resets to the plain icon.
	 */
	private void applyShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			Drawable drawable;
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					color = iconColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local and service playlists, updates the indicator, saves the mode
	 * and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Shuffle mode is applied to both the local and the service playlists.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when its order differs from the local list's.
			// When both fields hold the same object, it was shuffled just above and is not
			// shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) servicePlaylist.shuffle();
		}

		applyShuffleIcon(mode);
		// Save the mode in case the user returns.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name under PLAYLIST_MODE; loadShuffleMode turns it back with
				// valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	private void applyRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			Drawable drawable;
			int color;
			switch (mode)
			{
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(drawable);
					color = iconColor;
					break;

				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					button.setImageDrawable(drawable);
					color = accentColor;
					break;

				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode and the local list through its field, then
	 * the indicator is redrawn and the mode saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Repeat mode is applied to both the service and the local playlist.
		if (audioService != null) audioService.setRepeatMode(mode);

		if (playlist != null) playlist.repeatMode = mode;

		applyRepeatIcon(mode);
		// Save the mode in case the user returns.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Play is shown unless the service is playing and plays this activity's list, so playback
		// of another list shows Play here.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is null or empty; otherwise the file
		// is looked up in the service's cache directory.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	// Returns true if the given URL differs from the last one that failed.
	private boolean isNewBadHtml(String html)
	{
		// A null URL counts as not new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request and asks to open the system write-settings screen for this package; the
	 * screen returns to onActivityResult with request code 50, which retries the request.
	 */
	private void requestWriteSettingsWithDialog(int requestCode, int itemId)
	{
		pendingSoundType = requestCode;
		pendingItemId = itemId;

		// If the user agrees, open the settings screen and continue in onActivityResult().
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
						// Request code 50 is the value onActivityResult matches to resume the
						// pending sound request.
						startActivityForResult(settingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingItemId = -1;
			}
		});
	}

	// Hand the given playlist to the service, keeping the current track if the service plays an equivalent list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				// Once the service already holds the local playlist object, the track index is not
				// searched again; only the playback state is copied.
				if (!servicePlaylist.isSameObject((Object)playlist))
				{
					// Returning here leaves the service's own, unrelated playlist untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the service's
					// current item; otherwise the new list is searched by item and then by URI.
					// Example: the service plays URI u at index 4 of its list, and the new list
					// holds u at index 2, so index 2 becomes current.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached when the service had no playlist too, so the service always ends up holding
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the text of the one showing instead
			// of queueing another.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A fallback of -1 derives the accent from the toolbar theme's background; any other value is
	 * used as the accent. The icon colour is then derived from the toolbar background and the
	 * accent.
	 */
	private void applyThemeColors(int fallback)
	{
		if (fallback == -1)
		{
			int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resource != 0)
			{
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, resource));
			}
		}
		else
		{
			accentColor = fallback;
		}

		// Without a toolbar theme resource the icons simply use the accent.
		iconColor = accentColor;

		// Icons are based on the toolbar theme color compared to the accent color.
		int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resource != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, resource), accentColor);
		}

		// Transport buttons, title and time texts take the accent colour; the shuffle and repeat
		// indicators take the icon colour, and their apply methods recolour them by mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order external storage, the playlist, the index, live streams, and telephony for
	 * ringtones, each failing with its own toast. Only then does it hand the item, folder and type
	 * to SetRingtoneService, whose result comes back as a local broadcast to SetRingtoneReceiver.
	 */
	private void setSoundFromItem(int id, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Makes index current in the local list, gives that list to the service and starts playback
	 * there with a TRACK_INDEX extra. It binds with the same intent when no binding exists yet;
	 * otherwise it refreshes the controls.
	 */
	private void playItemAt(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adaptor = (PlaylistAdapter)recyclerView.getAdapter();

		// The item comes from the adapter's list, and nothing happens without an item or a
		// service.
		AudioItem item = adaptor != null ? (AudioItem)adaptor.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so setTrackTitle looks the title view up again.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				// The connection's onServiceConnected then refreshes the seek bar, so
				// updateSeekBar is called directly only when already bound.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private static String getEventName()
	{
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types used by setSoundFromItem are accepted; any
				// other type throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	private void setTrackTitle(String title)
	{
		// Stored even when the view is missing, so the text survives into the saved instance
		// state.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void expandPlaylist()
	{
		// The PlaylistManager broadcasts PLAYLIST_EXPANDED when the expansion is finished.
		Intent serviceIntent = new Intent("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461191_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Audio461191/playlist_18";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio461191_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461191_track_files);
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461191_track_titles);
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461191_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461191_track_types);
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461191_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved
	 * scroll, then handles any pending auto-play. Auto-play needs both a playlist and a service;
	 * without them the index waits for onServiceConnected.
	 */
	public void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;

		// Create the list adapter if it doesn't already exist, or reload the list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461191));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: autoPlayIndex 3 with the service stopped plays track 3; with the
				// service playing anything, or paused on this same list, nothing starts.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playItemAt(autoPlayIndex);
				autoPlayIndex = -1; // even if auto-start didn't work, don't try it again.
			}
			else
			{
				if (!pendingAutoRefresh) return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playItemAt(0);
			}

			pendingAutoRefresh = false;
		}
	}

	/**
	 * Playback modes live in this named store; the list scroll and track position use the
	 * activity's own getPreferences store instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// Get the repeat/shuffle modes based on saved preferences, if any.
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// As for the repeat mode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to position 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// Save the list position scroll index in the preferences.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0.
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// The playback state name and current index are stored next to the scroll
						// index in the same commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// False while unbound, before a playlist exists, or when the service plays a list that is
		// not the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no runtime write-settings permission, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		// Only offer the ringtone option if the device has telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables
		// the ringtone entry.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlinking()
	{
		if (blinker != null) blinker.start();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present it expands its action view at once; otherwise
	 * startProgressWhenReady makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation()
	{
		boolean returnNow = false;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			returnNow = true;
		}

		// Start the animation once the refresh action is ready.
		startProgressWhenReady = !returnNow;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	// Update seek bar if we have one and we're playing.
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				// The duration becomes the bar's maximum, so progress values are positions in the
				// same unit as getCurrentPosition.
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when there is none yet or
				// it still reads no_track.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getCurrentPosition();

				String currentPosition;
				if (position != -1)
				{
					seekBar.setProgress(position);
					currentPosition = TimeFormatter.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					currentPosition = "0:00";
				}

				setCurrentTimeText(currentPosition);
				int length = audioService.getDuration();
				String trackTime = (length != -1) ? TimeFormatter.formatTime(length) : "0:00";
				setTotalTimeText(trackTime);

				// Starts the one-second progress loop; progressUpdater stops rescheduling itself
				// once the service stops playing.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Handle user-initiated position (seek) changes.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar skbProgress, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the drag in either case.
						if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar skbProgress)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar skbProgress)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// Not playing this playlist: reset the controls.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist goes to the manager through its static current playlist first, then the SAVE
	 * command writes it to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.action.SAVE", null, this, Audio461191_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461191_playlist.json");

		Audio461191_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void updateModeIcons()
	{
		applyShuffleIcon(getShuffleMode());
		applyRepeatIcon(getRepeatMode());
	}

	private void stopBlinking()
	{
		// Needs currentTimeView so it can leave the time visible after the last blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A click plays the tapped track; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int which)
	{
		if (which < 0) return;
		playItemAt(which);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Long-click handler for track item.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int which)
	{
		if (playlist != null && playlist.isValidIndex(which))
		{
			AudioItem item = playlist.getItem(which);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_CONTEXT_GET_TRACK_INFO, which, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only add the remaining menu items if the features are enabled
			if (ringtoneEnabled && hasTelephony())
				menu.add(MENU_CONTEXT_SET_AS_RINGTONE, which, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_CONTEXT_SET_AS_NOTIFICATION, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_CONTEXT_SET_AS_ALARM, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_CONTEXT_SHARE_TRACK, which, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio461191_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. When writing is now allowed the
	 * pending request runs again through applySoundWithPermission, which may still ask for storage
	 * permission; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Try again.
				if (pendingSoundType != -1 && pendingItemId != -1) applySoundWithPermission(pendingSoundType, pendingItemId);
			}
			else
			{
				pendingSoundType = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current track, or index 0 without a playlist.
					intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and Next go through the service only while it plays this list;
				// otherwise they move the local current index and redraw the list without starting
				// playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move within the local playlist and refresh the list.
					if (playlist != null)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move within the local playlist and refresh the list.
					if (playlist != null)
					{
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set by onCreateItemContextMenu; -1 marks an item not
		// built there, which goes to the superclass.
		final int local = item.getItemId();
		if (local == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case MENU_CONTEXT_GET_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(local);
					if (trackItem != null)
					{
						pendingItem = trackItem; // So onPrepareDialog can hand it to the task.
						showDialog(3);
					}
				}
				break;

			case MENU_CONTEXT_SET_AS_RINGTONE:
				// The write-settings check comes first, and the storage permission is handled
				// inside applySoundWithPermission.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						applySoundWithPermission(MENU_CONTEXT_SET_AS_RINGTONE, local);
					else
						requestWriteSettingsWithDialog(MENU_CONTEXT_SET_AS_RINGTONE, local);
				}
				break;

			case MENU_CONTEXT_SET_AS_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						applySoundWithPermission(MENU_CONTEXT_SET_AS_NOTIFICATION, local);
					else
						requestWriteSettingsWithDialog(MENU_CONTEXT_SET_AS_NOTIFICATION, local);
				}
				break;

			case MENU_CONTEXT_SET_AS_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						applySoundWithPermission(MENU_CONTEXT_SET_AS_ALARM, local);
					else
						requestWriteSettingsWithDialog(MENU_CONTEXT_SET_AS_ALARM, local);
				}
				break;

			case MENU_CONTEXT_SHARE_TRACK:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(local);
						if (trackItem != null)
						{
							// An empty description falls back to the listening_to text with the
							// fallback title.
							String shareText = describeTrack(trackItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeId));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) startActivity(sendIntent);
				}
				break;

			// Downloadable, non-live tracks only. A play intent for the service is wrapped in a
			// PendingIntent and passed with the download, so the finished file plays
			// automatically.
			case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(local);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent apart from earlier ones;
						// with equal codes and equal intents, getService would return the existing
						// one with its old extras.
						int requestCode = IdGenerator.nextId();
						final Playlist current = playlist;
						final String title = trackItem.title;
						Intent intent = new Intent("com.mivorio.dev717264.app887920.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", local);
						intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
						if (current != null)
							intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", current.id);
						intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461191_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);

						Intent loadPlaylistIntent = Audio461191_PlaylistManager.createLoadIntent(this, "Audio461191_playlist.json");
						// Also passes a PendingIntent that reloads this activity's playlist file,
						// using its own request code.
						intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download is started through an intent carrying the play
							// PendingIntent.
							if (cacheService != null)
								cacheService.download(trackItem.uri, false, true, playIntent);
							else
							{
								// Start downloading with a play intent that will automatically play the file.
								Intent downloadIntent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Same eligibility as download-and-play, but with AUTOPLAY false and no play intent,
			// so the file is only cached.
			case MENU_CONTEXT_DOWNLOAD_TO_CACHE:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(local);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(trackItem.uri);
						else
						{
							// This should not start playing, so no play intent.
							Intent intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case MENU_CONTEXT_REMOVE_FROM_CACHE:
				// Needs a bound cache service; the download for the track's URI is cancelled.
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(local);
					if (trackItem != null) cacheService.cancelDownload(trackItem.uri);
				}
				break;

			case MENU_CONTEXT_PLAY:
			case MENU_CONTEXT_PLAY_FROM_URL:
				playItemAt(local);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_CONTEXT_PLAY_CMD_PAUSE:
				// Pause and stop act only on the service's current track of this same playlist;
				// any other row is ignored.
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(local)))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_CONTEXT_PLAY_CMD_STOP:
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(local)))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_CONTEXT_PLAY_CMD_RESTART:
				if (audioService != null && playlist != null)
				{
					boolean needUpdate = false;

					// Restart this track if it's the current one; otherwise just reset its saved position.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(local))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(local), 0);

						needUpdate = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(local), 0);
						needUpdate = true;
					}

					if (needUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENU_CONTEXT_DELETE_CACHED_FILE_ONLY:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(local);
					if (trackItem != null)
					{
						// A bound cache service deletes directly; otherwise a DELETE intent goes
						// to the cache service.
						if (cacheService != null)
							cacheService.deleteDownload(trackItem.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev717264.app887920.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Wires the controls and list, restores saved state, reads the auto-play index, then gets a
	 * playlist in one of three ways. It waits for a load or expansion already in progress, loads
	 * the saved file for expandable lists, or builds the list from resources right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461191_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub must be inflated before the control buttons below can be found;
			// setInflatedId(-1) keeps whatever id the inflated layout declares.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Get the recycler view and create a linear layout manager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept when already set, so it is resolved only once per instance.
		if (themeId == -1) themeId = FallbackTitle.getTitleId(this);

		// Restore variables here. See onSaveInstanceState.
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was running, which also counts as getting track
			// info for the load age below.
			if (pendingItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		// See if there's an auto-play index in the intent.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoRefresh = false;

		// While the manager is busy, no second load starts; the activity waits for its broadcast,
		// and the refresh animation runs only for an expansion.
		if (Audio461191_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// Recomputed only on a fresh start; after recreation the saved flags are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461191_track_types, R.array.Audio461191_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist is being expanded, start the refresh progress.
			if (Audio461191_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461191_track_types, R.array.Audio461191_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Only use a saved playlist that is at most a day old, unless the activity is being restored with track info.
				loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				// This playlist is not expandable, so set it up now.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio461191/playlist_18";
				expander = expander.addTracks(this, R.array.Audio461191_track_files, R.array.Audio461191_track_titles,
					R.array.Audio461191_track_descriptions,
					R.array.Audio461191_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}

		// Let the hardware volume control adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add banner ad here if there is one.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 makes applyThemeColors derive colours from the toolbar theme; onToolbarSwatchReady
		// reapplies them later.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 shows track info and 3 shows progress while it is fetched. Each is
	 * created once and refreshed in onPrepareDialog on every show; removeDialog(3) discards the
	 * progress dialog so the next lookup builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // track info
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface di, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;

			case 3: // getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running info task and drops the
				// pending item.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown as an action; otherwise it is
		// removed.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; a refresh started earlier begins animating
		// now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The info task is cancelled with interruption so its callback does not show dialogs for a
		// destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// Saves the scroll position first, so the rebuilt list can return to the same
				// rows.
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.share:
				String shareText = "";
				// Text priority: the service's now-playing text plus the current item's shareable
				// URI, then the local current track's description, then the fallback title.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, FallbackTitle.getTitle(this, themeId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				result = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;

			default:
				break;
		}

		// Unhandled items, and handled ones that leave result false, also reach the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Save the scroll index in case the playlist is changed.
		saveListScroll();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each optional field shows its heading, divider line and text only when it is non-empty;
		// otherwise all three are hidden.
		if (id == 2) // track info
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading), line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the dialog lays out its text;
							// scrolling earlier would have no content height.
							scroll.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) // get track info
		{
			// Chooses the lookup by track type. Live streams use MetadataFetchTask unless their
			// URL failed before, assets read tags from an AssetFileDescriptor, and other tracks
			// use StreamInfoTask. All of them end in dialog 2.
			final AudioItem trackItem = pendingItem;
			if (trackItem != null)
			{
				if (trackItem.trackType.isLiveStream())
				{
					// A URL recorded in lastBadHtml is not fetched again; it goes straight to
					// dialog 2 with empty stream info.
					if (isNewBadHtml(trackItem.uri))
					{
						pendingItem = trackItem;

						// Read the stream's metadata.
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback()
						{
							@Override
							public void onLoaded(TrackInfo2 info)
							{
								// showTrackInfo posts to the handler, so the dialogs change on the
								// UI thread whatever thread calls back.
								showTrackInfo(trackItem, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only codes -3 and -1 keep the url, so that stream is not fetched again.
								if (code == -3 || code == -1) lastBadHtml = url;
							}
						});

						infoTask = task;
						task.execute(new String[]{trackItem.uri});
						return;
					}

					showTrackInfo(trackItem, TrackInfo2.emptyStreamInfo());
					return;
				}

				pendingItem = trackItem;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// Null when the tags could not be read: then no tag is known.
						if (info == null) info = new TrackInfo();
						infoTask = null;
						pendingItem = null;
						removeDialog(3);

						// Falls back to the item's title when the tags give none; missing artist,
						// album or year stay empty and their rows are hidden.
						trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : trackItem.title;
						trackInfoAlbum = info.album;
						trackInfoArtist = info.artist;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
					}
				};

				if (trackItem.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					infoTask = task;
					try
					{
						// The asset folder name is optional.
						String fileName = trackItem.uri;
						String folderName = playlist != null ? playlist.folder : null;
						// Example: folder "Audio461191/playlist_18" and file "a.mp3" open
						// "Audio461191/playlist_18/a.mp3"; with no folder the file name is used
						// alone.
						String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened still closes the lookup, showing only the
						// item's own title and description.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(trackItem, null);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{trackItem.uri});
				return;
			}

			// Nothing to get: remove the progress dialog.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check the submenu items according to the modes
		MenuItem subItem;
		SubMenu subMenu;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				subItem = subMenu.findItem(id);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the menu group constants stored by applySoundWithPermission, and the
	 * item comes from pendingItemId. The pending request is cleared afterwards in every case,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_CONTEXT_SET_AS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_CONTEXT_SET_AS_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_CONTEXT_SET_AS_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingSoundType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// EXPANDED status re-runs the expansion. SAVED, or a null playlist, reloads the file if it
		// is at most 86,400,000 ms (one day) old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio461191_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED || playlist == null)
			{
				loadPlaylistFile(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks the instance as retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// The key "LastBad7Html" must match the one onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the scroll position of the track info dialog.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the player and cache services, registers the three local
	 * receivers, and refreshes the controls. The null and flag checks keep a second onStart from
	 * binding or registering twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The player service is bound with a START action; bindRequested stays set until onStop so
		// a pending bind is not repeated.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887920.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Uses bindService's return value, so a failed bind leaves cacheBound false and onStop
			// does not unbind.
			cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887920.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// Registered with LocalBroadcastManager, so these receivers get only broadcasts
				// sent through the same local manager.
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls now; onServiceConnected does it again once the service is known.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task, unbinds, unregisters the receivers and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Save the playlist if it is expandable and not already being saved.
		if (playlistExpandable && !Audio461191_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// bindRequested also counts, since a bind may be pending without a connection yet.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear views.
		stopBlinking();
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the music controls' background unchanged; the fallback colour
	 * then goes to applyThemeColors, where -1 means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int fallbackColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColors(fallbackColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the results of SetRingtoneService requests started by setSoundFromItem; onStart
	 * registers it for RINGTONE_SET and ERROR.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns PlaylistManager broadcasts into local state. Loaded or expanded lists are adopted, a
	 * missing saved list starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new playlist to the service if it has no playlist or plays this one.
				boolean serviceUsesPlaylist = true;
				// Decided against the old local playlist, before it is replaced: the service
				// follows the new list when it has none or plays the same one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					serviceUsesPlaylist = false;

				// The saved modes are read before the swap, because the fallbacks in getRepeatMode
				// and getShuffleMode look at the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio461191_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded list is saved again straight away through the manager.
					savePlaylist();

					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There's no saved playlist.
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceUsesPlaylist = true;
				// As for a loaded list, but without the extra save, because the expansion request
				// already asked the manager to save afterwards.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					serviceUsesPlaylist = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio461191_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887920.Audio461191.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from player broadcasts, and only while the service plays this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If we're not playing the current playlist, somebody else has control of the audio engine.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
				// The state travels as an enum name and is turned back with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// The adapter needs to be updated whenever the state changes.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list so row indicators follow the player.
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. After a stop, non-empty text clears the title
				// instead, unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		Audio461191 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean touched = false;
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Cached files count only while the network state reports availability; otherwise
				// downloaded entries are marked not downloaded.
				boolean cacheUsable = NetworkState.isAvailable();
				boolean downloadingAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean sameList = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in, so no row of
					// this list matches the current item.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// The cancel flag is checked on each pass, so onStop's cancel ends the loop
					// early.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null) continue;
						String url = item.uri;
						boolean sameItem = item.isSameAs(currentItem);

						if (activity.cacheService.contains(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								// Example: an entry marked downloaded whose file is missing from
								// the cache directory loses its downloaded flag.
								if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setDownloaded(url, false);
									touched = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// The state says DOWNLOADED but the flag does not: the flag is set
								// when the file exists, otherwise the state returns to NONE.
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
									activity.cacheService.setDownloaded(url, true);
								else
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
								touched = true;
							}

							CacheItem.CacheState itemState = cacheItem.state;
							// Queued entries start downloading once downloads are allowed; live
							// streams and items that are not downloadable stay queued.
							if (downloadingAllowed && itemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.trackType.isLiveStream()) activity.cacheService.download(item.uri);
							}
							else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!sameList || !sameItem))
							{
								// This item is no longer being played from this list.
								activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
								touched = true;
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused; in any other player state it is left as it is.
						if (sameList && sameItem)
						{
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setState(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							}
							else
							{
								if (!activity.audioService.isPaused()) continue;
								activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
							}
							touched = true;
						}
					}
				}
				else
				{
					// Without a player service only the file checks run; every entry whose flag
					// already matches its file is skipped.
					int count = currentPlaylist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if (item == null) continue;
						String url = item.uri;
						if (activity.cacheService.contains(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) continue;
								activity.cacheService.setDownloaded(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
									activity.cacheService.setDownloaded(url, true);
								else
									activity.cacheService.setState(url, CacheItem.CacheState.NONE);
							}
							touched = true;
						}
					}
				}
			}
			return touched;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground; AsyncTask does not call this for a
			// cancelled task, and the check here covers cancellation as well.
			Boolean refreshList = (Boolean)result;
			if (!isCancelled() && refreshList && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
