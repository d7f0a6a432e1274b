/*
 * Shows a list of reasons fetched as JSON from the backend, under a header built from the
 * image_header layout. onCreateView reuses or inflates the root view, sets up the RecyclerView in
 * attachView and builds an EquipoAdapter over _equipoMiembros. fillViewContent then seeds one
 * empty Equipo and starts cargarValores. The asynchronous callback of cargarValores turns each
 * object of the "razones" array into an Equipo that carries only a title, through parseJsonFeed.
 */
package selvavo.com.massapp.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;

import selvavo.com.massapp.R;
import selvavo.com.massapp.adapter.EquipoAdapter;
import selvavo.com.massapp.modelo.Equipo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass that lists the reasons loaded from the feed.
 */
public class RazonesF extends Fragment {
    private View _rootView;
    private RecyclerView _lista;
    private EquipoAdapter _equipo;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<Equipo> _equipoMiembros;
    private TextView _titulo;
    private TextView _nombre;
    private ImageView _imagen;
    private AQuery aq;
    /**
     * Feed whose JSON object is expected to hold a "razones" array of objects, each with a "valor"
     * string.
     */
    private String URL_FEED = "http://backend.example/massapp/public/razones";

    public RazonesF() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is reused across recreations. It is detached from its previous parent, if it still
        // has one, because a View can have only one.
        if(_rootView == null)
        {
            // Inflate the View for this fragment
            _rootView = inflater.inflate(R.layout.fragment_equipo, container, false);
        }
        else if (_rootView.getParent() != null)
        {
            ((ViewGroup)_rootView.getParent()).removeView(_rootView);
        }


        aq = new AQuery(getActivity());

        attachView();

        // The list and adapter are rebuilt on every view creation, even for a reused root view.
        // Each new view therefore starts empty and fetches the feed again.
        _equipoMiembros = new ArrayList<Equipo>();

        // Rows use the item_valores layout. The header is drawn from image_header with the two
        // strings given next.
        _equipo = new EquipoAdapter(this,_equipoMiembros,R.layout.item_valores);
        _equipo.setHeader("20 RAZONES", "PARA ELEGIRNOS");
        _equipo.setHeaderResource(R.layout.image_header);


        fillViewContent();


        return _rootView;
    }

    private void fillViewContent() {
        // The adapter is attached before items arrive, so each notifyDataSetChanged from the
        // callback updates the RecyclerView. The empty Equipo stays at index 0, ahead of the feed
        // items.
        _lista.setAdapter(_equipo);
        _equipoMiembros.add(new Equipo());
        cargarValores();
    }

    private void cargarValores(){

        // Returns at once, and the callback later appends after what the list already holds. A
        // failed request leaves json null, and the exception that follows is only logged by the
        // outer catch.
        aq.ajax(URL_FEED, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    // A missing or null "razones" key skips everything silently. Only an empty
                    // array shows the "NO DATA" toast.
                    if (json.isNull("razones") == false) {

                        JSONArray data = json.getJSONArray("razones");
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                try {
                                    JSONObject obj = data.getJSONObject(i);
                                    parseJsonFeed(obj);
                                } catch (JSONException e) {
                                    Log.i("MAX", e.toString());
                                }
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "NO DATA", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Log.i("MAX", e.toString());
                }
            }
        });
    }


    /**
     * Parsing json reponse and passing the data to feed view list adapter
     */
    private void parseJsonFeed(JSONObject response) {
        try {
            Equipo item = new Equipo();


            try {
                // Only the "valor" string is read, and it is stored as the title. An entry without
                // it throws before the add and is left out.
                item.setTitulo(response.getString("valor"));

                _equipoMiembros.add(item);
                _equipo.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {

        }

    }



    /**
     * Description Generar datos de prueba estatico
     */
    private void simulate_data(){
        _equipoMiembros.add(new Equipo());

    }

    private void attachView() {

        // Must run after _rootView is set, since the RecyclerView is looked up inside it.
        _lista = (RecyclerView) _rootView.findViewById(R.id.equipoView);
        _lista.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        _lista.setLayoutManager(mLayoutManager);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
