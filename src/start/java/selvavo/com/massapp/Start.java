package selvavo.com.massapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.Backend;
import selvavo.com.massapp.modelo.MenuItem;

/**
 * The start: runs the backend's replacement, launches HomeScreen in Robolectric as the launcher
 * does (AppController comes from the manifest), waits for the content, prints what the screen
 * shows and saves a screenshot to target/start.png. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Backend.start();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list);
        App.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        App.idle(2000);
        System.out.println("Drawer:");
        for (MenuItem item : home.menuItems) {
            System.out.println("  " + item.getTitulo());
        }
        System.out.println("Screen:");
        for (String text : App.texts(home.findViewById(R.id.container))) {
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }

        View window = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
