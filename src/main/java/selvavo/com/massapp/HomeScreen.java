/*
 * Runs the app's main screen: a toolbar, a navigation drawer on the right side holding a list of
 * menu rows, and a content container that shows one fragment at a time. The menu list starts with
 * a header row and ten fixed entries, then grows with sections fetched from the backend, and the
 * same list feeds MenuAdapter. Drawer taps and incoming notifications both go through selectItem,
 * which maps a row index minus one to a fragment. A notification can instead ask for one note,
 * which is fetched, parsed by parseJsonFeed and opened in NotaActivity.
 */
package selvavo.com.massapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;

import selvavo.com.massa.RedesFragment;
import selvavo.com.massapp.modelo.EncuestaItems;
import selvavo.com.massapp.modelo.MenuItem;
import selvavo.com.massapp.modelo.Notas;
import selvavo.com.massapp.modelo.Notification;
import selvavo.com.massapp.views.BiografiaFrag;
import selvavo.com.massapp.views.Contactenos;
import selvavo.com.massapp.views.EquipoFrag;
import selvavo.com.massapp.views.Home;
import selvavo.com.massapp.views.Presidente;
import selvavo.com.massapp.views.RazonesF;
import selvavo.com.massapp.views.Seccion;
import selvavo.com.massapp.views.ValoresFrag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeScreen extends ActionBarActivity {
    private Toolbar toolbar;

    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    DrawerLayout Drawer;

    ActionBarDrawerToggle mDrawerToggle;

    /**
     * These tags are passed to replace() and later looked up with findFragmentByTag to reuse a
     * fragment already on screen; sections loaded from the backend use their title as the tag
     * instead.
     */
    private final String HOME_FRAGMENT_TAG = "HOME_FRAGMENT_TAG";
    private final String CONTACTO_FRAGMENT_TAG = "CONTACTO_FRAGMENT_TAG";
    private final String NOTICIAS_FRAGMENT_TAG = "NOTICIAS_FRAGMENT_TAG";
    private final String PROPUESTAS_FRAGMENT_TAG = "PROPUESTAS_FRAGMENT_TAG";
    private final String PRESIDENTE_FRAGMENT_TAG = "PRESIDENTE_FRAGMENT_TAG";
    private final String BIO_FRAGMENT_TAG = "BIO_F_TAG";
    private final String REDES_FRAGMENT_TAG = "REDES_F_TAG";
    private final String EQUIPO_FRAGMENT_TAG = "EQUIPO_F_TAG";
    private final String VALORES_FRAGMENT_TAG = "VALORES_F_TAG";
    private final String RAZONES_FRAGMENT_TAG = "RAZONES_F_TAG";
    private final String CUSTOM_FRAGMENT_TAG = "CUSTOM_TAG";

    /**
     * Each constant equals a drawer row index minus one, because menuItems index 0 holds the
     * header; for example NOTICIAS (1) matches menuItems index 2, "NOTICIAS". Values from 10
     * upward reach the default branch of selectItem and name backend sections.
     */
    private final int HOY = 0;
    private final int NOTICIAS = 1;
    private final int PROPUESTAS = 2;
    private final int BIO = 3;
    private final int REDES = 4;
    private final int EQUIPO = 5;
    private final int VALORES = 6;
    private final int RAZONES = 7;
    private final int PRESIDENTE = 8;
    private final int ESCRIBIME = 9;
    /**
     * Kept outside the menu range so that selectItem returns early for it and leaves the content
     * untouched.
     */
    private final int NOTA = 999;

    private AQuery aq;
    private Home homeFragment;

    /**
     * The same list object is handed to MenuAdapter, so entries added here appear in the drawer
     * once the adapter is notified.
     */
    ArrayList<MenuItem> menuItems;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // When the activity is already running, a new notification intent arrives here rather than
        // in onCreate, so it is handled directly.
        receiveNotification(intent);
    }

    /**
     * Acts only when the extras carry "display_notification" and a Notification under
     * "notification". Action "NOTA" opens the note whose id is actionId; "SECCION" parses actionId
     * as a selectItem position, so "2" shows PROPUESTAS. "NOTHING" and any other action do
     * nothing.
     */
    private void receiveNotification(Intent intent) {
        Bundle _extras = intent.getExtras();
        if (_extras != null) {
            if (_extras.containsKey("display_notification"))
            {
                Notification notify = (Notification)_extras.get("notification");
                final String action = notify.getAction();
                if (!action.equals("NOTHING"))
                {
                    if (action.equals("NOTA"))
                    {
                        leerNota(notify.getActionId());
                    }
                    if (action.equals("SECCION"))
                    {
                        selectItem(Integer.parseInt(notify.getActionId()));
                    }
                }
            }
        }
    }

    /**
     * Fetches the section list asynchronously and appends each entry after the fixed rows, so the
     * first section lands at menuItems index 11 and is reached as position 10 through the default
     * branch of selectItem. Each entry keeps its url_embebed value as the data later passed to
     * Seccion.
     */
    private void cargarSecciones()
    {
        String URL_FEED = "http://backend.example/massapp/public/secciones";
        aq.ajax(URL_FEED, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    if (!json.isNull("secciones")) {
                        JSONArray data = json.getJSONArray("secciones");

                        if (data.length() > 0) {

                            for (int i=0; i<data.length(); i++){
                                try {
                                    JSONObject obj = data.getJSONObject(i);

                                    menuItems.add(new MenuItem(obj.getString("titulo"), R.drawable.escribime, obj.getString("url_embebed")));
                                    // Notifying after every add redraws the drawer as rows arrive.
                                    mAdapter.notifyDataSetChanged();

                                } catch (JSONException e) {
                                    // A malformed entry is logged and skipped; later entries are
                                    // still added.
                                    Log.i("MAX", e.toString());
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Requests a single note by id, sending the device's ANDROID_ID with it; notaId "42" gives
     * ".../feed/hoy?nota=42&id=" followed by that id. Every element of the returned "feed" array
     * is parsed and opens its own NotaActivity.
     */
    private void leerNota(String notaId)
    {
        String URL_FEED = "http://backend.example/massapp/public/feed/hoy";

        String deviceId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        URL_FEED += "?nota="+notaId+"&id="+deviceId;

        aq.ajax(URL_FEED, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Any exception while reading the response is caught and ignored, so a failed load
                // opens nothing.
                try {
                    if (!json.isNull("feed")) {
                        JSONArray data = json.getJSONArray("feed");

                        if (data.length() > 0) {

                            for (int i=0; i<data.length(); i++){
                                try {
                                    JSONObject obj = data.getJSONObject(i);
                                    Notas selected = parseJsonFeed(obj);

                                    Intent intent = new Intent(getApplication(), NotaActivity.class);
                                    intent.putExtra("nota", selected);

                                    startActivity(intent);
                                } catch (JSONException e) {
                                    Log.i("MAX", e.toString());
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }

            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // aq must exist before cargarSecciones below and before any notification handling calls
        // leerNota.
        aq = new AQuery(this);

        setContentView(R.layout.aactivity_main);

        menuItems = new ArrayList<MenuItem>();

        // This placeholder fills index 0, which MenuAdapter renders with the header layout; every
        // real entry is therefore shifted by one.
        menuItems.add(new MenuItem("--- header ----", R.drawable.hoy, "HEADER"));

        menuItems.add(new MenuItem("DESTACADO", R.drawable.hoy, ""));

        menuItems.add(new MenuItem("NOTICIAS", R.drawable.noticias, ""));
        menuItems.add(new MenuItem("PROPUESTAS", R.drawable.propuestas, ""));
        menuItems.add(new MenuItem("BIOGRAFIA", R.drawable.biografia, ""));
        menuItems.add(new MenuItem("REDES SOCIALES", R.drawable.redes, ""));
        menuItems.add(new MenuItem("EQUIPO", R.drawable.escribime, ""));
        menuItems.add(new MenuItem("VALORES", R.drawable.escribime, ""));
        menuItems.add(new MenuItem("20 RAZONES", R.drawable.escribime, ""));
        menuItems.add(new MenuItem("PRESIDENTE POR UN DIA", R.drawable.escribime, ""));
        menuItems.add(new MenuItem("ESCRIBIME", R.drawable.escribime, ""));

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden and the toolbar shows only its navigation icon.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_icon);


        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new MenuAdapter(menuItems);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(HomeScreen.this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Called after mAdapter is set, because the callback calls notifyDataSetChanged on it.
        cargarSecciones();

        // Drawer must be assigned before selectItem(0) below, since selectItem closes the drawer.
        Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);

        // onSingleTapUp returns true, so the detector reports true only for a tap; drags and
        // scrolls pass through to the list.
        final GestureDetector mGestureDetector = new GestureDetector(HomeScreen.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()  {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if(child!=null && mGestureDetector.onTouchEvent(motionEvent)){
                    Drawer.closeDrawers();
                    // the first row is the header, which opens nothing
                    int selected = recyclerView.getChildPosition(child) - 1 ;
                    if (selected >= 0) {
                        selectItem(selected);
                    }

                    return true;

                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // Shows the "hoy" feed at startup; a notification handled just after can replace it.
        selectItem(0);

        // getIntent covers a launch straight from a notification, while onNewIntent covers later
        // ones.
        receiveNotification(getIntent());

    }

    /**
     * Chooses or builds the fragment for a position and swaps it into R.id.container under its
     * tag. Feed categories always get a new Home, while the other entries reuse a fragment found
     * by tag and create one only when none exists.
     */
    private void selectItem(int position) {

        // update the main content by replacing fragments
        Bundle bundle = new Bundle();
        Fragment fragment = null;
        Boolean showForm = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        String backStackName = "";

        switch (position) {

            case HOY:

                // Home differs between the three feed entries only by this "categoria" argument.
                bundle.putString("categoria", "hoy");
                fragment = new Home();
                backStackName = HOME_FRAGMENT_TAG;
                fragment.setArguments(bundle);

                break;
            case NOTICIAS:
                bundle.putString("categoria", "noticias");
                fragment = new Home();
                backStackName = NOTICIAS_FRAGMENT_TAG;
                fragment.setArguments(bundle);
                break;
            case PROPUESTAS:
                bundle.putString("categoria", "propuestas");
                fragment = new Home();
                backStackName = PROPUESTAS_FRAGMENT_TAG;
                fragment.setArguments(bundle);
                break;
            case BIO:
                backStackName = BIO_FRAGMENT_TAG;
                // A reused fragment keeps the arguments it was created with; the new bundle is
                // attached only when a fresh fragment is built.
                fragment = fragmentManager.findFragmentByTag(backStackName);

                bundle.putString("formulario", "si");
                if (fragment == null){
                    showForm = true;
                    fragment = new BiografiaFrag();
                    fragment.setArguments(bundle);
                }
                break;
            case REDES:
                backStackName = REDES_FRAGMENT_TAG;
                fragment = fragmentManager.findFragmentByTag(backStackName);

                bundle.putString("formulario", "si");
                if (fragment == null){
                    showForm = true;
                    fragment = new RedesFragment();
                    fragment.setArguments(bundle);
                }
                break;

            case EQUIPO:
                backStackName = EQUIPO_FRAGMENT_TAG;
                fragment = fragmentManager.findFragmentByTag(backStackName);

                bundle.putString("formulario", "si");
                if (fragment == null){
                    showForm = true;
                    fragment = new EquipoFrag();
                    fragment.setArguments(bundle);
                }
                break;

            case VALORES:
                backStackName = VALORES_FRAGMENT_TAG;
                fragment = fragmentManager.findFragmentByTag(backStackName);

                bundle.putString("formulario", "si");
                if (fragment == null){
                    showForm = true;
                    fragment = new ValoresFrag();
                    fragment.setArguments(bundle);
                }
                break;

            case RAZONES:
                backStackName = RAZONES_FRAGMENT_TAG;
                fragment = fragmentManager.findFragmentByTag(backStackName);

                bundle.putString("formulario", "si");
                if (fragment == null){
                    showForm = true;
                    fragment = new RazonesF();
                    fragment.setArguments(bundle);
                }
                break;
            case PRESIDENTE:
                backStackName = PRESIDENTE_FRAGMENT_TAG;
                fragment = fragmentManager.findFragmentByTag(backStackName);

                bundle.putString("formulario", "si");
                if (fragment == null){
                    showForm = true;
                    fragment = new Presidente();
                    fragment.setArguments(bundle);
                }
                break;
            case ESCRIBIME:
                backStackName = CONTACTO_FRAGMENT_TAG;
                fragment = fragmentManager.findFragmentByTag(backStackName);

                bundle.putString("formulario", "si");
                if (fragment == null){
                    showForm = true;
                    fragment = new Contactenos();
                    fragment.setArguments(bundle);
                }
                break;

            case NOTA:
                return;
            default:
                try
                {
                    // Adds one to skip the header row, so position 10 reads menuItems index 11,
                    // the first backend section. A position past the list's end throws, which is
                    // caught below; fragment stays null and only the error is logged.
                    MenuItem defaultSeccion = menuItems.get(position+1);
                    Log.i("ITEM", defaultSeccion.toString());
                    // The section title serves as the tag, so choosing the same section again
                    // reuses its fragment.
                    backStackName = defaultSeccion.getTitulo();
                    fragment = (Seccion) fragmentManager.findFragmentByTag(backStackName);

                    bundle.putString("URL", defaultSeccion.getData());
                    if (fragment == null){
                        showForm = true;
                        fragment = new Seccion();
                        fragment.setArguments(bundle);
                    }
                }
                catch (Exception e)
                {
                    Log.e("ERROR_SECCION", e.getMessage());
                }
        }

        // show the fragment, then close the drawer
        if (fragment != null) {
            // The transaction is committed without addToBackStack, so each choice replaces the
            // previous content instead of stacking on it.
            fragmentManager.beginTransaction().replace(R.id.container, fragment, backStackName).commit();
            // The drawer is anchored on the right, matching the toggle in onOptionsItemSelected.
            Drawer.closeDrawer(Gravity.RIGHT);
        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // Wrapping the base context lets Calligraphy apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();

        // The menu action opens the right-hand drawer when closed and closes it when open.
        if (id == R.id.action_menu) {

            if (Drawer.isDrawerOpen(Gravity.RIGHT))
            {
                Drawer.closeDrawer(Gravity.RIGHT);
            }
            else
            {
                Drawer.openDrawer(Gravity.RIGHT);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a Notas from one feed object; the title, both descriptions and "fecha" are required,
     * and a JSONException on any of them makes the method return null.
     */
    private Notas parseJsonFeed(JSONObject response) {
        Notas notas = null;
        try {
            notas = new Notas();
            notas.setId(1);
            notas.setTitulo(response.getString("titulo"));
            notas.setDescripcionLarga(response.getString("descripcion_principal"));
            notas.setDescripcion(response.getString("descripcion_corta"));

            // Expects at least two space-separated parts; "12 MAY" yields day "12" and month
            // "MAY".
            String[] partes = response.getString("fecha").split(" ");

            notas.setDia(partes[0]);
            notas.setMes(partes[1]);

            // A missing, null or empty "file" value all become a null image.
            String image = response.isNull("file") ? null : response
                    .getString("file");
            image = "".equals(image) ? null : image;

            notas.setImagen(image);

            JSONObject encuesta = response.isNull("encuestas") ? null : response
                    .getJSONObject("encuestas");

            // Only a non-null "encuestas" object marks the note as a poll and fills its title,
            // participation flag and vote total.
            if (encuesta != null) {

                ArrayList<EncuestaItems> _items = new ArrayList<EncuestaItems>();
                notas.setPoll(true);
                notas.setEncuestaTitulo(encuesta.getString("titulo"));
                notas.setEncuestaParticipo(encuesta.getInt("participo"));
                notas.setTotalVotos(encuesta.getInt("total"));

                // This inner catch keeps the poll's title and totals when "respuestas" fails to
                // parse, but set_items is then never called.
                try {
                    JSONArray encuestaRespuestas = encuesta.getJSONArray("respuestas");
                    if (encuestaRespuestas.length() > 0) {

                        for (int i=0; i<encuestaRespuestas.length(); i++){

                            JSONObject obj = encuestaRespuestas.getJSONObject(i);

                            EncuestaItems ei = new EncuestaItems();
                            ei.set_id(obj.getInt("id"));
                            ei.set_texto(obj.getString("titulo"));
                            ei.set_totalVotos(obj.getInt("count"));
                            ei.set_percent(obj.getDouble("percent"));
                            // Stores the answer's position in the response array.
                            ei.setIndex(i);

                            _items.add(ei);
                        }

                    }
                    notas.set_items(_items);
                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                }
            }

        } catch (JSONException e) {
            notas = null;
        }

        return notas;
    }
}
