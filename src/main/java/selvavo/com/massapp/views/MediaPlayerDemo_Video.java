/*
 * Builds a VideoView in code as the whole content and attaches playback controls. It then starts
 * the URL from the launching intent's extra as soon as the activity is created, with no waiting
 * for preparation.
 */
package selvavo.com.massapp.views;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the "video_stream" extra, a video URL, full screen with playback controls.
 */
public class MediaPlayerDemo_Video extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("video_stream")));
        video.start();
    }
}
