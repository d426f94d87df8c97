/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus in SharedPreferences, so
 * other components can poll it through the static readStatus helpers. A load reads a
 * Playlist.PlaylistFile and keeps it only if its timestamp is within the requested age. An expand
 * rebuilds the static currentPlaylist with extra tracks from string-array resources and can then
 * save the result. ACTION_CANCEL is handled on the main thread in onStartCommand, which flags the
 * running file or builder so the worker sees the cancellation when its current step returns.
 */
package com.ixlerel.dev14664.app121395;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.ixlerel.dev14664.app121395"
			+ ".Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.";
	private static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS
			= "com.ixlerel.dev14664.app121395.PlaylistManager.extra.STATUS";

	/**
	 * Same string as ACTION_PREFIX without its trailing dot; both the instance writer and the
	 * static readStatus use this file, so they must agree on the name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager localBroadcast;

	/**
	 * Static, so it outlives each service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it before sending their broadcast, and ACTION_SAVE and
	 * ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because it is written on the worker thread and read on the main thread in
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
	 * reach the object that the worker is using and cancel it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	private volatile boolean stopRequested;

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager() {
		super("Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only loads or saves
		// started under another status are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPreparing() || playlistBuilder.isBuilding()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent, because the worker queue runs
			// one intent at a time and would only reach the cancel after the current job had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				stopRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the threshold is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was produced.
					if (stopRequested
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							broadcastPlaylistLoaded(filename, pl);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = null;
				// A single read of the static field, so a concurrent replacement cannot mix the ID
				// and fields of two playlists.
				Playlist loadedList = currentPlaylist; // take atomic snapshot
				if (loadedList != null) {
					String plId = loadedList.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand only happens if a filename was given and the flag is
					// set; an empty filename turns it off.
					boolean doSave = (!"".equals(filename))
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;
					if (stopRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// new playlist gets the same ID as before
							playlistBuilder = new Playlist.PlaylistBuilder(plId, loadedList.title);
							if (playlistBuilder != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								playlistBuilder.description = loadedList.description;
								playlistBuilder.titleArray = loadedList.titleArray;
								playlistBuilder.typeLabels = loadedList.typeLabels;
								playlistBuilder.typeFlags = loadedList.typeFlags;
								pl = playlistBuilder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// The builder may have been cancelled from the main thread while addTracks or
					// build was running.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else {
						if (pl != null) {
							// Order matters: the status and AudioService are updated, then the
							// broadcast makes the expanded list current, and only then is it
							// saved.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.notifyPlaylistExpanded(pl);
							broadcastPlaylistExpanded(loadedList, pl);
							if (doSave) {
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // playlists are cancelled only via onStartCommand
            }
		}
	}

	/** Loads playlist */
	private Playlist loadPlaylist(String filename, long staleThresholdMillis) {
		Playlist loadedList = null;
		boolean stale = true;
		// A fresh object for each load, stored in the field so a cancel can mark it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long lastModified = playlistFile.timestamp;
					// calculate playlist age
					long age = (now - lastModified);
					if (staleThresholdMillis <= 0) {
						stale = false;
					} else if (age >= 0 && age <= staleThresholdMillis) {
						stale = false;
					}
					// decide
					if (stale) {
						// A stale playlist is not converted, so null is returned and the caller
						// broadcasts NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedList = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(loadedList);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedList;
	}

	/** Saves playlist */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every change is written with commit, which blocks until it is stored, so a later readStatus
	 * from another component sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, this.status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEd = prefs.edit();
			if (prefEd != null) {
				prefEd.putString(key, status.name());
				prefEd.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// With no status ever recorded the result is UNKNOWN.
			if (prefs.contains(STATUS_KEY)) {
				defStatus = PlaylistStatus.valueOf(
						prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return defStatus;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus plsStatus = readStatus(cw);
		return (plsStatus == PlaylistStatus.LOADING || plsStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus plsStatus = readStatus(cw);
		return (plsStatus == PlaylistStatus.SAVING || plsStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context ctx, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		// local broadcast
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so receivers calling getCurrentPlaylist see
		// the new one; the broadcast itself carries only the filename and ID.
		currentPlaylist = pl;
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		localBroadcast.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// local broadcast
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set during loading, such as STALE or NOT_FOUND, so receivers can tell
		// why nothing was loaded.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistExpanded(Playlist curPl, Playlist expPl) {
		// local broadcast
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expPl;
		localIntent.putExtra(EXTRA_PLAYLIST_ID, expPl.id);
		localBroadcast.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		// local broadcast
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(localIntent);
	}

	/**
	 * Both extras are optional; callers pass null for whichever one they don't have, and the
	 * status name tells receivers which step failed.
	 */
	private void broadcastError(String filename, String plId) {
		// local broadcast
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		localBroadcast.sendBroadcast(localIntent);
	}

	/**
	 * Lets other classes build intent filters for the broadcast actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
