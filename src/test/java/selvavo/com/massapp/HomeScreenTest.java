/*
 * Tests the home screen's frame: the toolbar action that toggles the right-hand drawer, the
 * drawer's fixed entries and the screens they open, the application's wake lock, and the note and
 * poll adapters bound by hand. Each test goes through App.start with its own device id, so the
 * first feed has loaded before any check.
 */
package selvavo.com.massapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selvavo.com.massa.RedesFragment;
import selvavo.com.massapp.adapter.NotasAdapter;
import selvavo.com.massapp.adapter.PollAdapter;
import selvavo.com.massapp.modelo.EncuestaItems;
import selvavo.com.massapp.modelo.Notas;
import selvavo.com.massapp.views.BiografiaFrag;
import selvavo.com.massapp.views.Home;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void startShowsToolbarDrawerAndDestacado() throws Exception {
        HomeScreen home = App.start("device-start");
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_menu).isVisible());

        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.RecyclerView);
        MenuAdapter menu = (MenuAdapter) drawer.getAdapter();
        // View type 0 marks row 0 as the header.
        assertEquals(0, menu.getItemViewType(0));
        List<String> entries = new ArrayList<>();
        // Rows 1 to 10 are bound into fresh holders directly, so entries outside the drawer's
        // laid-out area can still be read.
        for (int i = 1; i <= 10; i++) {
            MenuAdapter.ViewHolder row = menu.onCreateViewHolder(drawer, menu.getItemViewType(i));
            menu.onBindViewHolder(row, i);
            entries.add(row.textView.getText().toString());
        }
        assertEquals(Arrays.asList("DESTACADO", "NOTICIAS", "PROPUESTAS", "BIOGRAFIA", "REDES SOCIALES", "EQUIPO",
                "VALORES", "20 RAZONES", "PRESIDENTE POR UN DIA", "ESCRIBIME"), entries);

        Home destacado = (Home) App.shown(home);
        // On start the container shows Home with the category hoy, that is DESTACADO.
        assertEquals("hoy", destacado.getArguments().getString("categoria"));
    }

    @Test
    public void menuItemTogglesDrawerAndRowOpensItsScreen() throws Exception {
        HomeScreen home = App.start("device-drawer");
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.DrawerLayout);
        // Each action_menu click toggles the drawer. drawFrames lets the slide finish before
        // isDrawerOpen is read.
        shadowOf(home).clickMenuItem(R.id.action_menu);
        App.drawFrames(home);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        shadowOf(home).clickMenuItem(R.id.action_menu);
        App.drawFrames(home);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));

        shadowOf(home).clickMenuItem(R.id.action_menu);
        App.drawFrames(home);
        // The drawer is opened first, so the row is tapped the way a user would reach it.
        App.tapDrawerRow(home, 2);
        assertEquals("noticias", App.shown(home).getArguments().getString("categoria"));
        // the header row opens nothing
        App.tapDrawerRow(home, 0);
        assertEquals("noticias", App.shown(home).getArguments().getString("categoria"));
        App.drawFrames(home);
        // After the taps, the drawer has ended up closed.
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void biografiaShowsItsTitleAndText() throws Exception {
        HomeScreen home = App.start("device-bio");
        App.tapDrawerRow(home, 4);
        assertTrue(App.shown(home) instanceof BiografiaFrag);
        List<String> texts = App.texts(App.shown(home).getView());
        assertTrue(texts.contains("BIOGRAFIA"));
        // The biography's text comes from the biografia_texto string resource.
        assertTrue(texts.contains(home.getString(R.string.biografia_texto)));
    }

    @Test
    public void redesButtonOpensItsNetworksPage() throws Exception {
        HomeScreen home = App.start("device-redes");
        App.tapDrawerRow(home, 5);
        assertTrue(App.shown(home) instanceof RedesFragment);
        LinearLayout redes = (LinearLayout) App.shown(home).getView();
        String[] names = home.getResources().getStringArray(R.array.redes_nombres);
        // The first text is the layout's own title, so the button texts start at index 1 and must
        // equal the names array in order.
        assertEquals(Arrays.asList(names), App.texts(redes).subList(1, redes.getChildCount()));

        // Child 2 is the second button, names[1], so its intent must carry urls[1].
        redes.getChildAt(2).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(home.getResources().getStringArray(R.array.redes_urls)[1]), opened.getData());
    }

    @Test
    public void wakeLockIsHeldThenReleased() throws Exception {
        HomeScreen home = App.start("device-wake");
        AppController app = AppController.getInstance();
        // Acquiring a second time releases the first lock before taking a new one.
        app.acquireWakeLock(home);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        app.acquireWakeLock(home);
        assertFalse("a second acquire releases the first lock", first.isHeld());
        app.releaseWakeLock();
        // releaseWakeLock releases the latest lock. The second call checks that releasing with
        // nothing held does not throw.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        app.releaseWakeLock();
    }

    @Test
    public void notasAndPollAdaptersBindTheirRows() throws Exception {
        HomeScreen home = App.start("device-adapters");
        Home fragment = (Home) App.shown(home);
        FrameLayout parent = new FrameLayout(home);

        // The Notas arguments are id, title, short text, image URL, long text, day and month. The
        // row shows day, month, title and short text, and keeps "Mar" as given.
        Notas withImage = new Notas(1, "Titulo", "Corta", "http://api.example/massapp/public/files/nota1.png", "Larga", "12", "Mar");
        Notas withoutImage = new Notas(2, "Otra", "Corta 2", null, "Larga 2", "3", "ABR");
        NotasAdapter notas = new NotasAdapter(fragment, new ArrayList<>(Arrays.asList(withImage, withoutImage)));
        View row = notas.getView(0, null, parent);
        assertEquals(Arrays.asList("12", "Mar", "Titulo", "Corta"), App.texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.feedImage1).getVisibility());
        // Row 0's view is reused for row 1, so the image must be hidden again for the note whose
        // image URL is null.
        row = notas.getView(1, row, parent);
        assertEquals(Arrays.asList("3", "ABR", "Otra", "Corta 2"), App.texts(row));
        assertEquals(View.GONE, row.findViewById(R.id.feedImage1).getVisibility());

        PollAdapter poll = new PollAdapter(fragment, new ArrayList<>(Arrays.asList(new EncuestaItems(11, "Seguridad"))));
        // A poll row shows only its answer's text.
        assertEquals(Arrays.asList("Seguridad"), App.texts(poll.getView(0, null, parent)));
    }
}
