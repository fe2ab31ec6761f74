/*
 * A background IntentService that loads, expands and saves one shared playlist, handling queued
 * intents one at a time on its worker thread. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static readStatus and is-helpers can check progress
 * from other components. Outcomes go out as local broadcasts carrying filename, status and
 * playlist id extras. Loaded or expanded playlists are kept in a static field that later EXPAND
 * and SAVE intents read, so EXPAND needs an earlier successful LOAD or a setCurrentPlaylist call.
 * A CANCEL intent is caught in onStartCommand on the main thread, which flags the running loader
 * or expander before the service stops itself.
 */
package com.tallarix.dancehallsoundeffects;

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

import unnamed.PlaylistStatus;

public class Audio118362_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service run; it is the source playlist for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Set by a CANCEL intent and never cleared within this instance.
   */
  private volatile boolean cancelled;
  
  public Audio118362_PlaylistManager()
  {
    super("Audio118362_PlaylistManager");
  }
  
  /**
   * Returns the last persisted status, or UNKNOWN when nothing has been stored; valueOf throws if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist; without this extra,
   * onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.LOAD", null, context, Audio118362_PlaylistManager.class);
    intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null whenever no playlist was read, leaving the reason in the status field for
   * onHandleIntent to broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      try
      {
        // The time is taken before open, so the age is measured against the moment loading began.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, filename);
        // A cancelled open returns null without a new status, and the caller reports it. A failed
        // one is ERROR_LOADING.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // A negative age, meaning a timestamp in the future, also counts as stale when a max age
          // is set; with a max age of 1000, an age of 1500 or -5 both give STALE.
          long age = now - this.playlistLoader.timestamp;
          // a non-positive maximum age never makes the file stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told about the playlist before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  public static String getPrefix()
  {
    return "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.";
  }
  
  /**
   * Each status change is written with commit(), a synchronous write on the calling thread, so it
   * is persisted before the next step runs.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
   * broadcast; a successful write yields SAVED plus a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
    // broadcaster is only set in onCreate, so every broadcast here depends on the service having
    // been created.
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before the call, so receivers can tell which step failed or was
    // cancelled.
    intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader in the SAVING state is left running; otherwise a running or pending loader is
    // marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted before the filename is checked, so an empty filename moves the status
      // from LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME");
      // A missing extra defaults to one day of allowed age, while createLoadIntent always sets 0.
      long maxAgeMillis = intent.getLongExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked after loading returns and overrides the result, so even a non-null
      // playlist is dropped and CANCELLED_LOADING is reported.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is replaced only on success; a failed or stale load keeps
        // the previous one.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status tells receivers why nothing was loaded, for example STALE when the file was
      // older than the max age, or NOT_FOUND.
      notLoadedIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist;
      // with none it fails at once.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String sourcePlaylistId = sourcePlaylist.id;
      // A missing resource id extra stays 0, and getStringArray throws Resources.NotFoundException
      // for an id that does not exist.
      int filesResId = intent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty check here, so saving is attempted and savePlaylist then
      // reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        expandedPlaylist = null;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.playlistExpander.description = sourcePlaylist.description;
            this.playlistExpander.genre = sourcePlaylist.genre;
            this.playlistExpander.author = sourcePlaylist.author;
            this.playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
            // The expander takes the source's id, name and metadata, then adds tracks built from
            // the four resource arrays before build() produces the new playlist.
            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A CANCEL that arrives during addTracks or build is caught here and overrides the result,
      // so the expanded playlist is discarded.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the current one before the broadcast, so receivers
        // calling getCurrentPlaylist see it.
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcaster.sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          // Saving runs on the same worker thread after the expanded broadcast, so SAVED or
          // ERROR_SAVING always comes after EXPANDED.
          savePlaylist(expandedPlaylist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, sourcePlaylistId);
      }
      return;
    }
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // SAVE writes whatever playlist is current; when there is none, savePlaylist ends in
      // ERROR_SAVING with an error broadcast.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME"));
      return;
    }
    // CANCEL needs no work here because onStartCommand already acted on it before queuing the
    // intent.
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.CANCEL".equals(action)) {}
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so it can flag an operation that onHandleIntent is still running;
    // the intent is still passed to super and queued.
    if ((intent != null) && ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // Once the service stops, onDestroy also cancels any loader or expander that is still
      // pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
