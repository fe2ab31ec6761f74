package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread. The status is persisted to shared
 * preferences so other components can poll it through readStatus.
 */
public class Audio118362_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives the service: LOAD and EXPAND set it, while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile boolean cancelled;
  
  public Audio118362_PlaylistManager()
  {
    super("Audio118362_PlaylistManager");
  }
  
  /**
   * Returns UNKNOWN when the key is absent; a stored string that is not an enum name makes valueOf
   * throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localStatus;
  }
  
  /**
   * A max age of 0 never marks the file stale. The one-day default in onHandleIntent applies only
   * when this extra is missing.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.LOAD", null, paramContext, Audio118362_PlaylistManager.class);
    localIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistLoader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.open(this, paramString);
        // A cancelled open returns null without a new status, and the caller reports it. A failed
        // one is ERROR_LOADING.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // Age is now minus the file timestamp. A negative age, meaning a timestamp in the
          // future, also counts as stale. With a max of 86400000 and a file 90000000 ms old, the
          // result is STALE and null.
          long l2 = l1 - this.playlistLoader.timestamp;
          // a non-positive maximum age never makes the file stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told only after FRESH has been recorded.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  public static String getActionPrefix()
  {
    return "com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.";
  }
  
  /**
   * Every change is committed synchronously, so a readStatus call made afterwards sees it.
   */
  private void setStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    saveStatus("STATUS", paramStatus);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty name skips writing and reports ERROR_SAVING; a failed
    // write falls through to the same path.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = readStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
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
    // A loader is left running while SAVING, so destroying the service does not interrupt a save.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))) {
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String str1 = paramIntent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME");
      // 86400000 ms is one day.
      long l = paramIntent.getLongExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str1 == null) || ("".equals(str1)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str1, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str1, l);
      // Cancellation is checked after loading, so a playlist loaded after a cancel is dropped.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str1, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is set before the broadcast so receivers calling getCurrentPlaylist
          // see the new playlist.
          currentPlaylist = localPlaylist;
          localIntent2.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", str1);
          localIntent2.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcaster.sendBroadcast(localIntent2);
        }
        return;
      }
      Intent localIntent1 = new Intent();
      localIntent1.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent1.addCategory("android.intent.category.DEFAULT");
      // The status says why nothing loaded, for example STALE, NOT_FOUND or ERROR_LOADING.
      localIntent1.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.STATUS", this.status.name());
      localIntent1.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME", str1);
      this.broadcaster.sendBroadcast(localIntent1);
      return;
    }
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str3 = localPlaylist.id;
      // A missing id is 0, which getStringArray rejects with Resources.NotFoundException.
      int i = paramIntent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str1 = paramIntent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME");
      // A null name passes this check, but savePlaylist then reports ERROR_SAVING.
      boolean bool = (!"".equals(str1)) && (paramIntent.getBooleanExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist localExpanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        localExpanded = null;
      }
      else if (localPlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
          if (this.playlistExpander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            this.playlistExpander.description = localPlaylist.description;
            this.playlistExpander.genre = localPlaylist.genre;
            this.playlistExpander.author = localPlaylist.author;
            this.playlistExpander.artworkUrl = localPlaylist.artworkUrl;
            localExpanded = this.playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
          else
          {
            localExpanded = null;
          }
        }
        else
        {
          localExpanded = null;
        }
      }
      else
      {
        localExpanded = null;
      }
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if (localExpanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localExpanded);
        if (localExpanded != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast and before saving, so both use the expanded playlist.
          currentPlaylist = localExpanded;
          localIntent3.putExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
          this.broadcaster.sendBroadcast(localIntent3);
        }
        if (bool) {
          savePlaylist(localExpanded, str1);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
      }
      return;
    }
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.tallarix.dancehallsoundeffects.PlaylistManager.extra.FILENAME"));
      return;
    }
    // CANCEL does its work in onStartCommand; by the time it reaches the queue there is nothing
    // left to do.
    if ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.CANCEL".equals(str)) {}
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs on the main thread before the intent is queued, so it can stop a job already
    // running on the worker; that is why the flags are volatile. The CANCEL intent is still queued
    // afterwards.
    if ((paramIntent != null) && ("com.tallarix.dancehallsoundeffects.Audio118362.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
