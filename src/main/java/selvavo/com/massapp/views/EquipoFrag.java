/*
 * Lists team members in a RecyclerView, fetched from a remote feed each time the view is created.
 * onCreateView sets up the list view and builds a fresh member list whose position 0 is an empty
 * entry. It hands that list to the adapter with a header and then starts the request. The callback
 * appends one member per parsed array element and notifies the adapter.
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

public class EquipoFrag extends Fragment {
    private View _rootView;
    private RecyclerView.LayoutManager mLayoutManager;
    private AQuery aq;
    private EquipoAdapter _equipo;
    private RecyclerView _lista;
    private ArrayList<Equipo> _equipoMiembros;
    private TextView _nombre;
    private TextView _titulo;
    private ImageView _imagen;
    /**
     * Team endpoint; its response lists members under "equipo".
     */
    private String URL_FEED = "http://api.example/massapp/public/equipo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is reused, and it is detached from any earlier parent before being
        // returned again.
        if(_rootView == null) {
            _rootView = inflater.inflate(R.layout.fragment_equipo, container, false);
        } else if (_rootView.getParent() != null) {
            ((ViewGroup) _rootView.getParent()).removeView(_rootView);
        }
        aq = new AQuery(getActivity());
        // attachView must run first, because fillViewContent sets the adapter on the RecyclerView
        // that attachView finds.
        attachView();
        _equipoMiembros = new ArrayList<Equipo>();
        _equipo = new EquipoAdapter(this,_equipoMiembros,R.layout.item_equipo);
        _equipo.setHeader("MI EQUIPO","CONOCENOS");
        fillViewContent();
        return _rootView;
    }

    private void fillViewContent() {
        // INITIALIZE DATA
        _lista.setAdapter(_equipo);
        // An empty member is placed ahead of all fetched ones, so fetched members start at
        // position 1.
        _equipoMiembros.add(new Equipo());
        cargarValores();
    }

    // TEST FUNCTION
    private void simulate_data() {
        // Builds a blank first entry plus five sample members whose names and titles are numbered
        // 0 to 4.
        _equipoMiembros.add(new Equipo());
        for(int i = 0; i < 5; i++) {
            Equipo _buffer = new Equipo();
            _buffer.setImagen("");
            _buffer.setNombre("EURECA " + String.valueOf(i));
            _buffer.setTitulo("TITULO " + String.valueOf(i));
            _equipoMiembros.add(_buffer);
        }
    }

    private void cargarValores() {
        aq.ajax(URL_FEED,JSONObject.class,new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    // A missing or null "equipo" key adds nothing and shows nothing. A null
                    // response throws here and is only logged by the outer catch.
                    if(!json.isNull("equipo")) {
                        JSONArray data = json.getJSONArray("equipo");
                        if(data.length() > 0) {
                            for(int i = 0; i < data.length(); i++) {
                                JSONObject obj = null;
                                try {
                                    // A non-object element is logged and skipped, and the loop
                                    // goes on.
                                    obj = data.getJSONObject(i);
                                    parseJsonFeed(obj);
                                } catch(JSONException ex) {
                                    Log.i("MAX",ex.toString());
                                }
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(),"NO DATA",Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch(Exception ex) {
                    Log.i("MAX",ex.toString());
                }
            }
        });
    }

    private void parseJsonFeed(JSONObject response) {
        try {
            // The member is added only if all three strings are present; the server's
            // "descripcion" fills the title field.
            Equipo item = new Equipo();
            try {
                item.setImagen(response.getString("imagen"));
                item.setNombre(response.getString("nombre"));
                item.setTitulo(response.getString("descripcion"));
                _equipoMiembros.add(item);
                _equipo.notifyDataSetChanged();
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        } catch(Exception ex) {}
    }


    private void attachView() {
        _lista = (RecyclerView) _rootView.findViewById(R.id.equipoView);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        _lista.setHasFixedSize(true);

        // ADD LAYOUT MANAGER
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
