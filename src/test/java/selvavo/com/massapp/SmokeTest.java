package selvavo.com.massapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        backend.Backend.start();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50); }
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.RecyclerView);
        System.out.println("drawer items " + rv.getAdapter().getItemCount());
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list);
        System.out.println("feed items " + list.getAdapter().getItemCount());
    }
}
