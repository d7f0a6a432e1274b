/*
 * Shows a contact form whose subject spinner is filled from a remote feed, then posts the filled
 * form and reads a JSON reply. Three panels are toggled: the form, a loader and a result panel.
 * The loader shows while subjects load and while a message is sent, and then the form or the
 * result replaces it. A placeholder subject with id -1 sits at index 0 of the spinner list, and
 * sending is refused while it is selected. Network calls go through AQuery, and its callbacks
 * update the shared view fields and the selection.
 */
package selvavo.com.massapp.views;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import selvavo.com.massapp.R;
import selvavo.com.massapp.adapter.AsuntosAdapter;
import selvavo.com.massapp.modelo.Asuntos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contactenos extends Fragment  {
    private View _rootView;
    private Spinner sp;
    private RelativeLayout relForm;
    private FrameLayout frameLoader;
    private FrameLayout frameResultado;
    private Button btn;
    private EditText titulo;
    private EditText celular;
    private EditText correo;
    private EditText ciudad;
    private EditText mensaje;
    private AQuery aq;
    /**
     * Subject feed endpoint; its response holds the subjects under "feed".
     */
    private String URL_FEED = "http://api.example/massapp/public/feed/asuntos";
    /**
     * Endpoint that receives the form fields; its reply carries a boolean "result" and a
     * "message".
     */
    private String POST_FORM = "https://api.example/massapp/public/sender";
    /**
     * Backing list of the spinner adapter; index 0 is the placeholder and server subjects follow
     * in feed order.
     */
    private ArrayList<Asuntos> _asuntos;
    private AsuntosAdapter adapter;
    /**
     * Spinner selection, set by the feed callback or by the listener; sendFormulario does nothing
     * while it is null.
     */
    private Asuntos selectedAsunto;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across calls. If it is still attached to an earlier container
        // it is detached first, since a view can have only one parent.
        if(_rootView == null) {
            _rootView = inflater.inflate(R.layout.lay_escribime, container, false);
        } else if (_rootView.getParent() != null) {
            ((ViewGroup)_rootView.getParent()).removeView(_rootView);
        }
        aq = new AQuery(getActivity());
        // The subject list and adapter are rebuilt on every call, so the placeholder and the feed
        // are loaded anew each time the view is created.
        _asuntos = new ArrayList<Asuntos>();
        adapter = new AsuntosAdapter(this, _asuntos);
        sp = (Spinner) _rootView.findViewById(R.id.spinner1);
        sp.setAdapter(adapter);
        btn = (Button) _rootView.findViewById(R.id.btnRegister);
        frameLoader = (FrameLayout) _rootView.findViewById(R.id.frameLoader);
        relForm = (RelativeLayout) _rootView.findViewById(R.id.relativeFormulario);
        frameResultado = (FrameLayout) _rootView.findViewById(R.id.frameResultado);

        titulo = (EditText) _rootView.findViewById(R.id.reg_fullname);
        celular = (EditText) _rootView.findViewById(R.id.reg_celular);
        ciudad = (EditText) _rootView.findViewById(R.id.reg_ciudad);
        correo = (EditText) _rootView.findViewById(R.id.reg_correo);
        mensaje = (EditText) _rootView.findViewById(R.id.reg_mensaje);

        // The loader comes first; the form appears only once the subject feed has arrived with at
        // least one entry.
        relForm.setVisibility(View.GONE);
        frameLoader.setVisibility(View.VISIBLE);
        frameResultado.setVisibility(View.GONE);

        // The placeholder must be added before the feed request so it stays at index 0, ahead of
        // any server subjects.
        defaultAsunto();
        getAsuntos();
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                // Reads the item from the fragment's adapter field, not from the callback
                // parameter that shadows its name.
                selectedAsunto = Contactenos.this.adapter.getItem(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });

        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                sendFormulario();
            }
        });
        return _rootView;
    }

    private void showAlertMessage(String title,String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.toolbar_icon);
        alertDialog.show();
    }

    public void sendFormulario() {
        Map<String,Object> params = new HashMap<>();
        // Checks run in order and only the first failing one is reported. For example, a valid
        // subject with an empty name and an empty phone shows only the name error.
        if(selectedAsunto != null) {
            if (selectedAsunto.getId() == -1) {
                showAlertMessage("Error Formulario", "Debe seleccionar un asunto");
            } else if (titulo.getText().toString().isEmpty()) {
                showAlertMessage("Error Formulario", "Debe ingresar un nombre");
            } else if (celular.getText().toString().isEmpty()) {
                showAlertMessage("Error Formulario", "Debe ingresar su celular");
            } else if (correo.getText().toString().isEmpty()) {
                showAlertMessage("Error Formulario", "Debe ingresar su correo");
            } else if (ciudad.getText().toString().isEmpty()) {
                showAlertMessage("Error Formulario", "Debe ingresar su ciudad");
            } else if (mensaje.getText().toString().isEmpty()) {
                showAlertMessage("Error Formulario", "Debe ingresar un mensaje");
            } else {
                // The subject is sent by its id, which cannot be -1 here because that case was
                // rejected above.
                params.put("nombre",titulo.getText());
                params.put("celular",celular.getText());
                params.put("email",correo.getText());
                params.put("ciudad",ciudad.getText());
                params.put("asunto",selectedAsunto.getId());
                params.put("mensaje",mensaje.getText());

                // The form is hidden and the loader shown until the reply arrives, so the button
                // cannot be pressed again meanwhile.
                relForm.setVisibility(View.GONE);
                frameLoader.setVisibility(View.VISIBLE);
                frameResultado.setVisibility(View.GONE);
                aq.ajax(POST_FORM,params,JSONObject.class,new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        try {
                            frameLoader.setVisibility(View.GONE);
                            // A failed request gives no JSON: the form comes back as filled, to send again.
                            if (json == null) {
                                relForm.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity().getApplicationContext(),"No se pudo enviar el mensaje",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            TextView resultText = (TextView) _rootView.findViewById(R.id.resultMessage);
                            TextView resultStat = (TextView) _rootView.findViewById(R.id.resultMessageStat);

                            // Both keys are required; if either is missing, the JSONException goes
                            // to the toast below and the result panel is not shown.
                            Boolean result = json.getBoolean("result");
                            String msg = json.getString("message");
                            frameResultado.setVisibility(View.VISIBLE);
                            // The result panel stays shown with the form hidden. The prefix tells
                            // success from failure, and the server message follows it.
                            if(result) {
                                resultStat.setText("Gracias, ");
                            } else {
                                resultStat.setText("Error, ");
                            }
                            resultText.setText(msg);
                        } catch (JSONException ex) {
                            Toast.makeText(getActivity().getApplicationContext(),"JSON ERROR",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    private void fillFragment() {

    }

    private void getAsuntos() {
        aq.ajax(URL_FEED,JSONObject.class,new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    if(json != null) {
                        // Each element is parsed on its own, so a malformed entry is skipped while
                        // the rest are still added.
                        JSONArray data = json.getJSONArray("feed");
                        if(data.length() > 0) {
                            for(int i = 0; i < data.length(); i++) {
                                JSONObject obj = null;
                                try {
                                    obj = data.getJSONObject(i);
                                    parseJsonFeed(obj);
                                }catch(JSONException ex){}
                            }
                            // The form is revealed only when the feed has one or more subjects.
                            relForm.setVisibility(View.VISIBLE);
                            frameLoader.setVisibility(View.GONE);
                            frameResultado.setVisibility(View.GONE);
                        }
                        // Resets the selection to index 0, the placeholder, so a fresh load starts
                        // with no subject chosen.
                        selectedAsunto = adapter.getItem(0);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),"No se pudo cargar la información",Toast.LENGTH_SHORT).show();
                    }
                } catch(JSONException ex) {
                    // Reached when the response lacks a "feed" array; the loader stays visible in
                    // this case and in the null case above.
                    Toast.makeText(getActivity().getApplicationContext(),"No se pudo cargar la información",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adds the id -1 entry that sendFormulario treats as "no subject chosen".
     */
    private void defaultAsunto() {
        Asuntos item = new Asuntos();
        item.setId(-1);
        item.setTitulo("Seleccione Asunto");
        _asuntos.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a subject only when both "id" and "asunto" parse; otherwise the entry is dropped and
     * its stack trace printed. The adapter is notified after each addition.
     */
    private void parseJsonFeed(JSONObject obj) {
        Asuntos item = new Asuntos();
        try {
            item.setId(obj.getInt("id"));
            item.setTitulo(obj.getString("asunto"));
            _asuntos.add(item);
            adapter.notifyDataSetChanged();
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }
}
