/*
 * Drives the video screen under Robolectric: it lists the videos the backend serves, plays one in
 * MediaPlayerDemo_Video, and uploads a video handed back by the camera or a gallery chooser. The
 * helpers chain together. deviceVideo writes a temp file, gives its Uri a row in MediaStoreRows
 * and gives its path a frame in ShadowMediaMetadataRetriever. returnVideo feeds that Uri back as
 * the activity result and waits for the list to grow by one. play clicks a row and builds the
 * player from the intent it started. MediaStoreRows must be created under MediaStore.AUTHORITY
 * before any of its Uris are returned.
 */
package selvavo.com.massapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;

import selvavo.com.massapp.views.MediaPlayerDemo_Video;

/** PRESIDENTE POR UN DIA: the backend's videos, playing one, and uploading one recorded or picked. */
@RunWith(RobolectricTestRunner.class)
public class PresidenteTest {

    /** Taps the row's play button and returns the player that it opens. */
    private static VideoView play(RecyclerView list, int position) {
        // Robolectric records the started activity instead of running it, so the intent is taken
        // from the application's shadow and the player is built by hand from it.
        App.row(list, position).findViewById(R.id.btnPlay).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() runs the lifecycle through resume, so the player's view tree exists before it is
        // searched.
        MediaPlayerDemo_Video player = Robolectric.buildActivity(MediaPlayerDemo_Video.class, opened).setup().get();
        // The VideoView is expected to be the first child of the content frame; any layout
        // wrapping it there would make this cast fail.
        return (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsTheBackendsVideosAndPlaysOne() throws Exception {
        HomeScreen home = App.start("device-videos");
        RecyclerView list = App.openList(home, 9);
        // Row 0 is a header holding the two title lines, so the backend's videos start at position
        // 1.
        assertEquals(Arrays.asList("PRESIDENTE", "POR UN DÍA"), App.texts(App.row(list, 0)));
        assertEquals(Collections.singletonList("00:00:45"), App.texts(App.row(list, 1)));
        // Durations are hh:mm:ss built from whole seconds: 3725 s gives 3725/3600 = 1 h, 3725/60 %
        // 60 = 2 min and 3725 % 60 = 5 s, shown as 01:02:05.
        assertEquals(Collections.singletonList("01:02:05"), App.texts(App.row(list, 2)));

        VideoView video = play(list, 2);
        // The player must be handed the backend's own URL for the video, not a local copy.
        assertEquals("http://api.example/massapp/public/files/video2.mp4", shadowOf(video).getVideoURIString());
        // START means start() was called on the view, so playback begins as the player opens, with
        // no further tap.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    /** Plays the device's part for one video: a file, its MediaStore row and a frame. */
    private static Uri deviceVideo(String name, byte[] bytes) throws Exception {
        // A real file gives the MediaStore row a path from which the app can read the bytes it
        // uploads.
        File file = File.createTempFile(name, ".mp4");
        Files.write(file.toPath(), bytes);
        Uri uri = Uri.parse("content://media/external/video/media/" + name);
        // 65500 is the duration in ms; returnVideo expects the list to show 00:01:05, i.e. 65
        // whole seconds, so the half second must be dropped and not rounded up.
        MediaStoreRows.rows.put(uri, new Object[]{file.getPath(), bytes.length, 65500});
        // Registering a frame for this path lets a thumbnail be taken from the file, which the
        // upload needs as its image.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        return uri;
    }

    /**
     * Hands the request the app started a video of the device, as the camera or gallery app does,
     * and checks that the video is uploaded and listed.
     */
    private static void returnVideo(HomeScreen home, RecyclerView list, ShadowActivity.IntentForResult request, String name) throws Exception {
        byte[] bytes = ("video " + name).getBytes("UTF-8");
        Uri uri = deviceVideo(name, bytes);

        // The count taken before the result arrives is also the position where the new row is
        // expected, at the end of the list.
        int rows = list.getAdapter().getItemCount();
        // The result is delivered as the camera or picker would return it, with the video's Uri as
        // the data.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The row appears only after the upload and a reload of the list, so the test polls for
        // exactly one more row instead of checking at once.
        App.idleUntil(() -> list.getAdapter().getItemCount() == rows + 1);
        assertEquals(Collections.singletonList("00:01:05"), App.texts(App.row(list, rows)));
        String url = shadowOf(play(list, rows)).getVideoURIString();
        // Reading the played URL back proves the server stored the exact bytes, so the upload must
        // send the file's contents, not its Uri or path.
        try (InputStream stored = new URL(url).openStream()) {
            assertArrayEquals(bytes, stored.readAllBytes());
        }
    }

    /** The device's MediaStore: one row (path, size, duration in ms) for each video Uri. */
    public static class MediaStoreRows extends ContentProvider {
        static final Map<Uri, Object[]> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Columns come from the caller's projection, and MatrixCursor takes values by
            // position, so each entry in rows must match it in number and order: path, size,
            // duration.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Each query answers with one row, so the Uri must have been put in rows by
            // deviceVideo beforehand.
            cursor.addRow(rows.get(uri));
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The app is only expected to read; any insert, delete or update throws and fails the
            // test.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    public void recordedAndPickedVideosAreUploadedAndListed() throws Exception {
        Robolectric.buildContentProvider(MediaStoreRows.class).create(MediaStore.AUTHORITY);
        HomeScreen home = App.start("device-upload");
        RecyclerView list = App.openList(home, 9);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A ResolveInfo for ACTION_VIDEO_CAPTURE lets the package manager resolve the capture
        // intent to an activity.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        App.shown(home).getView().findViewById(R.id.btnGrabar).performClick();
        // The shadow records startActivityForResult instead of opening another app, so the request
        // is read back here and answered in returnVideo.
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // EXTRA_DURATION_LIMIT is in seconds, so 60 caps the recording at one minute.
        assertEquals(60, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        returnVideo(home, list, capture, "grabado");

        App.shown(home).getView().findViewById(R.id.btnGaleria).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The chooser wraps the real request, which is found in EXTRA_INTENT and asks for any
        // video type.
        assertEquals("video/*", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The picked video goes after the recorded one, at the next row of the same list.
        returnVideo(home, list, pick, "elegido");
    }

    @Test
    public void aVideoThatCantBeReadOrSentIsToldToTheUser() throws Exception {
        Robolectric.buildContentProvider(MediaStoreRows.class).create(MediaStore.AUTHORITY);
        HomeScreen home = App.start("device-upload-falla");
        App.openList(home, 9);
        View galeria = App.shown(home).getView().findViewById(R.id.btnGaleria);

        // picked from a cloud app's documents: a Uri that MediaStore holds no file path for
        galeria.performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.nube.documents/document/7")));
        // The count is checked with no waiting, so this failure must be shown before receiveResult
        // returns.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("No se pudo subir el video", ShadowToast.getTextOfLatestToast());

        // This video has a row and a file, so the failure that follows can only come from sending
        // it.
        Uri video = deviceVideo("sin-red", "video sin red".getBytes("UTF-8"));
        // stop() closes both listeners and clears the running instance, so the upload's connection
        // finds nothing listening.
        Backend.stop();
        try {
            galeria.performClick();
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(video));
            // This failure comes only after the attempt to reach the network, so the test waits
            // for the second toast.
            App.idleUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals("No se pudo subir el video", ShadowToast.getTextOfLatestToast());
        } finally {
            // A restart builds a new Backend from the data file, so videos uploaded and votes cast
            // before the stop are no longer listed.
            Backend.start();
        }
    }
}
