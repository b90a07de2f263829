/*
 * Plays one video or a live channel full-screen with ExoPlayer, after an optional subscriber
 * access check and an optional preroll clip. onCreate reads the intent extras and builds the
 * views, and onStart takes audio focus and then either starts at once (freeview) or runs a
 * background XML access check whose result calls startVideo. startVideo goes to one of three
 * paths: the live playout schedule, a resume prompt, or building the player directly. From then on
 * the player's state listener drives the flow: it seeks to the saved spot, switches from the
 * preroll to the main video, re-syncs the live schedule every five seconds while playing, or
 * closes the screen at the end. Resume positions are stored per video id in shared preferences and
 * saved on pause, and seek requests from keys and from the control view are filtered through
 * canSeek().
 */
package com.welvinia.channelapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers itself as the audio focus listener in onStart, so focus changes can create, duck,
 * pause or tear down the player.
 */
public class VideoPlayerActivity extends AppCompatActivity
    implements AudioManager.OnAudioFocusChangeListener
{

  /**
   * Holds a media URL and an optional subtitle URL. Instances come only from create, which returns
   * null rather than building one without a URL.
   */
  static class VideoDetails {
    private String mUrl;
    private String mSubtitleUrl;
    private VideoDetails() {}
    /**
     * Treats empty and null alike so callers test a single case: both "" and null give null, while
     * " " is kept because only length zero counts.
     */
    private static String nullIfEmpty(@Nullable String str) {
        return str == null || str.length() == 0 ? null : str;
    }
    @Nullable
    static VideoDetails create(@Nullable String url) {
        return create(url, null);
    }
    /**
     * Returns null when the URL is null or empty, so onCreate can hold null for an absent preroll.
     * An empty subtitle URL is stored as null, and prepareVideo then merges no subtitle track.
     */
    @Nullable
    static VideoDetails create(@Nullable String url, @Nullable String subtitleUrl) {
        url = nullIfEmpty(url);
        if (url == null) return null;
        VideoDetails ret = new VideoDetails();
        ret.mUrl = url;
        ret.mSubtitleUrl = nullIfEmpty(subtitleUrl);
        return ret;
    }
    String getUrl() {
        return mUrl;
    }
    @Nullable
    String getSubtitleUrl() {
        return mSubtitleUrl;
    }
  }

  /**
   * Runs the subscriber access check off the main thread: doInBackground downloads and parses the
   * XML reply, and onPostExecute acts on the result on the main thread.
   */
  private class DownloadXmlTask extends AsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doInBackground(String... urls) {
      AccessXmlParser parser = new AccessXmlParser();
      // Stays false when the download or the parse throws, so any network or parse failure is
      // reported to the user as lack of access.
      boolean hasAccess = false;
      InputStream stream = null;
      try {
        stream = XmlDownloader.getStream(urls[0]);
        hasAccess = parser.parse(stream);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } finally {
        // Closed in finally so the stream is released whether parsing succeeded or threw.
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      return hasAccess;
    }

    @Override
    protected void onPostExecute(Boolean hasAccess) {
      // The screen was left (loading dialog cancelled, back) while the check ran.
      if (isFinishing() || isDestroyed()) {
        return;
      }
      // With access, playback starts through the same startVideo path the freeview case uses.
      if (hasAccess) {
        startVideo();
      } else {
        // The message includes the site URL resource so the user knows where to check the
        // subscription.
        mAlertDialogBuilder.setMessage(
            "You do not have access to watch this video. Visit "
                + getString(R.string.siteUrl)
                + " to make sure your subscription is up to date.");
        mAlertDialogBuilder.setCancelable(true);
        mAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            finish();
          }
        });
        // The negative button opens the login screen and closes this one.
        mAlertDialogBuilder.setNegativeButton(
            "Login as New User",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
              }
            });
        mAlertDialogBuilder.create().show();
      }
    }
  }

  /**
   * Renderer index used both to read the text track groups in hasSubtitles and to enable or
   * disable that renderer in setSubtitlesEnabled, so both uses must agree on it.
   */
  private static final int TRACK_TEXT = 2;
  /**
   * Set just before each prepare and cleared on the first STATE_READY, so the one-time setup in
   * the state listener runs once per prepared source.
   */
  private boolean mPreparing;
  private SimpleExoPlayer mExoPlayer;
  private ProgressDialog mProgressDialog;
  private Handler mExoPlayerHandler;
  private DefaultTrackSelector mExoPlayerTrackSelector;
  private LinearLayout mAdditionalControls;
  private PlayerView mExoPlayerView;
  private PlayerControlView mPlaybackControlView;
  private VideoView mVideoView;
  private AlertDialog.Builder mAlertDialogBuilder;
  private String mVideoId;
  private String mTitle;
  private VideoDetails mPrerollDetails = null;
  private VideoDetails mVideoDetails = null;
  /**
   * Together with mPrerollDetails, this decides isPlayingPreroll. It is set when the preroll ends,
   * or when the user chooses to resume, which skips the preroll.
   */
  private boolean mPreRollComplete = false;
  private DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter();
  private ToggleButton mSubtitleToggle;
  private boolean mFreeview;
  /**
   * Milliseconds into the main video. It is read from preferences in onCreate and refreshed by
   * saveResumePosition, and zero means start from the beginning.
   */
  private int mResumePosition;
  /**
   * UNKNOWN until the user answers the resume prompt, and FALSE at once when no position is saved.
   * TRUE makes the ready handler seek to mResumePosition and skips the preroll.
   */
  private Tristate mResume = Tristate.UNKNOWN;
  /**
   * Zero means the stream has no playout schedule, and every schedule step then returns early.
   */
  private long mLivePlayoutScheduleId = 0;
  private LivePlayoutSchedule mLivePlayoutSchedule = null;
  private LivePlayoutSchedule.Video mCurrentPlayoutItem = null;
  /**
   * Item id of the live clip now loaded in the player. processCurrentLivePlayoutVideo compares it
   * with the scheduled item to choose between a position correction and a clip change.
   */
  private long mPlayingLivePlayoutItemId = -1; // can't use null
  private FilteringControlDispatcher mPlaybackControlViewDispatcher;
  /**
   * True while a preroll exists and has not finished or been skipped. With no preroll it is always
   * false.
   */
  private boolean isPlayingPreroll(){
    return !mPreRollComplete && mPrerollDetails != null;
  }
  /**
   * Refuses seeking during the preroll, on the live stream, before a player exists, and for
   * windows the player reports as dynamic or not seekable. Both the key handler and
   * FilteringControlDispatcher consult it.
   */
  private boolean canSeek() {
    return !isPlayingPreroll()
        && !isLive()
        && mExoPlayer != null
        && !mExoPlayer.isCurrentWindowDynamic()
        && mExoPlayer.isCurrentWindowSeekable();
  }

  // Chromecast controller
  private ICastController castController;

  /**
   * Returns null before prepareVideo first runs and after the player has been released.
   */
  Player getPlayer() {
    return mExoPlayer;
  }

  String getMediaTitle() {
    return mTitle;
  }

  /**
   * Recognises the live stream only by the video id "live". Resume saving, seeking, the hidden
   * time bar and the freeview default all depend on this test.
   */
  boolean isLive() {
    return "live".equals(mVideoId);
  }

  /**
   * Returns the main video, not the preroll. For a live schedule it is replaced each time a new
   * clip is loaded.
   */
  VideoDetails getVideoDetails() {
    return mVideoDetails;
  }

  void setPlayerControl(Player player) {
    mPlaybackControlView.setPlayer(player);
  }

  /**
   * Maps focus changes onto the player. Regaining focus builds a player if none exists or restores
   * full volume, a permanent loss releases the player and closes the screen, a transient loss
   * pauses, and a duckable loss drops the volume to a tenth.
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        // A null player means none has been built yet, so gaining focus starts preparation instead
        // of changing the volume.
        if (null == mExoPlayer) {
          prepareVideo();
        } else {
          mExoPlayer.setVolume(1.0f);
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        if (mExoPlayer != null) {
          mExoPlayer.stop();
          mExoPlayer.release();
          mExoPlayer = null;
          // finish is reached only when a player existed, so a permanent loss before any player
          // was built leaves the screen open.
          finish();
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        if (mExoPlayer != null) {
          mExoPlayer.setPlayWhenReady(false);
        }
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        if (mExoPlayer != null) {
          mExoPlayer.setVolume(0.1f);
        }
        break;
    }
  }

  /**
   * Reads the extras id, scheduleid, title, url, subtitleUrl, preroll and freeview. Without a
   * freeview extra, the default is the freeLiveStreams setting, and only for the live id, so
   * ordinary videos go through the access check.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    mVideoId = extras.getString("id");
    mLivePlayoutScheduleId = extras.getLong("scheduleid");
    mTitle = extras.getString("title");
    mVideoDetails = VideoDetails.create(
        extras.getString("url"),
        extras.getString("subtitleUrl"));
    mPrerollDetails = VideoDetails.create(
        extras.getString("preroll"));
    mFreeview =
        extras.getBoolean(
            "freeview", getResources().getBoolean(R.bool.freeLiveStreams) && isLive());
    mResumePosition = getResumePosition();
    mAlertDialogBuilder = new AlertDialog.Builder(this);
    mExoPlayer = null;
    mExoPlayerHandler = new Handler();
    mResume = Tristate.UNKNOWN;
    // A saved position of zero means there is nothing to resume, so playback starts from the
    // beginning without the prompt.
    if (mResumePosition == 0) {
      mResume = Tristate.FALSE;
    }
    // The loading dialog appears before the layout and stays until the player is ready, an error
    // closes the screen or the screen is left; cancelling it finishes the activity.
    showProgressDialog();
    setContentView(R.layout.video_player);

    // Hide the status bar on Android 4.4+; be totally immersive.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      final View decorView = getWindow().getDecorView();
      decorView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN);
      decorView.setOnSystemUiVisibilityChangeListener(
          new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int flags) {
              // The system clears the fullscreen flag when the user reveals the bars, so the flags
              // are applied again whenever that flag is gone, which keeps playback immersive.
              if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
              }
            }
          });
    }

    // Activate the on-screen back button.
    final ImageButton backButton = findViewById(R.id.backButton);
    // The on-screen button acts like the hardware back key, which here just finishes the activity.
    backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onBackPressed();
            }
          });

    // Set up subtitle controls
    mSubtitleToggle = findViewById(R.id.subtitleToggle);
    mAdditionalControls = findViewById(R.id.additionalControls);

    mExoPlayerView = findViewById(R.id.videoPlayerView);
    // The control view lives inside the PlayerView, so it is found by searching the PlayerView's
    // view tree. It stays null if none is found, and every later use checks for that.
    mPlaybackControlView = (PlayerControlView)
        Util.findViewRecursive(mExoPlayerView,
            new Predicate<View>() {
              @Override
              public boolean test(View input) {
                return input instanceof PlayerControlView;
              }
            });

    if (null != mPlaybackControlView) {
      mPlaybackControlView.addVisibilityListener(
          new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
              // The additional controls appear and hide together with the playback controls.
              mAdditionalControls.setVisibility(
                  visibility);
            }
          });
      maybeSetOverscanPadding(mPlaybackControlView);
      maybeSetOverscanPadding(mAdditionalControls);
      // All control-view actions go through the filtering dispatcher, so seek-type buttons obey
      // canSeek.
      mPlaybackControlViewDispatcher = new FilteringControlDispatcher();
      mPlaybackControlView.setControlDispatcher(mPlaybackControlViewDispatcher);
      // A live stream has no useful position or duration, so the time texts and progress bar are
      // hidden.
      if (isLive()) {
        mPlaybackControlView.findViewById(R.id.exo_position).setVisibility(View.GONE);
        mPlaybackControlView.findViewById(R.id.exo_progress).setVisibility(View.GONE);
        mPlaybackControlView.findViewById(R.id.exo_duration).setVisibility(View.GONE);
      }
    } else {
      Log.w("MESSAGE", "Could not find PlaybackControlView");
    }

    // Add items for chromecasting
    castController = CastControllerFactory.getCastController(this);
    castController.detach();
    castController.permitCasting(false);
    castController.setUpCasting(this);
  }

  @Override
  protected void onDestroy() {
    Log.v("MESSAGE","Destroying");
    dismissProgressDialog();
    // Detaches the control view before release so it no longer points at a released player.
    if (mPlaybackControlView != null) {
      mPlaybackControlView.setPlayer(null);
    }
    // Release player.
    if (mExoPlayer != null) {
      mExoPlayer.release();
      mExoPlayer = null;
    }
    if (castController != null) {
      castController.detach();
    }
    super.onDestroy();
  }

  /**
   * Runs on every start, including a return from the background. The access check and startVideo
   * run only while no player exists, so an existing player is kept and reused.
   */
  @Override
  protected void onStart() {
    Log.v("MESSAGE","Starting");
    super.onStart();
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Requests lasting music focus. onStop abandons it, so each start asks again.
    int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      Log.e("MESSAGE", "Could not obtain audio focus: " + result);
      finish();
    }

    if (mExoPlayer == null) {

      if (mFreeview) {
        startVideo();
      } else {
        // Confirm player access for paid-content videos.
        SharedPreferences settings = getSharedPreferences("Subscription", MODE_PRIVATE);
        String authToken = settings.getString("AuthToken", "");

        if (!authToken.equals("")) {
          // Builds the request from resource strings (base URL, hasAccess command, subscriber type
          // and site id) and then appends the URL-encoded token.
          String iwsRequestString =
              getString(R.string.iwsBaseUrl)
                  + "?cmd=hasAccess&Type=subscriber&SiteID="
                  + getString(R.string.iwsSiteID);

          try {
            // Java guarantees UTF-8 support, so the catch only logs. If it were ever reached, the
            // request would go out without the token.
            iwsRequestString += "&AuthToken=" + URLEncoder.encode(authToken, "utf-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }

          new DownloadXmlTask().execute(iwsRequestString);
        } else {
          dismissProgressDialog();
          startActivity(new Intent(this, SubscriberActivity.class));
          finish();
        }
      }
    }
  }

  /**
   * Chooses one of three starts. A live stream with a schedule fetches the schedule and plays the
   * scheduled clip, a saved position asks about resuming, and otherwise the player is built at
   * once.
   */
  private void startVideo() {
    if (isLive() && mLivePlayoutScheduleId != 0) {
      updateLivePlayoutSchedule();
    } else if (mResumePosition != 0) {
      promptForResume();
    } else {
      prepareVideo();
    }
  }

  /**
   * Fetches the schedule asynchronously. The callback stores it and evaluates again which clip
   * should be playing.
   */
  private void updateLivePlayoutSchedule() {
    LivePlayoutSchedule.fetchAsync(
        mLivePlayoutScheduleId,
        new Action<LivePlayoutSchedule>() {
          @Override
          public void run(LivePlayoutSchedule schedule) {
            // A player made after the screen was left would never be released.
            if (isFinishing() || isDestroyed()) {
              return;
            }
            mLivePlayoutSchedule = schedule;
            Log.v("MESSAGE","Evaluating (fetched new schedule)");
            evaluateLivePlayoutSchedule();
          }
        });
  }

  /**
   * Every caller in this class uses this form, which allows skipping past a clip that has already
   * ended.
   */
  private void evaluateLivePlayoutSchedule() {
    evaluateLivePlayoutSchedule(true);
  }

  /**
   * Picks the scheduled clip that should be playing now, loads it or corrects its position, asks
   * for a fresh schedule when few items remain, and arms the next five-second sync while playing.
   */
  private void evaluateLivePlayoutSchedule(boolean advanceIfEnded) {
    if (mLivePlayoutScheduleId == 0) {
      return;
    }

    Log.v("MESSAGE","Evaluating playout schedule");
    if (mLivePlayoutSchedule == null || mLivePlayoutSchedule.getVideos().size() == 0) {
      Log.e("MESSAGE","Live playout schedule is empty!");
        return;
    }
    final Date now = new Date();
    final List<LivePlayoutSchedule.Video> videos = mLivePlayoutSchedule.getVideos();
    int nextVideoIndex = 0; // fallback value. Doesn't matter what.
    // Walks the entries in order and stops at the first one that starts in the future, so the
    // index ends on the last entry already started. This gives the intended clip only when entries
    // are ordered by start time. Example: starts at minutes 0, 30 and 60 with now at 45 give index
    // 1, and if now is before every start the index stays 0.
    for (int i = 0; i < videos.size(); i++) {
      if (now.before(videos.get(i).getStartTime())) {
        break;
      }
      nextVideoIndex = i;
    }
    // A non-placeholder whose end time has passed is skipped in favour of the next entry, if there
    // is one; the last entry stays until a fresh schedule arrives. Placeholders are never skipped
    // this way, because they repeat until the next start.
    if (advanceIfEnded && !videos.get(nextVideoIndex).isPlaceholder()) {
      if (now.before(videos.get(nextVideoIndex).getEndTime())) {
        // fine where we are
      } else if (nextVideoIndex + 1 < videos.size()) {
        // Example: entry 1 ended at minute 40 and now is 45, so entry 2 is chosen even though it
        // only starts at minute 60.
        nextVideoIndex++;
      }
    }

    mCurrentPlayoutItem = videos.get(nextVideoIndex);
    processCurrentLivePlayoutVideo();

    // Fetch a fresh schedule when only a few items remain
    if (nextVideoIndex > 0 && videos.size() - nextVideoIndex < 5) {
      // Example: with 10 entries and index 6, four remain counting the current one, so a new
      // schedule is requested. Index 0 never triggers a fetch.
      updateLivePlayoutSchedule();
    }

    // Only schedule the next sync while playing.
    if (mExoPlayer != null && mExoPlayer.getPlayWhenReady()) {
      // The sync callback runs this method again, so while playing the schedule is evaluated about
      // every five seconds. Pausing cancels it through the state listener.
      scheduleNextLivePlayoutSync();
    }
  }

  /**
   * Compares the chosen item with the loaded one. The same item only gets a position correction,
   * while a different item replaces mVideoDetails with its first file and rebuilds the player.
   */
  private void processCurrentLivePlayoutVideo() {
    if (mCurrentPlayoutItem == null) return;
    if (mCurrentPlayoutItem.getItemId() == mPlayingLivePlayoutItemId) {
      // Same clip: only correct the position if it has drifted too far
      if (mExoPlayer != null) {
        long desiredPosition = desiredPositionInLivePlayoutVideo(mCurrentPlayoutItem);
        // Milliseconds of drift tolerated. Example: the player should be at 62 000 but is at 58
        // 000, a gap of 4 000 that is under 5 000, so there is no seek; a gap of 6 000 would seek.
        long hysteresis = 5000;
        if (Math.abs(desiredPosition - mExoPlayer.getCurrentPosition()) > hysteresis) {
          mExoPlayer.seekTo(desiredPosition);
        }
      }
      return;
    }
    // New clip
    mPlayingLivePlayoutItemId = mCurrentPlayoutItem.getItemId();
    // TODO: do we want to put the live file under a file list?
    mVideoDetails = VideoDetails.create(mCurrentPlayoutItem.getFiles().get(0));
    // prepareVideo releases the old player and builds a new one, so the repeat mode must be set
    // afterwards on the new instance. Placeholders loop until the next item starts.
    prepareVideo();
    mExoPlayer.setRepeatMode(
        mCurrentPlayoutItem.isPlaceholder() ?
            Player.REPEAT_MODE_ONE :
            Player.REPEAT_MODE_OFF);
  }

  /**
   * Returns the milliseconds elapsed since the item's start. Placeholders loop, so the time wraps
   * by their duration, which the code treats as seconds. Example: a 30 s placeholder that started
   * 75 000 ms ago gives 75 000 % 30 000 = 15 000. Times before the start clamp to 0.
   */
  private static long desiredPositionInLivePlayoutVideo(@NonNull LivePlayoutSchedule.Video video) {
    long desiredPosition = new Date().getTime() - video.getStartTime().getTime();
    if (video.isPlaceholder()) {
      desiredPosition = desiredPosition % (1000L * video.getDuration());
    }
    if (desiredPosition < 0) desiredPosition = 0;
    return desiredPosition;
  }

  /**
   * Removing the pending post first keeps at most one sync queued, however often this is called.
   */
  private void scheduleNextLivePlayoutSync() {
    stopLivePlayoutSync();
    mExoPlayerHandler.postDelayed(syncLivePlayoutCallback, 5000);
  }

  private void stopLivePlayoutSync() {
    mExoPlayerHandler.removeCallbacks(syncLivePlayoutCallback);
  }

  /**
   * The Handler was created on the main thread in onCreate, so this callback runs there and can
   * touch the player directly.
   */
  private final Runnable syncLivePlayoutCallback = new Runnable() {
    @Override
    public void run() {
      Log.v("MESSAGE", "Playout schedule sync callback");
      evaluateLivePlayoutSchedule();

    }
  };

  /**
   * When the cast controller can cast, the prompt is skipped and playback starts from the
   * beginning. Otherwise the user chooses between resuming, which also skips the preroll, and
   * starting over.
   */
  public void promptForResume() {
    if (castController.canCast()) {
      mResume = Tristate.FALSE;
      prepareVideo();
    } else {
      mAlertDialogBuilder.setMessage("Would you like to resume watching this video?");
      mAlertDialogBuilder.setCancelable(true);
      mAlertDialogBuilder.setPositiveButton(
          "Resume",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              mResume = Tristate.TRUE;
              mPreRollComplete = true;
              prepareVideo();
            }
          });
      mAlertDialogBuilder.setNeutralButton(
          "Play from beginning",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              mResume = Tristate.FALSE;
              prepareVideo();
            }
          });
      mAlertDialogBuilder.create().show();
    }
  }

  /**
   * Returns the index of the first group that has any format with the given sample MIME type, or
   * C.INDEX_UNSET when no group has one.
   */
  private static int findTrackGroupWithType(
      @NonNull TrackGroupArray array,
      @NonNull String mimeType)
  {
    for (int i = 0; i < array.length; i++) {
      TrackGroup group = array.get(i);
      for (int j = 0; j < group.length; j++) {
        Format format = group.getFormat(j);
        if (mimeType.equals(format.sampleMimeType)) {
          return i;
        }
      }
    }
    return C.INDEX_UNSET;
  }

  public void onSubtitlesToggled(View view) {
    // Whenever the user interacts with the subtitles, show the controls.
    // Otherwise it's impossible to use the controls to turn them back off.
    if (mPlaybackControlView != null) mPlaybackControlView.show();
    // The toggle's checked state after the click is taken as the wanted subtitle state.
    setSubtitlesEnabled(mSubtitleToggle.isChecked());
  }

  /**
   * Counts any text format as subtitles, except CEA-608 formats when the usesCC608Captions setting
   * is off, and the first qualifying format ends the search. Example: a lone CEA-608 group gives
   * true only when the setting is on.
   */
  private boolean trackGroupArrayHasSubtitles(@NonNull TrackGroupArray trackGroups) {
    boolean showCC608CaptionMessage =
        getResources()
            .getBoolean(R.bool.usesCC608Captions);
    for (int i = 0; i < trackGroups.length; i++) {
      TrackGroup group = trackGroups.get(i);
      for (int j = 0; j < group.length; j++) {
        Format format = group.getFormat(j);
        // CC608 tracks only count when the app is configured to use CC608 captions.
        if (!showCC608CaptionMessage && MimeTypes.APPLICATION_CEA608.equals(format.sampleMimeType)) {
          continue;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false until the track selector has mapped tracks for a prepared source, which is why
   * the ready handler is where it gets checked.
   */
  public boolean hasSubtitles() {
    if (mExoPlayerTrackSelector == null) return false;
    MappingTrackSelector.MappedTrackInfo trackInfo = mExoPlayerTrackSelector.getCurrentMappedTrackInfo();
    if (trackInfo == null) return false;
    TrackGroupArray trackGroups = trackInfo.getTrackGroups(TRACK_TEXT);
    return trackGroupArrayHasSubtitles(trackGroups);
  }

  /**
   * Converts with the screen density and truncates the result. Example: at density 2.0, 48 dp
   * becomes 96 px.
   */
  private int dipToPx(int dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  /**
   * Adds padding only on TV devices: 48 dp on the sides and 27 dp at the top and bottom.
   */
  private void maybeSetOverscanPadding(View control) {
    if (Util.isTV(this)) {
      Log.v("MESSAGE","Adjusting for overscan");
      int horizontalPx = dipToPx(48);
      int verticalPx = dipToPx(27);
      control.setPadding(horizontalPx, verticalPx, horizontalPx, verticalPx);
    }
  }

  /**
   * Builds a fresh track selector and player on each call, releasing any previous player, attaches
   * the state listener and then prepares either the preroll or the main video. It is called from
   * focus gain, the resume prompt, startVideo and live clip changes.
   */
  public void prepareVideo() {
    Log.v("MESSAGE","Preparing Video...");
    // The selector is replaced along with the player, so the subtitle setting reaches the new
    // player only when the ready handler calls setSubtitlesEnabled again.
    mExoPlayerTrackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
    if (mExoPlayer != null) mExoPlayer.release();
    mExoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(mExoPlayerTrackSelector).build();
    mExoPlayer.addListener(new Player.EventListener() {
      @Override
      public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

      @Override
      public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

      @Override
      public void onLoadingChanged(boolean isLoading) {}

      // Drives the flow after each prepare. Keep-screen-on follows playWhenReady on every state
      // change.
      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        setKeepScreenOn(playWhenReady);
        if (ExoPlayer.STATE_READY == playbackState) {
          // On the first ready after a prepare, this branch seeks to the saved spot for the main
          // video, hides the loading dialog, syncs the live schedule, starts playback, sets up
          // subtitles and allows casting.
          if (mPreparing) {
            mPreparing = false;
            Log.v("MESSAGE",
                (mResume == Tristate.TRUE) ? "Resuming..." : "Playing from beginning...");
            // The seek is skipped for the preroll, so the saved position applies only to the main
            // video.
            if (!isPlayingPreroll() && mResume == Tristate.TRUE) {
              mExoPlayer.seekTo(mResumePosition);
            }
            dismissProgressDialog();
            Log.v("MESSAGE","Evaluating (state ready, done preparing)");
            // For a video without a schedule this returns at once. For a live clip it corrects the
            // starting position to the scheduled one.
            evaluateLivePlayoutSchedule();
            mExoPlayer.setPlayWhenReady(true);
            // Show the subtitle toggle only if there are subtitles.
            if (hasSubtitles()) {
              mSubtitleToggle.setVisibility(View.VISIBLE);
              setSubtitlesEnabled(mSubtitleToggle.isChecked());
            } else {
              mSubtitleToggle.setVisibility(View.GONE);
              setSubtitlesEnabled(false);
            }
            if (!isPlayingPreroll()) {
              castController.permitCasting(true);
            }
          } else {
            // This branch runs again each time the ready player is set to play, and it is where
            // the sync gets armed. evaluateLivePlayoutSchedule arms it only when play-when-ready
            // is already set.
            if (playWhenReady) {
              Log.v("MESSAGE","Evaluating (state ready, playing)");
              evaluateLivePlayoutSchedule();
            }
          }
        } else if (ExoPlayer.STATE_ENDED == playbackState) {
          // A finished preroll marks itself complete and the main video is prepared on the same
          // player, so the first-ready branch runs again for it.
          if (isPlayingPreroll()) {
            mPreRollComplete = true;
            prepareVideo(mVideoDetails);
          } else {
            // A live clip that ends hands over to the schedule. An ordinary video that ends
            // forgets its resume spot and closes the screen.
            if (mLivePlayoutScheduleId != 0) {
              Log.v("MESSAGE", "Evaluating (state ended)");
              evaluateLivePlayoutSchedule();
            } else {
              mExoPlayer.release();
              mExoPlayer = null;
              clearResumePosition();
              dismissProgressDialog();
              finish();
            }
          }
        }
        // Any pause cancels the pending sync. It is armed again when playback resumes and the
        // ready branch evaluates.
        if (!playWhenReady) {
          stopLivePlayoutSync();
        }
      }

      @Override
      public void onRepeatModeChanged(int repeatMode) {

      }

      @Override
      public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

      @Override
      public void onPlayerError(ExoPlaybackException error) { }

      @Override
      public void onPositionDiscontinuity(int reason) { }

      @Override
      public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

      @Override
      public void onSeekProcessed() { }
    });

    // Resuming skips the preroll altogether.
    if (mResume == Tristate.TRUE) {
      mPreRollComplete = true;
    }

    // If attaching or preparing throws one of these, the user gets the generic error dialog.
    try {
      mExoPlayerView.setPlayer(mExoPlayer);
      if (isPlayingPreroll()) {
        prepareVideo(mPrerollDetails);
        castController.permitCasting(false);
      } else {
        prepareVideo(mVideoDetails);
        // Only the main video tells the cast controller that a player exists; during the preroll,
        // casting stays forbidden.
        castController.onPlayerCreated();
      }
    } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
      showErrorMessage();
    }
  }

  /**
   * Builds the media source for one VideoDetails and prepares the current player with it. The
   * player must already exist, which holds for the public prepareVideo and for the preroll-end
   * call.
   */
  private void prepareVideo(VideoDetails videoDetails) {

    Uri videoUri = Uri.parse(videoDetails.getUrl());
    DataSource.Factory dataSourceFactory =
        new DefaultDataSourceFactory(
            this,
            com.google.android.exoplayer2.util.Util.getUserAgent(
                this, "Example Android video player (com.example.videoapp)"),
            mBandwidthMeter);
    MediaSource source;
    // Util.inferContentType judges the URL's file extension; an HLS playlist such as one ending in
    // .m3u8 gets an HLS source, and everything else is read as a progressive file.
    if (com.google.android.exoplayer2.util.Util.inferContentType(videoUri) != C.TYPE_HLS) {
      source =
          new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
              .createMediaSource(videoUri);
    } else {
      source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
    }

    String subtitleUrl = videoDetails.getSubtitleUrl();
    // A subtitle URL adds a WebVTT side track of unset duration, merged with the video, so the
    // selector sees it as a text track.
    if (subtitleUrl != null) {
      Uri subtitleUri = Uri.parse(subtitleUrl);
      Format textFormat = Format.createTextSampleFormat(
          /* id= */ null,
          MimeTypes.TEXT_VTT,
          /* selectionFlags= */ 0,
          /* language= */null);
      MediaSource textSource =
          new SingleSampleMediaSource.Factory(dataSourceFactory)
              .createMediaSource(subtitleUri, textFormat, C.TIME_UNSET);
      source = new MergingMediaSource(source, textSource);
    }

    // Must be set before prepare so the next STATE_READY is recognised as the end of this
    // preparation.
    mPreparing = true;
    mExoPlayer.prepare(source);
  }

  /**
   * Both buttons close the screen, and Cancel also releases the player first.
   */
  public void showErrorMessage() {
    mAlertDialogBuilder.setMessage("An error has occurred.");
    mAlertDialogBuilder.setCancelable(true);
    mAlertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        dismissProgressDialog();
        finish();
      }
    });
    mAlertDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        if (mExoPlayer != null) {
          mExoPlayer.release();
          mExoPlayer = null;
        }
        dismissProgressDialog();
        finish();
      }
    });
    mAlertDialogBuilder.show();
  }

  /**
   * The listener ties this to playWhenReady, so the screen may sleep while playback is paused.
   */
  private void setKeepScreenOn(boolean on) {
    if (on) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    Log.v("MESSAGE","Keep screen on: " + on);
  }

  /**
   * Records whether playback was running at pause time, so onResume restores that state instead of
   * always playing.
   */
  private boolean mWasPlaying = false;

  /**
   * Saves the position and pauses. The player itself survives, so onResume can carry on.
   */
  public void onPause() {
    super.onPause();
    if (mExoPlayer != null) {
      // Save the resume state...
      saveResumePosition();
      mWasPlaying = mExoPlayer.getPlayWhenReady();
      mExoPlayer.setPlayWhenReady(false);
      dismissProgressDialog();
    }
    Log.v("MESSAGE","Paused");
  }

  /**
   * Turns the whole text renderer on or off rather than picking a track. Allowing an undetermined
   * language lets subtitles with no language tag be selected. It relies on the selector that
   * prepareVideo creates.
   */
  public void setSubtitlesEnabled(boolean toEnable) {
    mExoPlayerTrackSelector.setParameters(
        mExoPlayerTrackSelector.buildUponParameters()
            .setRendererDisabled(TRACK_TEXT, !toEnable)
            .setSelectUndeterminedTextLanguage(true));
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mExoPlayer != null) {
      mExoPlayer.setPlayWhenReady(mWasPlaying);
    }
    Log.v("MESSAGE","Resumed");
  }

  /**
   * Back closes the screen without asking. The position is still saved by onPause.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

  /**
   * Shows the playback controls on every key press, except while the preroll is playing.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (!isPlayingPreroll() && mPlaybackControlView != null) {
      mPlaybackControlView.show();
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Media keys are handled on key up and consumed even when no player exists, so they never reach
   * the default handling.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      // The user pressed a media playback key.
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        if (mExoPlayer != null) {
          mExoPlayer.setPlayWhenReady(!mExoPlayer.getPlayWhenReady());
        }
        return true;
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        if (mExoPlayer != null) {
          mExoPlayer.setPlayWhenReady(true);
        }
        return true;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
      case KeyEvent.KEYCODE_MEDIA_STOP:
        if (mExoPlayer != null) {
          mExoPlayer.setPlayWhenReady(false);
        }
        return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * This runs before onKeyDown, onKeyUp and the focused view, so a seek key dropped here reaches
   * none of them.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_MEDIA_NEXT:
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
      case KeyEvent.KEYCODE_MEDIA_REWIND:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        if (!canSeek()) return false; // Swallow seek keys when seeking isn't allowed
        break;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Reads the entry keyed by the video id in the ResumePlayback preferences, and gives 0 when
   * nothing is stored.
   */
  public int getResumePosition() {
    SharedPreferences settings = getSharedPreferences("ResumePlayback", MODE_PRIVATE);
    return settings.getInt(mVideoId, 0);
  }

  public void saveResumePosition() {
    // Nothing is saved for the preroll, for the live stream, or when no player exists. Saving also
    // sets mResume to TRUE, so a later prepare in this activity seeks back to the saved spot.
    if (mExoPlayer == null || isPlayingPreroll() || isLive()) { return; }
    SharedPreferences settings = getSharedPreferences("ResumePlayback", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    mResumePosition = getCurrentPosition();
    mResume = Tristate.TRUE;

    editor.putInt(mVideoId, mResumePosition);
    // commit writes before returning, so the position is stored by the time onPause finishes.
    editor.commit();
  }

  /**
   * Called when the main video plays to its end, so the next opening starts from the beginning.
   */
  public void clearResumePosition() {
    SharedPreferences settings = getSharedPreferences("ResumePlayback", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.remove(mVideoId);
    editor.commit();
  }

  /**
   * Shows the preroll message instead of the generic one when a preroll will play first and the
   * user is not resuming. Cancelling the dialog finishes the activity.
   */
  public void showProgressDialog() {

    String progressMessage = getString(R.string.loading);

    if (mResume != Tristate.TRUE && isPlayingPreroll()) {
      progressMessage = getString(R.string.prerollMessage);
    }

    mProgressDialog = new ProgressDialog(this);

    mProgressDialog.setCancelable(true);
    mProgressDialog.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
          }
        });
    mProgressDialog.setMessage(progressMessage);
    mProgressDialog.show();
  }

  public void dismissProgressDialog() {
    if (null != mProgressDialog && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  /**
   * Stops the live sync and gives up audio focus; onStart asks for focus again when the screen
   * comes back.
   */
  protected void onStop() {
    Log.v("MESSAGE","Stopping");
    stopLivePlayoutSync();
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    am.abandonAudioFocus(this);
    super.onStop();
  }

  /**
   * Returns 0 when there is no player or it is in a bad state. The long is cast to int, which
   * holds positions up to about 24.8 days of milliseconds.
   */
  public int getCurrentPosition() {
    long position;
    try {
      position = mExoPlayer.getCurrentPosition();
    } catch (IllegalStateException e) {
      Log.v("MESSAGE","Bad state", e);
      return 0;
    } catch (NullPointerException e) {
      Log.v("MESSAGE","Null media player", e);
      return 0;
    }
    return (int) position;
  }

  /**
   * Wraps a default dispatcher. Play, pause, prepare and speed changes pass through unchanged,
   * while seek-type actions first check canSeek; a refused action returns false without touching
   * the player.
   */
  private class FilteringControlDispatcher implements ControlDispatcher {
    private final ControlDispatcher dispatcher;

    FilteringControlDispatcher() {
      this(new DefaultControlDispatcher());
    }

    FilteringControlDispatcher(@NonNull ControlDispatcher inner) {
      dispatcher = inner;
    }

    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
      return dispatcher.dispatchSetPlayWhenReady(player, playWhenReady);
    }

    @Override
    public boolean dispatchPrepare(Player player) {
      return dispatcher.dispatchPrepare(player);
    }

    @Override
    public boolean dispatchSetPlaybackParameters(Player player, PlaybackParameters playbackParameters) {
      return dispatcher.dispatchSetPlaybackParameters(player, playbackParameters);
    }

    // Previous, next, rewind and fast-forward are seeks too, so they also obey canSeek().

    @Override
    public boolean dispatchPrevious(Player player) {
      return canSeek() && dispatcher.dispatchPrevious(player);
    }

    @Override
    public boolean dispatchNext(Player player) {
      return canSeek() && dispatcher.dispatchNext(player);
    }

    @Override
    public boolean dispatchRewind(Player player) {
      return canSeek() && dispatcher.dispatchRewind(player);
    }

    @Override
    public boolean dispatchFastForward(Player player) {
      return canSeek() && dispatcher.dispatchFastForward(player);
    }

    @Override
    public boolean isRewindEnabled() {
      return dispatcher.isRewindEnabled();
    }

    @Override
    public boolean isFastForwardEnabled() {
      return dispatcher.isFastForwardEnabled();
    }

    @Override
    public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
      return canSeek() &&
          dispatcher.dispatchSeekTo(player, windowIndex, positionMs);
    }

    // Stop goes straight to the player; shuffle and repeat changes are refused.

    @Override
    public boolean dispatchStop(Player player, boolean reset) {
      player.stop(reset);
      return true;
    }

    @Override
    public boolean dispatchSetShuffleModeEnabled(Player player, boolean shuffleModeEnabled) {
      return false;
    }

    @Override
    public boolean dispatchSetRepeatMode(Player player, @Player.RepeatMode int repeatMode) {
      // Refusing here keeps the repeat mode under this activity's control, and live placeholders
      // rely on the REPEAT_MODE_ONE it sets.
      return false;
    }
  }
}
