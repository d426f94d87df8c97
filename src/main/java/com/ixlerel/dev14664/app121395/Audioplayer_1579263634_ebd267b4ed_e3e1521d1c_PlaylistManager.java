/*
 * Background service that loads, expands and saves one playlist held in a static slot, and reports
 * each outcome through local broadcasts and a status saved in shared preferences. Callers start it
 * with load, expand, save or cancel intents. The first three run one at a time on the worker
 * thread in onHandleIntent. Cancel is caught on the UI thread in onStartCommand, so it can reach
 * work already running. The volatile fields pass the current file store, builder and status
 * between those threads, and the static status queries read the preferences rather than a live
 * instance.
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

public class Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app121395.Audioplayer_1579263634_ebd267b4ed_e3e1521d1c.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlerel.dev14664.app121395.Audioplayer_1579263634_ebd267b4ed_e3e1521d1c.PlaylistManager";

	// ------ Locally Broadcast Various Outcomes -------------------------
	private static final String LOCAL_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// -------------------------------------------------------------------
	// ------ Commands -------------------------------------------------------------------------------------------------------------------------------------------
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// ------ extras -------------------------------------------------------------------------------------
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private LocalBroadcastManager broadcaster;
	/**
	 * Single playlist shared across the process: save writes it out, expand replaces it with the
	 * expanded result, and a successful load replaces it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set only by a cancel intent; expand checks it before building and load checks it after
	 * reading, so a cancel that arrives mid-task is reported when that task ends.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the builder doing the current expansion so the UI thread can cancel it from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Holds the file object doing the current load or save so the UI thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager()
	{
		super("Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// ------ Runs in UI Thread ---------
	@Override
	public void onDestroy()
	{
		// While saving, the file store is left alone so the write can finish; otherwise a load or
		// save still in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
				if (playlistStore.isLoading() || playlistStore.isSaving())
					playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPreparing() || expander.isBuilding())
				expander.cancel();
		super.onDestroy();
	}

	// ------ Runs in UI Thread ---------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent takes queued intents one at a time
			// behind the running one; here the flags reach work in progress. The intent still goes
			// to super, so it is also queued and ignored later.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;
				Playlist newPlaylist = null;

				if (playlist != null)
				{
					String playlistID = playlist.id;

					// Absent extras default to 0, so all four resource array IDs must be supplied
					// for getStringArray to find the arrays.
					int filesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows expansion only when the flag is set and the filename is not
					// empty; a null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean performSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						newPlaylist = null;
						return;
					} else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder starts from the current playlist's id and title and
							// copies its description, dates and author, so the expanded playlist
							// keeps that metadata and gains the tracks listed in the resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResourceID);
								String[] titles = res.getStringArray(titlesResourceID);
								String[] descriptions = res.getStringArray(descriptionsResourceID);
								String[] trackTypes = res.getStringArray(trackTypesResourceID);
								expander.description = playlist.description;
								expander.created = playlist.created;
								expander.author = playlist.author;
								expander.modified = playlist.modified;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// build can return after a cancel from the UI thread, so the builder's own
					// flag is checked before the result is published.
					if (expander != null)
					{
						if (expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistID);
							return;
						}
					}
					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The slot is replaced before broadcasting so a receiver calling
							// getSharedPlaylist sees the expanded version.
							sharedPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (performSave)
							savePlaylist(newPlaylist, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86,400,000 ms) count as stale;
				// createLoadIntent sends 0 instead.
				long maxAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && ! "".equals(filename))
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Any cancel flag wins over the result, so a playlist read just before a
					// cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (newPlaylist == null)
					{
						// A null result without a cancel means stale, missing or unreadable, and
						// the status name sent (STALE, NOT_FOUND, ERROR_LOADING) tells which; it
						// stays LOADING when the store reports failure.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					} else
					{
						if (newPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The slot is replaced before the broadcast, as in the expand path.
							sharedPlaylist = newPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Handled in onStartCommand()
				 */
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh;
	 * every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the read's own duration is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				// Load the playlist file
				playlistStore.load(this, filename);
				// Cancelled or failed: nothing to return.
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					return null;
				// Example: maxAge 86,400,000 and a file stamped 100,000,000 ms before now exceed
				// the limit, so status becomes STALE and null is returned. A timestamp later than
				// now gives a negative age and is also stale. A maxAge of 0 or less skips the
				// check.
				long age = now - playlistStore.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge))
					setStatus(PlaylistStatus.STALE);
				else
				{
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.notifyPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException notInUseFNFE)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Null or empty input, or a failed write, ends in ERROR_SAVING and an error broadcast that
	 * carries the filename; only success returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Every status change is persisted so the static queries can see it from outside this
	 * instance.
	 */
	private void setStatus(PlaylistStatus whatHappened)
	{
		status = whatHappened;
		storeStatus("STATUS", whatHappened);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the worker goes on to
				// its broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf would throw IllegalArgumentException for a
	 * name outside the enum, and setStatus only writes enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
				status =
				PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.EXPANDING)
			isExpanding = true;
		return isExpanding;
	}

	/**
	 * These checks read the persisted value, so after the process ends mid-task they still report
	 * the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			isLoadingOrExpanding = true;
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			isSavingOrExpanding = true;
		return isSavingOrExpanding;
	}

	/**
	 * Builds a load request for startService; the outcome comes back as a loaded, not-loaded or
	 * error broadcast.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
																													Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		// Unlike the other outcome actions, this one is built inline from the prefix.
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/* Local Broadcast for Error States
	 * Including a null String for either "FILENAME" or "PLAYLIST_ID" will cause that element 
	 * to be excluded from the intent extras.
	 * Being cancelled is also reported as an error.
	 */
	private void sendErrorBroadcast(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(LOCAL_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Receivers need this prefix because the action constants are private; they append suffixes
	 * such as "broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
