/*
 * An activity that plays the video at the URL passed in the "com.mivevex.video_url" intent extra.
 * Playback position is kept in stopPosition: onPause records it, onSaveInstanceState persists it,
 * and onCreate restores it. Each onResume rebuilds the media controller, sets the URI and waits
 * for the prepared callback, which captures the MediaPlayer used by onPause and onDestroy. Back
 * and menu keys pressed on the controller are routed to the activity, which finishes.
 */
package com.mivevex.android.shared;

import com.mivevex.artistapp.R;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;


import java.lang.ref.WeakReference;

/** 
 * Plays the given video full-screen.
 *
 * Launch with:
 * Intent i = new Intent(activity, FullscreenVideoPlayer.class);
 * i.putExtra("com.mivevex.video_url", url);
 * activity.startActivity(i);
 */
public class FullscreenVideoPlayer extends Activity {
  protected VideoView videoView;
  private String videoUrl;
  private MediaPlayer mediaPlayer;
  /**
   * Milliseconds from MediaPlayer.getCurrentPosition; 0 means start from the beginning.
   */
  private int stopPosition = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      stopPosition = savedInstanceState.getInt("com.mivevex.stop_position");
    }

    setContentView(R.layout.activity_fullscreen_video);
    videoView = findViewById(R.id.video_view);
    videoUrl = getIntent().getStringExtra("com.mivevex.video_url");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("com.mivevex.stop_position", stopPosition);
  }

  @Override
  protected void onResume() {
    super.onResume();
    startPlayback(stopPosition);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Nothing to record until onPrepared has supplied the player.
    if (mediaPlayer == null) { return; }
    try {
      stopPosition = mediaPlayer.getCurrentPosition();
      mediaPlayer.pause();
    } catch (IllegalStateException ex) {
      // player not in a valid state; ignore
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
  }

  @Override
  public void onBackPressed() {
    finish();
  }


  /**
   * With a positive position, the prepared callback seeks there; with 0 it starts playback.
   */
  private void startPlayback(final int startPosition) {
    MediaController mediaController = new BackAwareMediaController(this);
    mediaController.setAnchorView(videoView);
    mediaController.setMediaPlayer(videoView);
    mediaController.setEnabled(true);
    videoView.setMediaController(mediaController);

    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        if (startPosition > 0) {
          mediaPlayer.seekTo(startPosition);
        } else {
          mediaPlayer.start();
        }
      }
    });

    videoView.setVideoURI(Uri.parse(videoUrl));
  }

  /**
   * The MediaController consumes key events while it is shown, so back and menu are forwarded to
   * the activity here. A weak reference means the controller does not keep the activity alive.
   */
  private static class BackAwareMediaController extends MediaController {
    private final WeakReference<Activity> activityRef;

    public BackAwareMediaController(Context activity) {
      super(activity);
      // The context passed in must be an Activity, or this cast fails.
      activityRef = new WeakReference<Activity>((Activity)activity);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      int keyCode = event.getKeyCode();
      if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
        Activity activity = activityRef.get();
        // If the activity has been collected, the key is handled as usual.
        if (activity == null) {
          return super.dispatchKeyEvent(event);
        } else {
          activity.onBackPressed();
          return true;
        }
      } else {
        return super.dispatchKeyEvent(event);
      }
    }
  }
}
