/*
 * Shows a playlist in a RecyclerView and drives two bound services: an audio service that plays
 * tracks and a cache service that tracks downloads. The playlist is either built directly from
 * resource arrays or, when expandable, loaded, expanded and saved by a playlist manager service
 * that answers through local broadcasts handled by PlaylistManagerReceiver. Playback commands go
 * out as startService intents. State, position and title updates come back through
 * AudioServiceReceiver and count only while the service holds this same playlist. Services are
 * bound and receivers registered in onStart, and all are released in onStop. Context menu groups
 * set a track as a system sound after permission checks, share it, or show its info through
 * managed dialogs 3 (progress) and 2 (result).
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

public class Audio461202
	extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Text shown by the track-info dialog (id 2). The info loaders and showTrackInfo fill these
	 * fields, onSaveInstanceState stores them, and onCreate reads them back, so the dialog can be
	 * refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is captured only when state is saved while
	 * the dialog is showing, is reapplied after layout in onPrepareDialog, and is reset to 0 for
	 * every new result.
	 */
	int trackInfoScrollY;
	/**
	 * Uri of the last live stream whose metadata fetch reported code -3 or -1. isCachedFile
	 * returns false for exactly this uri, so asking again shows empty stream info without
	 * fetching. It is volatile, so a write made on any thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's own playlist, null until it is built or loaded. onServiceConnected can
	 * replace it with the service's instance of the same playlist, and PlaylistManagerReceiver
	 * with the manager's copy.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle. It is saved in state, and several paths compare it with
	 * the no_track string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	/**
	 * Each tick of the timer flips blinkVisible and applies the result to the current-time view,
	 * so a paused position flashes. It is started when a Paused state is seen for this playlist.
	 * startBlinking stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// toggle the current time to make it blink
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
	 * expands the refresh item. It is kept across recreation through saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * comes through the manager, so the user can ask for a fresh expansion.
	 */
	private boolean refreshNeeded;
	/**
	 * Chooses the playlist source. When true, loading, saving and expanding go through the
	 * playlist manager service; otherwise the playlist is built once from resource arrays in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is read only
	 * on a fresh start and consumed once by whichever of onServiceConnected or refreshPlaylistView
	 * first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, the first track is started once the service and
	 * playlist are both ready. Each path that acts on it clears it.
	 */
	private boolean pendingRefresh;
	private boolean blinkVisible = false;
	private boolean activityRetained;
	/**
	 * Refresh menu item, or null while the menu is not built or when refresh was removed.
	 * showRefreshAction and hideRefreshAction expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Bound to the looper of the thread that creates the activity. It is used to run dialog
	 * changes and results after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * On connection it reads the service from the binder, refreshes the controls and resumes
	 * blinking if this playlist is paused. It then reconciles playlists: a non-empty service
	 * playlist that is the same playlist replaces the activity's copy, while a missing or empty
	 * one is replaced by the activity's playlist. Finally it starts any pending auto-play track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Called when the connection with the service is established
			ServiceBinder binder = (ServiceBinder) service;
			// serviceReference may give null, so each step below checks audioService again before
			// using it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerControls();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					// A non-empty service playlist that is a different playlist is left untouched
					// here; only an empty or missing one is handed this activity's playlist.
					if (p != null && p.size() != 0)
					{
						if (playlist.isSamePlaylist(p))
						{
							// Adopting the service's instance makes the list show the same current
							// index and playback state the service is working with. Retries are
							// reset and auto-resume is turned off, as every other hand-over does.
							playlist = p;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(p);
							}
						}
					}
					else
					{
						// the audio service has no playlist yet, so give it this one
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					}

					// autoPlayTrack takes priority over pendingRefresh. Both are cleared so that
					// refreshPlaylistView does not start playback a second time.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					}
					else if (pendingRefresh)
					{
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}

			// The icons are redrawn once a service exists, because both mode getters can fall back
			// to the service's mode.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared. audioService and serviceBinding keep their values,
			// so onStop still unbinds.
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued and left true until onStop. onStart therefore never binds
	 * twice, and onStop unbinds even if the connection callback never arrived.
	 */
	private boolean serviceBinding = false;
	/**
	 * Feature switches: the first four gate both the context menu entries and their handlers;
	 * shareActionEnabled decides whether the toolbar share item is shown or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * -1 until onCreate fills it from FallbackTitle.getTitleId. It is passed to
	 * FallbackTitle.getTitle when a share text would otherwise be empty.
	 */
	int accentColor = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * One Toast is reused by showToast, so each new message replaces the text of the same toast
	 * instead of creating another one.
	 */
	private Toast toast = null;
	/**
	 * Swatch colour from onToolbarSwatchReady, applied as the background of the music controls
	 * bar.
	 */
	private int toolbarColor;

	private static boolean firstLaunch = true;
	private static MivorioActivity.ThemeHelper appChecker = new MivorioActivity.ThemeHelper();

	/**
	 * Tints for the player controls. Both start at the same fixed value until applyToolbarColors
	 * runs. secondaryColor marks inactive shuffle and repeat indicators; primaryColor is used for
	 * active ones and for the other controls.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cache reconciliation started each time the cache service connects. onStop cancels it and
	 * drops the reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Polls the service position once per second. It reposts itself only while the service reports
	 * playing, so the chain ends when playback pauses or stops, or when onStop has cleared
	 * seekBar. A position of -1 is shown as 0:00.
	 */
	private Runnable updateProgressTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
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
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(updateProgressTask, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Runs in the background to bring the cache service's per-item records in line with the files
	 * on disk and with the track the service is playing. It returns true when any record changed.
	 * The activity field must be set before execute, as cacheConnection does.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Void, Boolean>
	{
		Audio461202 activity;

		@Override
		protected Boolean doInBackground(Object... arg0)
		{
			Playlist list = activity.playlist;
			boolean changed = false;

			if (list != null && activity.audioCacheService != null)
			{
				// When NetworkState.isAvailable() is false, every downloaded record is treated as
				// having no file. downloadOption controls whether queued items start downloading.
				boolean cacheUsable = NetworkState.isAvailable();
				boolean downloadOption = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// isPlaying means only that the service holds this playlist. When it does not,
					// currentTrack is AudioItem.empty(), and each item is compared against that
					// placeholder.
					boolean isPlaying = list.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					changed = false;
					for (int i = 0, n = list.size(); i < n; ++i)
					{
						// Cancellation is checked per item, so the cancel issued in onStop ends
						// the loop early.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String fname = item.uri;
							boolean isCurrentItem = item.isSameAs(currentTrack);
							if (activity.audioCacheService.contains(fname))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fname);
								// downloaded and state are checked as a pair. Example: downloaded
								// false, state DOWNLOADED and the file present gives
								// setDownloaded(true). The same record with the file absent gives
								// state NONE. Either way changed becomes true so the rows redraw.
								if (cacheItem.downloaded)
								{
									// cached file is missing; update the status to match
									if (!cacheUsable || !activity.isCacheFilePresent(cacheItem.path))
									{
										activity.audioCacheService.setDownloaded(fname, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!cacheUsable || !activity.isCacheFilePresent(cacheItem.path))
									{
										// downloaded file is missing; reset the status
										activity.audioCacheService.setState(fname, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setDownloaded(fname, true);
									}
									changed = true;
								}

								// A QUEUED item starts downloading only when downloads are allowed
								// and the item is downloadable and not a live stream. A PLAYING or
								// STREAMING record for any item other than the service's current
								// track is reset to STOPPED, so only the current track keeps a
								// playing state.
								CacheItem.CacheState cs = cacheItem.state;
								if (downloadOption && cs == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaying || !isCurrentItem)
									{
										// the item is not the one being played, so reset it to 'stopped'
										activity.audioCacheService.setState(fname, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// record as it is. This runs whether or not the cache already had a
							// record for the uri.
							if (isPlaying && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(fname, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(fname, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(fname, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file-presence checks run. Consistent
					// records reach continue and leave changed alone. Example: downloaded true
					// with the file present is skipped, as is any record that is neither
					// downloaded nor in the DOWNLOADED state.
					changed = false;
					for (int i = 0, n = list.size(); i < n; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String fname = item.uri;
							if (activity.audioCacheService.contains(fname))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fname);
								if (cacheItem.downloaded)
								{
									// cached file is missing; update the status to match
									if (!cacheUsable || !activity.isCacheFilePresent(cacheItem.path))
									{
										activity.audioCacheService.setDownloaded(fname, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!cacheUsable || !activity.isCacheFilePresent(cacheItem.path))
									{
										activity.audioCacheService.setState(fname, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setDownloaded(fname, true);
									}
								}
								else
								{
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cs = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * A true result redraws every row so the updated cache states appear. A cancelled task's
		 * result is ignored.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and a file with that
	 * relative path exists under the cache directory. The background task calls it for each cached
	 * record.
	 */
	private boolean isCacheFilePresent(String file)
	{
		return audioCacheService != null && file != null && file.length() > 0
			&& new File(audioCacheService.getCacheDirectory(), file).exists();
	}

	/**
	 * Builds the share text for a track. Title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". A stream also gets a space and its uri appended. With no title, the uri alone is
	 * used, and if that is empty too an empty string is returned.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String t = item.title;
			if (t != null && t.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistOK = artist != null && artist.length() > 0;
				boolean albumOK = album != null && album.length() > 0;
				boolean yearOK = year != null && year.length() > 0;
				// Fields are joined in the order artist, album, year and empty ones are skipped.
				// Example: only album "B" and year "1999" gives "Song (B, 1999)"; only the year
				// gives "Song (1999)".
				if (artistOK || albumOK || yearOK)
				{
					t += " (";
					if (artistOK)
					{
						t += artist;

						if (albumOK)
							t += ", " + album;

						if (yearOK)
							t += ", " + year;
					}
					else if (albumOK)
					{
						t += album;
						if (yearOK)
							t += ", " + year;
					}
					else if (yearOK)
						t += year;

					t += ")";
				}
				if (item.hasShareableUri())
				{
					// the full title is needed, so include additional stream info
					if (t.length() > 0)
						t += " ";
					t += item.uri;
				}
				title = t;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					title = item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to string resource. An empty one stays
		// empty, so callers can substitute the fallback title.
		return title.length() == 0 ? "" : getString(R.string.listening_to, title);
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indices are ignored; any other index is handed to playTrack, which sets it as
		// current and asks the service to play it.
		if (index < 0)
			return;
		playTrack(index);
		logAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the track index; onContextItemSelected decodes both. An
	 * invalid index adds neither a header nor entries. The ringtone entry appears only on devices
	 * that report a phone type.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		AudioItem item = null;

		if (playlist != null && playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True for any non-null uri except the one stored in lastBadHtml. onPrepareDialog uses it to
	 * decide whether a live stream's metadata is fetched or empty stream info is shown right away.
	 */
	private boolean isCachedFile(String file)
	{
		if (file != null && !file.equals(lastBadHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * On connection it calls mergeAndDelete on the shared cache file name before switching the
	 * service to this activity's own cache file. It then starts a fresh CacheSyncTask bound to
	 * this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Called when the connection with the service is established
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.setCacheFile("Audio461202_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio461202.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Called when the connection with the service disconnects unexpectedly
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Set from the bindService result in onStart, so a failed bind is not unbound in onStop. The
	 * connection callback also sets it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private TrackInfoLoader pendingLoader;
	/**
	 * The info loader that is currently running. It is cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and read by onPrepareDialog
	 * to start the load. It is saved in state under "GettingTrackInfo" and cleared once a result
	 * is shown.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * True while dialog 2 should show track details. The dialog's OK and cancel handlers clear it.
	 * It is saved in state, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	@Override
	protected void onToolbarSwatchReady(int color, int foregroundColor)
	{
		// -1 means no swatch colour, so the controls bar keeps its background. The foreground
		// colour is passed on either way, and -1 there makes applyToolbarColors derive the colour
		// from the theme.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null)
			{
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * Works out primaryColor from the argument, or from the foreground for the theme's toolbar
	 * background when the argument is -1. If the argument is -1 and the theme attribute resolves
	 * to 0, primaryColor keeps its previous value. secondaryColor is derived from the theme
	 * background and primaryColor, or equals primaryColor without a theme. Views missing from the
	 * layout are skipped.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0)
			{
				int dark = ThemeUtils.getThemeBackgroundColor(this, toolbar_theme);
				color = primaryColor = ThemeUtils.getForegroundColor(dark);
			}
		}
		else
		{
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0)
		{
			int dark = ThemeUtils.getThemeBackgroundColor(this, toolbar_theme);
			secondaryColor = ThemeUtils.getSecondaryColor(dark, primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeView = (TextView) findViewById(R.id.track_title);
		if (timeView != null)
			timeView.setTextColor(primaryColor);

		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null)
			timeView.setTextColor(primaryColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The controls stub must be inflated before the buttons are looked up, since play, pause,
		// prev, next and the indicators live in the inflated layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461202_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id declared in its own layout.
			stub.setInflatedId(ViewStub.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only once; a value other than -1 is kept.
		if (accentColor == -1)
		{
			accentColor = FallbackTitle.getTitleId(this);
		}

		// These keys must match the ones written in onSaveInstanceState, including the spelling
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreating the activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// maximum age of 86400000 ms (24 hours), or 0 while track info is showing or pending. A
		// fixed playlist is built here from the resource arrays in folder
		// "Audio461202/playlist_26" and shown at once.
		if (!Audio461202_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461202_track_types, R.array.Audio461202_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long timeout = showingTrackInfo || trackInfoItem != null ? 0L : 86400000L;
				loadPlaylist(timeout);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio461202/playlist_26";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio461202_track_files, R.array.Audio461202_track_titles, R.array.Audio461202_track_descriptions, R.array.Audio461202_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the playlist arrives later through the receiver
			// registered in onStart. A fresh start recomputes whether the list is expandable; a
			// recreated activity keeps the restored flags. The refresh progress is shown if an
			// expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461202_track_types, R.array.Audio461202_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio461202_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, banner);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take its colours from the theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * OFF draws the plain icon in secondaryColor. ONE_TRACK draws the repeat-one icon, and
	 * ALL_TRACKS the plain icon, both ending tinted with primaryColor. Any other value gets the
	 * plain icon in secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;

			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the activity's playlist and the icon, then stores it under
	 * "REPEAT_MODE" with a synchronous commit. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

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

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * The stored preference wins. Because it defaults to OFF's name, the playlist and service
	 * fallbacks apply only when no preferences object is returned. valueOf throws if the stored
	 * name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(name);
		}
		return null;
	}

	/**
	 * Switching to SHUFFLE reshuffles the activity's playlist; switching to SEQUENTIAL only sets
	 * the mode, and neither list is reordered. The service's playlist gets the same mode, and its
	 * order is changed only under the condition below.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist apl = null;
		if (audioService != null)
		{
			apl = audioService.getPlaylist();
		}
		if (apl != null)
		{
			apl.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// only reshuffle the service's playlist when it doesn't hold the same tracks
				if (playlist != null ? !apl.hasSameOrder(playlist) : true)
					apl.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * Same lookup order as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the
	 * stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(name);
		}
		return null;
	}

	private SharedPreferences getPrefs()
	{
		// The shuffle and repeat preferences live in this named file. The list position uses the
		// separate per-activity file from getPreferences.
		return getSharedPreferences("com.mivorio.dev717264.app887920.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code promptSettingsPermission uses for the system write-settings
		// screen. The result code is not checked because the permission is read directly. Without
		// the permission the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// permission has been granted, so retry the pending set operation
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					applyTrackSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission,
	 * both -1 when nothing is pending. The write-settings flow and the storage-permission flow
	 * share them.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types applyTrackSound passes when asking for storage
		// permission. The pending request is cleared after every result, granted, denied or
		// unrelated.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// The service is given this playlist first, so the play action starts from the
				// playlist's current index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
					startService(intent);
					logAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// pause or resume
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service is on this playlist, prev and next go to it. Otherwise only the
				// list's selection moves and the rows redraw.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// select the previous track, don't start playing it
					playlist.moveToPrevious();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// select the next track, don't start playing it
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between two states, while repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF. Each change is saved and confirmed with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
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
	public void onPause()
	{
		super.onPause();

		// remember the list position
		saveListPosition();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change retains the instance.
		activityRetained = false;
	}

	private void restoreListPosition()
	{
		// Scrolls to the index stored under "listIndex", or to the top when nothing was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		int listIndex = 0;
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0. The playback state name and
			// current index are written alongside, but only when a layout manager exists.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			// save the current view position so it can be restored when the user re-enters the activity
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, banner);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows. Otherwise the previously
		// saved offset is simply not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio461202_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static ThemeHelper with the key "material".
		return appChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String logAnalyticsEvent()
	{
		// Builds "audio_event" from the activity type name.
		return ("Audio".toLowerCase()) + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read each time the activity starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to LocalService
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent(
				"com.mivorio.dev717264.app887920.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.mivorio.dev717264.app887920.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so registrations never stack across start and stop cycles.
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887920.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before any service connects as well, which leaves the controls in their idle state
		// until onServiceConnected refreshes them.
		refreshPlayerControls();
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service holds the same playlist as this activity, whether or not
		// audio is running. It gates the broadcasts, the controls and prev/next routing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For managed playlists, an EXPANDED status triggers a new expansion. A SAVED status, or
		// having no playlist yet, reloads with the 24-hour maximum age. Other statuses leave the
		// playlist alone.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio461202_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED || playlist == null)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The playlist is handed back to the manager for saving unless a save is already
			// running.
			if (!Audio461202_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// The cache task is cancelled before the cache service is unbound, since it reads that
		// service.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes setTrackTitle and refreshPlayerControls look them up again. A
		// null seekBar also stops updateProgressTask from reposting.
		titleView = null;
		seekBar = null;
		startBlinking();
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// The loader is cancelled before super.onDestroy so it cannot deliver a result afterwards.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stops the blink timer and forces the current time visible. It does nothing until
	 * setCurrentTimeText has looked up currentTimeView.
	 */
	private void startBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (mi != null)
				{
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for managed playlists. Capturing it lets a progress
		// request made earlier be applied now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.refresh:
			handled = true;
			saveListPosition();
			expandPlaylist();
			logAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// The share text comes from the first available source: the prepared service's now-playing
		// text (unless it is no_track) plus any shareable uri; then buildNowPlayingText for the
		// playlist's current item; then the fallback title. Example: a service that is not
		// prepared and current index 2 share the text built for item 2.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null)
				{
					if (item2.hasShareableUri())
					{
						// the full title is needed, so include additional stream info
						if (text.length() > 0)
							text += " ";
						text += item2.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, FallbackTitle.getTitle(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;

		// Stop is sent to the service when one is bound; the item counts as handled either way.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent2 = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent2);
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem parent, item;
		SubMenu sub;

		// Checks the submenu entry matching each current mode, so the radio state follows changes
		// made with the toolbar buttons.
		parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null)
		{
			sub = parent.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selected = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sub.findItem(selected);
				if (item != null)
					item.setChecked(true);
			}
		}

		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null)
		{
			sub = parent.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selected = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					selected = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					selected = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = sub.findItem(selected);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index and the group id is the action. Id -1 means the item did
		// not come from the track menu, so the superclass handles it.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int grp = item.getGroupId();

		if (grp == 6)
		{
			if (playlist != null)
			{
				AudioItem aitem = playlist.getItem(index);
				if (aitem != null)
				{
					trackInfoItem = aitem;
					showDialog(3);
				}
			}
		}
		else if (grp == 1)
		{
			if (ringtoneEnabled)
			{
				// On Android M and later, writing settings must be allowed first. Without it,
				// promptSettingsPermission sends the user to the system screen and the request
				// resumes in onActivityResult.
				if (canWriteSettings())
				{
					applyTrackSound(1, index);
				}
				else
				{
					promptSettingsPermission(1, index);
				}
			}
		}
		else if (grp == 2)
		{
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					applyTrackSound(2, index);
				}
				else
				{
					promptSettingsPermission(2, index);
				}
			}
		}
		else if (grp == 3)
		{
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					applyTrackSound(3, index);
				}
				else
				{
					promptSettingsPermission(3, index);
				}
			}
		}
		else if (grp == 4)
		{
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(index);
					if (aitem != null)
					{
						String text = buildNowPlayingText(aitem);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, FallbackTitle.getTitle(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
				if (intent != null)
				{
					startActivity(intent);
				}
			}
		}
		else
		{
			// Audio service items
			switch (grp)
			{
			// Download the track, then play it: the play intent carries index, playlist id,
			// manager prefix, optional title and a pending load intent. It is wrapped in a
			// PendingIntent with a fresh id and given to the cache service, directly or through a
			// DOWNLOAD intent with AUTOPLAY true.
			case 11:
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(index);
					if (aitem != null)
					{
						if (aitem.isDownloadable() && !aitem.trackType.isLiveStream())
						{
							int notificationId = IdGenerator.nextId();
							Playlist p = playlist;
							String title = aitem.title;
							Intent playIntent = new Intent(
								"com.mivorio.dev717264.app887920.audio.action.PLAY",
								null,
								Audio461202.this,
								AudioService.class);
							playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);
							if (p != null)
							{
								playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_MANAGER_PREFIX", Audio461202_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev717264.app887920.extra.TITLE", title);
							}

							Intent loadIntent = Audio461202_PlaylistManager.createLoadIntent(this, "Audio461202_playlist.json");
							playIntent.putExtra("com.mivorio.dev717264.app887920.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

							PendingIntent pi = PendingIntent.getService(
								this,
								notificationId,
								playIntent,
								0);
							if (pi != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(aitem.uri, false, true, pi);
								}
								else
								{
									Intent i = new Intent(
										"com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
									i.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", aitem.uri);
									i.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", pi);
									startService(i);
								}
								logAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12: // download
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(index);
					if (aitem != null)
					{
						if (aitem.isDownloadable() && !aitem.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(aitem.uri);
							}
							else
							{
								Intent i = new Intent(
									"com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								i.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", aitem.uri);
								i.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem aitem = playlist.getItem(index);
					if (aitem != null)
					{
						audioCacheService.cancelDownload(aitem.uri);
					}
				}
				break;

			case 14: // play
				playTrack(index);
				logAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(index);
				logAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				// Pause and stop act only when the service is on this playlist and the chosen
				// index is the current one; otherwise nothing is sent.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(index))
					{
						// adjust the playlist before pausing
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(index))
					{
						// adjust the playlist before stopping
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track the service seeks to 0 and the stored progress is reset. For
			// any other track only the stored progress is reset, which needs the cache service.
			// Rows redraw only when something was reset.
			case 18: // restart
				if (audioService != null && playlist != null)
				{
					boolean ok = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// adjust the playlist before restarting
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						ok = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							ok = true;
						}
					}
					if (ok)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Without a bound cache service the delete is sent as a DELETE intent to
			// AudioCacheService.
			case 19: // delete download
				if (playlist != null)
				{
					AudioItem aitem = playlist.getItem(index);
					if (aitem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(aitem.uri);
						}
						else
						{
							Intent i = new Intent(
								"com.mivorio.dev717264.app887920.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							i.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", aitem.uri);
							startService(i);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Sound type doubles as the permission request code (1 to 3), which onRequestPermissionsResult
	 * maps back. With storage permission already granted, the sound is set immediately and the
	 * pending values are cleared. Otherwise the request waits for the permission result, after a
	 * rationale dialog when the system asks for one.
	 */
	private void applyTrackSound(int soundType, int index)
	{
		// remember the request until the permission has been granted
		pendingPermissionType = soundType;
		pendingTrackIndex = index;

		String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// alert the user that permission is being requested
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// allow permission request to be shown following user prompt
							String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							ActivityCompat.requestPermissions(Audio461202.this, perms, pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(msg, l, c);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, perms, soundType);
			}
		}
		else
		{
			switch (pendingPermissionType)
			{
			case 1:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Takes a RingtoneManager TYPE_ constant, not the 1 to 3 codes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type)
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private boolean canWriteSettings()
	{
		// Before Android M no special permission exists, so writing is treated as allowed.
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			// this is a Wi-Fi only device and it doesn't have a phone service
			return false;
		}
		return true;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setTrackAsSound(int index, int soundType)
	{
		// Checks storage, playlist, a valid index, a non-stream track and, for ringtones, a phone,
		// in that order, each with its own toast. The item, folder and type then go to
		// SetRingtoneService, whose result comes back as a RINGTONE_SET or ERROR broadcast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						// live streams can't be used as sounds
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						// devices without a phone can't set a ringtone
						String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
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
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50. Cancel, or
	 * dismissing the dialog, drops the pending request.
	 */
	private void promptSettingsPermission(int soundType, int index)
	{
		// remember what the user was doing until the permission is granted
		pendingPermissionType = soundType;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev717264.app887920"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, l, c);
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		// Both buttons share one click handler, which tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickHandler)
			.setNegativeButton(android.R.string.cancel, clickHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered in progressWhenReady and applied by
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev717264.app887920.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev717264.app887920.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is passed in
		// milliseconds.
		Intent intent = new Intent(
			"com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.action.LOAD",
			null,
			this,
			Audio461202_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461202_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.action.SAVE",
			null,
			this,
			Audio461202_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461202_playlist.json");
		// Only the file name travels in the intent; the playlist itself is handed over through the
		// manager's static current playlist before the service starts.
		Audio461202_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio461202_PlaylistManager.class);
		// The playlist built here carries only the folder, modes and owner class. The track
		// resource ids go in the intent for the manager to expand, and the result is saved
		// afterwards and announced as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
		p.folder = "Audio461202/playlist_26";
		p.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		p.shuffleMode = getShuffleMode();
		p.repeatMode = getRepeatMode();
		p.ownerClassName = getClass().getName();
		Audio461202_PlaylistManager.setCurrentPlaylist(p.build());
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461202_track_files);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461202_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461202_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461202_track_types);
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.FILENAME", "Audio461202_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// show the refresh progress while the playlist is expanded
		showRefreshAction();
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes, reconcile
	 * with the service and redraw. LOADED also saves the list, refreshes the controls and resumes
	 * blinking when paused. EXPANDED ends the refresh progress. NOT_LOADED starts an expansion
	 * instead.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it compares against the old list:
				// true when the service has no playlist or holds that same one.
				boolean sameAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio461202_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (sameAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerControls();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								// blink the current time to show that the player is paused
								if (blinkTask != null)
								{
									blinkTask.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio461202_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sameAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887920.Audio461202.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String val = intent.getStringExtra("com.mivorio.dev717264.app887920.PlaylistManager.extra.STATUS");
				if (val != null)
				{
					// valueOf throws if the status name is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes the screen, by ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(val);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Callers have already stored playlist2 in this.playlist. If the service holds another object
	 * that is not the same playlist, nothing is handed over. If it is the same playlist, the
	 * service's current track is carried over: the index is kept when it still points at that
	 * track, otherwise the track is searched by item and then by uri. Example: the track at
	 * service index 4 found at index 6 sets playlist2's index to 6.
	 */
	private void assignPlaylist(Playlist playlist2)
	{
		if (audioService != null && playlist2 != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				// prepareComparison runs before the playlist comparisons below.
				Playlist.prepareComparison();
				if (!current.isSameObject(this.playlist))
				{
					if (!current.isSamePlaylist(playlist2))
					{
						return;
					}
					// keep the track that the service is on
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist2.indexOf(item);
							if (index == -1)
							{
								index = playlist2.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist2.isValidIndex(index))
					{
						playlist2.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the list shows the same state. A
				// service without a playlist simply receives playlist2.
				playlist2.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist2);
			audioService.retryCount = 0;
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped while the service is not on this playlist, including when
			// no service is bound.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev717264.app887920.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887920.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or unknown. After the per-state
				// handling the rows always redraw, so the playing marker follows the state.
				AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
				switch (s)
				{
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null)
					{
						blinkTask.start();
					}
					break;

				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlayerControls();
					updatePlayPauseButtons(true);
					startBlinking();
					break;

				// onStop may have cleared seekBar, so it is looked up again before being reset.
				// The title is cleared only if it shows something other than no_track.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// need to refresh the list
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 and is applied only while a seek bar is
					// known.
					int curPosition = intent.getIntExtra("com.mivorio.dev717264.app887920.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPosition);

					// Update the time
					setCurrentTimeText(TimeFormatter.formatTime(curPosition));
				}
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. When the service is stopped and the title still
				// shows a track, the title is blanked instead.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887920.broadcast.ERROR".equals(action))
			{
				String err = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
				if (err != null)
				{
					setTrackTitle(err);
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time, with this activity as click and context-menu listener;
	 * later calls swap the playlist. It then restores the scroll position and consumes any pending
	 * auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461202));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different playlist. Example: paused on this same playlist with
				// autoPlayTrack 3 plays nothing, yet autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh it returns here, leaving pendingRefresh unchanged.
				if (!pendingRefresh)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	private void refreshPlayerControls()
	{
		// Looked up again on every call, because onStop clears the field. Nothing happens if the
		// layout has no seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// The duration becomes the seek range. The title is filled only when none is shown
				// or it is no_track, and polling starts only while audio plays.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.formatTime(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(updateProgressTask, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only while the service is still on this
						// playlist; the time label follows the drag in either case.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state: seek bar disabled and at 0, play button shown, times at 0:00, no_track
			// title, blinking stopped, rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when no title view exists, so it is still saved and compared.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing is shown only for this playlist, and exactly one of the play and pause buttons
		// is visible at a time.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			int color;
			switch (mode)
			{
			// SHUFFLE keeps whatever drawable the button has and only retints it with
			// primaryColor.
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;

			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set on the playlist before the adapter lookup. The adapter must return
			// an item at that index for playback to start.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887920.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;

			// When no connection exists yet, the same play intent is used to bind.
			// onServiceConnected then refreshes the controls, so this call returns early.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Managed dialogs: 2 shows the filled info layout, and its OK and cancel handlers clear
		// showingTrackInfo. 3 is an indeterminate progress dialog whose cancel stops the loader
		// and discards the dialog.
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
			ProgressDialog dialog2 = new ProgressDialog(this);
			dialog = dialog2;
			dialog2.setMessage(getString(R.string.getting_track_info));
			dialog2.setIndeterminate(true);
			dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Every showing of dialog 2 refills it from the trackInfo fields. Each optional section
		// (heading, divider, text) is visible only when its string is non-empty, and the title
		// falls back to track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View hv, vv;
				hv = trackInfoView.findViewById(R.id.artist_heading);
				vv = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (hv != null)
						hv.setVisibility(View.VISIBLE);
					if (vv != null)
						vv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null)
						hv.setVisibility(View.GONE);
					if (vv != null)
						vv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				hv = trackInfoView.findViewById(R.id.album_heading);
				vv = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (hv != null)
						hv.setVisibility(View.VISIBLE);
					if (vv != null)
						vv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null)
						hv.setVisibility(View.GONE);
					if (vv != null)
						vv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				hv = trackInfoView.findViewById(R.id.year_heading);
				vv = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (hv != null)
						hv.setVisibility(View.VISIBLE);
					if (vv != null)
						vv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null)
						hv.setVisibility(View.GONE);
					if (vv != null)
						vv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				hv = trackInfoView.findViewById(R.id.shoutcast_heading);
				vv = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (hv != null)
						hv.setVisibility(View.VISIBLE);
					if (vv != null)
						vv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null)
						hv.setVisibility(View.GONE);
					if (vv != null)
						vv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				hv = trackInfoView.findViewById(R.id.description_heading);
				vv = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (hv != null)
						hv.setVisibility(View.VISIBLE);
					if (vv != null)
						vv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// restore the scroll position once the view has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved offset is applied after the scroll view has been
							// laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (hv != null)
						hv.setVisibility(View.GONE);
					if (vv != null)
						vv.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Showing dialog 3 is what starts the load. A live stream fetches metadata unless its
			// uri is the one in lastBadHtml. Other tracks read tags from an asset or from the
			// stream, and each path replaces dialog 3 with dialog 2.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					if (isCachedFile(item.uri))
					{
						trackInfoItem = item;
						MetadataFetchTask.LoadCallback l = new MetadataFetchTask.LoadCallback()
						{
							private AudioItem audioItem = item;

							@Override
							public void onLoaded(TrackInfo2 param)
							{
								showTrackInfo(audioItem, param);
							}

							@Override
							public void onError(String uri, int code)
							{
								// Only codes -3 and -1 mark the uri as already tried.
								if (code == -3 || code == -1)
									lastBadHtml = uri;
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(l);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackInfo2.emptyStreamInfo());
					}
				}
				else
				{
					trackInfoItem = item;
					final AudioItem audioItem = item;
					TrackInfoListener l = new TrackInfoListener()
					{
						private AudioItem assetItem = item;

						// The track's own title and description are kept, while artist, album and
						// year come from the result, or stay empty when it is null.
						@Override
						public void onTrackInfo(TrackInfo param)
						{
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = assetItem.title;
							trackInfoArtist = param != null ? param.artist : "";
							trackInfoAlbum = param != null ? param.album : "";
							trackInfoYear = param != null ? param.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = assetItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(l);
						trackInfoTask = task;
						try
						{
							String fname = item.uri;
							String subFolder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set.
							// Example: folder "Audio461202/playlist_26" and uri "a.mp3" open
							// "Audio461202/playlist_26/a.mp3".
							String fcname = subFolder != null && !"".equals(subFolder) ? subFolder + "/" + fname : fname;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fcname) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still shows the track's
							// title and description, posted through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									private AudioItem itemRef = audioItem;

									@Override
									public void run()
									{
										showTrackInfo(itemRef, null);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(l);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no item to load, the progress dialog is removed in a later handler run,
				// after this prepare call returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the loader state at once, then on the handler swaps dialog 3 for dialog 2. A stream
	 * result adds its song title below the track title after two line breaks and builds a status
	 * block: online when status is non-zero, then listener counts, peak, maximum and bitrate.
	 * Without a result only the title and description are shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				private AudioItem itemRef = item;
				private TrackInfo2 result = info;

				@Override
				public void run()
				{
					removeDialog(3);
					if (result != null && result != TrackInfo2.emptyStreamInfo())
					{
						final String NL = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? (itemRef.title + NL + NL + result.getSongTitle()) : itemRef.title;

						StringBuilder shoutcastAdditional = new StringBuilder();

						shoutcastAdditional.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						shoutcastAdditional.append(NL);
						shoutcastAdditional.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						shoutcastAdditional.append(NL);
						shoutcastAdditional.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						shoutcastAdditional.append(NL);
						shoutcastAdditional.append(getString(R.string.metadata_max_listeners, result.maxListeners));
						shoutcastAdditional.append(NL);
						shoutcastAdditional.append(getString(R.string.metadata_bitrate, result.bitrate));

						trackInfoShoutcast = shoutcastAdditional.toString();
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = itemRef.description;
					}
					else
					{
						trackInfoTitle = itemRef.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = itemRef.description;
					}
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isCachedFile(itemRef.uri);
				}
			});
		}
	}
}
