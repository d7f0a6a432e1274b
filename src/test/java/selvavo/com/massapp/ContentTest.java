/*
 * Starts the backend replacement and the home screen with a distinct device id for each test,
 * opens drawer rows by adapter position, and checks the rows and pages built from the backend's
 * data. App.start has already waited for the first feed, and data loaded after a tap is awaited
 * with App.idleUntil. Position 0 is the drawer's header, so the fixed entries sit at 1 to 10 (6 is
 * EQUIPO, 10 is ESCRIBIME), and the backend's sections follow from 11.
 */
package selvavo.com.massapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import selvavo.com.massapp.views.Seccion;

/** The screens that load their content from the backend, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Thirteen entries are the header slot, the ten fixed ones and the backend's two sections. The
     * wait is needed because the sections may still be loading when App.start returns.
     */
    @Test
    public void drawerListsTheBackendsSectionsAfterTheFixedEntries() throws Exception {
        HomeScreen home = App.start("device-sections");
        App.idleUntil(() -> home.menuItems.size() == 13);
        assertEquals("ESCRIBIME", home.menuItems.get(10).getTitulo());
        assertEquals("AGENDA", home.menuItems.get(11).getTitulo());
        assertEquals("VOLUNTARIOS", home.menuItems.get(12).getTitulo());
    }

    /**
     * subList(0, 4) keeps day, month, title and short text and ignores any later texts in the row.
     * Only the first note has an image, so feedImage1 is hidden on row 1.
     */
    @Test
    public void eachFeedShowsItsOwnNotes() throws Exception {
        HomeScreen home = App.start("device-feed");
        RecyclerView list = (RecyclerView) App.shown(home).getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = App.row(list, 0);
        assertEquals(Arrays.asList("12", "MAR", "Gran cierre de campaña en la plaza", "Te esperamos el sábado a las 18 horas."),
                App.texts(first).subList(0, 4));
        assertEquals(View.VISIBLE, first.findViewById(R.id.feedImage1).getVisibility());
        assertEquals(View.GONE, App.row(list, 1).findViewById(R.id.feedImage1).getVisibility());

        App.tapDrawerRow(home, 2);
        RecyclerView noticias = (RecyclerView) App.shown(home).getView().findViewById(R.id.list);
        // Tapping row 2 swaps in NOTICIAS, which loads its own feed, so its list is awaited before
        // it is read.
        App.idleUntil(() -> noticias.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("08", "FEB", "Recorrimos los barrios del sur", "Una jornada de trabajo con los vecinos."),
                App.texts(App.row(noticias, 0)).subList(0, 4));
        assertEquals("Reunión con comerciantes", App.texts(App.row(noticias, 1)).get(2));
    }

    @Test
    public void equipoListsNameAndTitleUnderItsHeader() throws Exception {
        HomeScreen home = App.start("device-equipo");
        RecyclerView list = App.openList(home, 6);
        // Row 0 of the list is the header with its two texts, and the members start at row 1 as
        // name, then title.
        assertEquals(Arrays.asList("MI EQUIPO", "CONOCENOS"), App.texts(App.row(list, 0)));
        assertEquals(Arrays.asList("Ana Pérez", "Jefa de campaña"), App.texts(App.row(list, 1)));
        assertEquals(Arrays.asList("Luis Gómez", "Coordinador de voluntarios"), App.texts(App.row(list, 2)));
    }

    @Test
    public void valoresListsTitleAndText() throws Exception {
        HomeScreen home = App.start("device-valores");
        RecyclerView list = App.openList(home, 7);
        // Three rows are the header plus two values.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Honestidad", "Decimos lo que hacemos y hacemos lo que decimos."), App.texts(App.row(list, 1)));
    }

    @Test
    public void razonesAreNumberedFromOne() throws Exception {
        HomeScreen home = App.start("device-razones");
        RecyclerView list = App.openList(home, 8);
        assertEquals(Arrays.asList("20 RAZONES", "PARA ELEGIRNOS"), App.texts(App.row(list, 0)));
        // Row n shows the number n, so the header's row 0 is not counted: row 1 shows 1 and row 3
        // shows 3.
        assertEquals(Arrays.asList("1", "Porque tenemos un plan para cada barrio."), App.texts(App.row(list, 1)));
        assertEquals(Arrays.asList("3", "Porque sabemos gestionar."), App.texts(App.row(list, 3)));
    }

    @Test
    public void sectionRowOpensItsEmbeddedPage() throws Exception {
        HomeScreen home = App.start("device-seccion");
        // The section must be in the menu before position 12, the thirteenth entry, can be tapped.
        App.idleUntil(() -> home.menuItems.size() == 13);
        App.tapDrawerRow(home, 12);
        assertTrue(App.shown(home) instanceof Seccion);
        // The fragment's view is the WebView itself, and its last loaded URL must be the section's
        // page.
        WebView page = (WebView) App.shown(home).getView();
        assertEquals("http://api.example/massapp/public/files/voluntarios.html", shadowOf(page).getLastLoadedUrl());
    }

    /** Destroys the fragment's view and makes it again on the same fragment, as a return from a back stack does. */
    private static void makeViewAgain(HomeScreen home, Fragment fragment) {
        FragmentManager manager = home.getSupportFragmentManager();
        // Detaching and then attaching, each with commitNow, destroys the view and builds it again
        // synchronously on the same fragment object.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        // The new view must sit directly in the container, not in some other parent.
        assertSame(home.findViewById(R.id.container), fragment.getView().getParent());
    }

    @Test
    public void screensShowTheirContentAgainWhenTheirViewIsMadeAgain() throws Exception {
        HomeScreen home = App.start("device-again");
        Fragment destacado = App.shown(home);
        // Records a vote for answer 12 for this device directly at the backend, so the screen can
        // only learn of it through a new request.
        App.get("http://server.example/massapp/public/votar?device=device-again&id_respuesta=12");
        makeViewAgain(home, destacado);
        App.idleUntil(() -> destacado.getView().findViewById(R.id.notasLoader).getVisibility() == View.GONE);
        // The remade view must hide the loader and show no error.
        assertEquals(View.GONE, destacado.getView().findViewById(R.id.notasError).getVisibility());
        RecyclerView feed = (RecyclerView) destacado.getView().findViewById(R.id.list);
        assertEquals(2, feed.getAdapter().getItemCount());
        // the feed is asked for this device's votes again: the poll shows its results
        assertEquals(View.VISIBLE, App.row(feed, 1).findViewById(R.id.lyPollRespuestas).getVisibility());

        // These positions are EQUIPO, VALORES, 20 RAZONES, PRESIDENTE POR UN DIA and ESCRIBIME.
        // Each is opened and remade once, and the check is that nothing throws.
        for (int row : new int[]{6, 7, 8, 9, 10}) {
            App.tapDrawerRow(home, row);
            makeViewAgain(home, App.shown(home));
        }
    }
}
