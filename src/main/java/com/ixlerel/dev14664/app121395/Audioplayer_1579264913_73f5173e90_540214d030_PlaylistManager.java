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

/**
 * A service that loads, expands and saves the playlist on a background thread.
 * The current status is kept in shared preferences and every result is
 * announced through a local broadcast.
 */
public class Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager extends IntentService {
	
	private static final String ActionPrefix = "com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.";
	private static final String ExtraPrefix = "com.ixlerel.dev14664.app121395.";
	
	// Actions
	private static final String ACTION_LOAD = ActionPrefix + "action.LOAD"; 
	private static final String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = ActionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = ActionPrefix + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_PLAYLIST_ID = ExtraPrefix + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = ExtraPrefix + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = ExtraPrefix + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = ExtraPrefix + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = ExtraPrefix + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = ExtraPrefix + "PlaylistManager.extra.STATUS";

	/**
	 * persistStatus and readStatus must use this same file name, or readers will only ever see
	 * UNKNOWN.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	// Broadcasting
	private static final String BROADCAST_PLAYLIST_LOADED = ActionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ActionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ActionPrefix + "broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;
	
	// The playlist object that this manager saved or loaded or is in the process of saving/loading
	private static Playlist currentPlaylist;
	
	// These fields are volatile because they may be accessed by two threads 
	// (a worker thread plus the thread on which a cancel request arrives in onStartCommand()) 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are replaced for each operation. A cancel affects only the file or builder that
	 * is current when it arrives.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	// True once a cancel action has been received
	private volatile boolean cancelled;
	
	public Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager() {
    	// Names the worker thread that IntentService uses to run onHandleIntent.
    	super("Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager");
    }
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts are delivered only to receivers inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any file operation or expansion still in progress,
	 * unless the playlist is being saved.
	 */
	@Override
	public void onDestroy() {
		// A file operation is left running while the status is SAVING, so destroying the service
		// does not interrupt a save. An expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			// Cancel the pending file operation
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistBuilder != null
			&& (playlistBuilder.isPreparing() || playlistBuilder.isBuilding())) { 
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel takes effect at once instead of waiting in the queue. The intent is still passed
		// to super and later reaches onHandleIntent, where it does nothing. The flag is never
		// cleared, so any later LOAD or EXPAND handled by this instance ends as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Stop any file operation or expansion in progress
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Implements all action methods, such as loading, expanding and saving the playlist
	 * on a background thread.
	 * @param intent the intent indicating what kind of operation to do.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. Intents from
				// createLoadIntent always carry 0, so they skip the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename is rejected. The error broadcast then carries no
				// filename when it was null.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can show up in three places: the flag, the file state or the
					// builder, so all three are checked before the result is used.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						// Successfully loaded the playlist
						if (playlist != null) {
							// Tell any listeners that the playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance and
							// is what EXPAND and SAVE later work on.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Failed to load the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Why couldn't the playlist be loaded?
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copy the shared static once, so a concurrent setCurrentPlaylist cannot change
				// the playlist partway through expansion.
				final Playlist loadedPlaylist = currentPlaylist; 
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					// All four resource ids must be supplied. The default of 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameForPlaylistSave = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test. savePlaylist then rejects the null name
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filenameForPlaylistSave)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(
									loadedPlaylist.id, loadedPlaylist.title);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypeResId);
								final Playlist.PlaylistBuilder pb = playlistBuilder;
								pb.baseUrl = loadedPlaylist.baseUrl;
								pb.format = loadedPlaylist.format;
								pb.folder = loadedPlaylist.folder;
								pb.options = loadedPlaylist.options;
								playlist = pb.addTracks(files, titles, descriptions, trackTypes).build(); 
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					
					// Cancellation can arrive while build() is running, so the builder is checked
					// before its result is trusted.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Successfully expanded the playlist
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the playlist that was expanded to the audio service
						AudioService.notifyPlaylistExpanded(playlist);
						
						if (playlist != null) {
							// Tell any listeners that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Check if we were asked to save the playlist
						if (saveAfterExpanding) {
							savePlaylist(playlist, filenameForPlaylistSave);
						}
					} else {
						// Failed to expand the file list
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Failed to expand the file list: couldn't find any original one to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, the playlist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The flag is checked during time consuming operations
			}
		}
	}
	
	/**
	 * Loads the playlist from the specified file, provided that the saved copy
	 * isn't older than the given age.
	 * @param filename the name of the file within the app's private internal storage
	 *   directory that contains the saved playlist
	 * @param maxAgeMillis the maximum age in milliseconds that the saved playlist can be; 
	 *   if it is older then it's regarded as being out of date
	 * @return A Playlist instance on success, null on failure 
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before the file is read, so the time spent loading does not
				// add to the playlist's age.
				final long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long playlistAgeMillis = nowMillis - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns the age check off, so any saved copy
					// counts as fresh. A timestamp in the future gives a negative age and is
					// treated as stale. For example, with the one-day default of 86,400,000 ms, a
					// copy saved 25 hours ago has an age of 90,000,000 ms, so it is reported as
					// STALE and null is returned.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						// Playlist file is out of date.
						setStatus(PlaylistStatus.STALE);
					} else {
						// We were able to load the playlist. It was up to date. 
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to the audio service
						AudioService.notifyPlaylistLoaded(playlist);
						
					}
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist to the specified file, which is within the
	 * app's private internal storage directory.
	 * @param filename the name of the file within the app's private internal storage
	 *   directory to which the playlist will be saved
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null playlist, or a null or empty filename, falls through to the error status and
		// broadcast below.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Tell any listeners that the playlist has been saved
				broadcastSaved(filename);
				// Returning here keeps a successful save from also sending the error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is stored both in memory and in shared preferences, so activities can read it
	 * through readStatus without binding to this service.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		persistStatus(STATUS_KEY, statusValue);
	}
	
	private void persistStatus(final String key, final PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, statusValue.name());
				// commit() writes synchronously on this worker thread, so a reader sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// Stored names must match PlaylistStatus constants. valueOf throws
			// IllegalArgumentException for any other string, such as the name of a renamed
			// constant.
			readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	/**
	 * Checks whether the playlist is being loaded or expanded.
	 * @param context An Activity or Service from which to read any saved status  
	 * @return true if status is LOADING or EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING 
					|| readStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the playlist is being expanded.
	 * @param context An Activity or Service from which to read any saved status
	 * @return true if it is expanding, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the playlist is being saved to disk or expanded.
	 * @param context An Activity or Service from which to read any saved status
	 * @return true if it is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness test in loadPlaylist, so a saved playlist of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Receivers can use the prefix to build the broadcast action names they filter on.
	 */
	public static String getActionPrefix() {
		return ActionPrefix;
	}
	
}
