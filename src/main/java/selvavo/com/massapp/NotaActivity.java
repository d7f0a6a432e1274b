/*
 * Shows one news note on its own screen, filled either from a Notas object passed in the launching
 * intent or by fetching the note by id from the feed service. onCreate sets up the toolbar and
 * then reads the intent. Either source ends in loadNota, which binds the title, day, month, long
 * description and image to the views. For an id, cargarNota requests the feed URL with AQuery,
 * takes the first element of the "feed" array, turns it into a Notas through parseJsonFeed and
 * passes it to loadNota.
 */
package selvavo.com.massapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import selvavo.com.massapp.modelo.EncuestaItems;
import selvavo.com.massapp.modelo.Notas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotaActivity extends ActionBarActivity {
    private AQuery aq;
    TextView txtTitulo, txtDesc, diaMes, mesMes;
    ImageView feedImage1;

    private Toolbar toolbar;

    /**
     * Base of the request URL: cargarNota appends the query, so id "42" requests .../feed/?id=42.
     */
    private String URL_FEED = "http://feed.example/massapp/public/feed/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_nota);

        // Must run before setSupportActionBar and setNavigationIcon, which use the toolbar field
        // it fills.
        getCustomDataTool();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.toolbar_icon);
        // Created before the extras are read because cargarNota uses aq for its request.
        aq = new AQuery(this);

        Intent intent = getIntent();
        // The two extras are checked independently. If both are present, the passed note is shown
        // first and the fetched one is bound over it once its response is parsed.
        if(intent.hasExtra("nota")) {
            Notas nota = (Notas) intent.getSerializableExtra("nota");
            loadNota(nota);
        }

        if(intent.hasExtra("nota_id")) {
            String nota_id = intent.getStringExtra("nota_id");
            cargarNota(nota_id);
        }
    }

    /**
     * Looks the views up on every call, so a second binding works the same as the first. It shows
     * the long description, while NotasAdapter shows the short one.
     */
    private void loadNota(Notas item) {
        txtTitulo = (TextView) findViewById(R.id.txtTituloNota);
        diaMes = (TextView) findViewById(R.id.diaMesNota);
        mesMes = (TextView) findViewById(R.id.mesMesNota);
        feedImage1 = (ImageView) findViewById(R.id.feedImage1Nota);
        txtDesc = (TextView) findViewById(R.id.txtDescNota);

        txtTitulo.setText(item.getTitulo());
        diaMes.setText(item.getDia());
        mesMes.setText(item.getMes());
        txtDesc.setText(item.getDescripcionLarga());

        // A null or empty image hides the image view. Otherwise the view shows again, as an earlier
        // note may have hidden it, and Picasso fits and crops the image into it.
        String image = item.getImagen();
        if (image != null) {
            if(image.isEmpty() == false) {
                feedImage1.setVisibility(View.VISIBLE);
                Picasso.with(getApplicationContext()).load(image).fit().centerCrop().into(feedImage1);
            } else {
                feedImage1.setVisibility(View.GONE);
            }
        } else {
            feedImage1.setVisibility(View.GONE);
        }

    }

    private void getCustomDataTool() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar_nota);

    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action. Other items, including toolbar navigation,
        // go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void cargarNota(String id) {
        // Only the first element of "feed" is used. Any exception thrown while reading or binding
        // it is caught and dropped, and the screen stays as it was.
        aq.ajax(URL_FEED + "?id=" + id, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    if (json.isNull("feed") == false) {
                        JSONArray items = json.getJSONArray("feed");
                        JSONObject obj = items.getJSONObject(0);
                        Notas nota = parseJsonFeed(obj);
                        loadNota(nota);
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Builds a Notas from one feed object. A JSONException on any required field makes it return
     * null, and the id is fixed at 1 rather than read from the response.
     */
    private Notas parseJsonFeed(JSONObject response) {
        Notas notas;
        try {
            notas = new Notas();
            notas.setId(1);
            notas.setTitulo(response.getString("titulo"));
            notas.setDescripcionLarga(response.getString("descripcion_principal"));
            notas.setDescripcion(response.getString("descripcion_corta"));

            // "fecha" holds the day and the month separated by a space
            String fecha = response.getString("fecha");
            // A value such as "12 Mar" gives dia "12" and mes "Mar". A value without a space makes
            // partes[1] throw ArrayIndexOutOfBoundsException, which is not a JSONException and so
            // reaches the caller.
            String[] partes = fecha.split(" ");
            notas.setDia(partes[0]);
            notas.setMes(partes[1]);
            // A null "file" and an empty one both become null, so loadNota hides the image in
            // either case.
            String image = response.isNull("file")? null: response.getString("file");
            if("".equals(image)) {
                image = null;
            }
            notas.setImagen(image);
            JSONObject encuesta = response.isNull("encuestas") ? null : response.getJSONObject("encuestas");

            if (encuesta != null) {

                ArrayList<EncuestaItems> _items = new ArrayList<EncuestaItems>();
                notas.setPoll(true);
                notas.setEncuestaTitulo(encuesta.getString("titulo"));
                notas.setEncuestaParticipo(encuesta.getInt("participo"));
                notas.setTotalVotos(encuesta.getInt("total"));
                // The answers are read in their own try. If "respuestas" or an answer field is
                // missing, the error is logged and set_items is skipped, but the poll flag, title,
                // participation and total already set are kept.
                try {
                    JSONArray encuestaRespuestas = encuesta.getJSONArray("respuestas");
                    if (encuestaRespuestas.length() > 0) {
                        for (int i = 0; i < encuestaRespuestas.length(); i++) {
                            JSONObject obj = encuestaRespuestas.getJSONObject(i);
                            EncuestaItems ei = new EncuestaItems();
                            ei.set_id(obj.getInt("id"));
                            ei.set_texto(obj.getString("titulo"));
                            ei.set_totalVotos(obj.getInt("count"));
                            ei.set_percent(obj.getDouble("percent"));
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
