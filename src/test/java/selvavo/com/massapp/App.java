package selvavo.com.massapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Test helpers: start the app as the launcher does, let the main looper and the network run, tap. */
final class App {
    private App() {
    }

    /** Starts the backend and HomeScreen on a device with the given ANDROID_ID, and waits for the feed. */
    static HomeScreen start(String deviceId) throws Exception {
        Backend.start();
        return launch(deviceId);
    }

    /** Launches HomeScreen on a device with the given ANDROID_ID, and waits for the feed. */
    static HomeScreen launch(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        idleUntil(() -> home.findViewById(R.id.notasLoader).getVisibility() == View.GONE);
        return home;
    }

    static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            step();
        }
    }

    /** Runs the main looper until done holds, for 10 s at the most. */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step();
        }
        idle(100);
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws frames for a second, as the screen does, so that the drawer's slide runs to its end. */
    static void drawFrames(HomeScreen home) {
        View window = home.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            window.draw(canvas);
            step();
        }
    }

    /** Taps the drawer's row at that adapter position, as a finger does. */
    static void tapDrawerRow(HomeScreen home, int position) {
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.RecyclerView);
        drawer.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = drawer.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        float x = holder.itemView.getLeft() + holder.itemView.getWidth() / 2f;
        float y = holder.itemView.getTop() + holder.itemView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** The fragment that the container shows. */
    static Fragment shown(HomeScreen home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the drawer row and waits until its screen's list holds rows beyond the header. */
    static RecyclerView openList(HomeScreen home, int position) {
        tapDrawerRow(home, position);
        RecyclerView list = (RecyclerView) shown(home).getView().findViewById(R.id.equipoView);
        idleUntil(() -> list.getAdapter().getItemCount() > 1);
        return list;
    }

    /** The row at that adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The backend's JSON answer to a GET, as the app's host names reach it. */
    static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The texts of the shown TextViews under view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
