/*
 * Shows one category's news feed in a RecyclerView with pull-to-refresh, tied to the device id.
 * The category comes from the fragment arguments and selects both the request path and a
 * per-category cache file. loadData fetches the feed, appends each note to the shared feedItems
 * list through parseJsonFeed, and saves the whole response to the cache. When the response has no
 * feed or processing throws, it shows the error panel and appends the cached notes instead. When
 * the fragment is recreated, the list comes from saved state and no request is made.
 */
package selvavo.com.massapp.views;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import selvavo.com.massapp.R;
import selvavo.com.massapp.adapter.RecNotaAdapter;
import selvavo.com.massapp.modelo.EncuestaItems;
import selvavo.com.massapp.modelo.Notas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "selvavo.com.prueba";
	private AQuery aq;
	private ListView listView;
	private RecyclerView lv;
	private RecNotaAdapter listAdapter;
	private ArrayList<Notas> feedItems;
	private static final String URL_BASE = "http://api.example/massapp/public/feed/";
	/**
	 * Starts as the bare base path; onCreateView appends the category and the device id query.
	 */
	private String URL_FEED = URL_BASE;
	private FrameLayout spinner;
	private FrameLayout notasError;
    /**
     * Category name, also used as the cache file stem; for example, "hoy" reads and writes
     * hoy.json.
     */
    private String actualCategoria = "";


	private SwipeRefreshLayout swipeLayout;
    private String deviceId;

	private RecyclerView.LayoutManager mLayoutManager;
	private View _rootView;
	/**
	 * True when the view was built fresh and a request was started, false when it was restored
	 * from saved state.
	 */
	private Boolean reloadQuery = true;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated fragment restore its notes without a new request; the Notas objects
        // must be serializable for this to work.
        outState.putSerializable("feedItems", feedItems);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if(_rootView == null) {
			_rootView = inflater.inflate(R.layout.home, container, false);
		} else if (_rootView.getParent() != null) {
			((ViewGroup) _rootView.getParent()).removeView(_rootView);
		}
        // The ANDROID_ID setting identifies the device to the server and to the adapter.
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		aq = new AQuery(getActivity());
        String categoria = "hoy";

        // Without arguments, the category stays "hoy".
        Bundle bundle = getArguments();
        if(bundle != null) {
            categoria = bundle.getString("categoria");
            Log.i("MAX", "Categoria Found" + categoria);
        }

        Log.i("DEVICE_ID",deviceId);
        actualCategoria = categoria;
        // For category "hoy" the request is the base path, then "hoy", then "?id=" followed by the
        // device id.
        URL_FEED = URL_BASE + categoria + "?id=" + deviceId;
        notasError = (FrameLayout) _rootView.findViewById(R.id.notasError);
        lv = (RecyclerView) _rootView.findViewById(R.id.list);
        lv.setHasFixedSize(true);

        // ADD LAYOUT MANAGER
        mLayoutManager = new LinearLayoutManager(getActivity());
        lv.setLayoutManager(mLayoutManager);
        spinner = (FrameLayout) _rootView.findViewById(R.id.notasLoader);
		notasError.setVisibility(View.GONE);
		swipeLayout = (SwipeRefreshLayout) _rootView.findViewById(R.id.pullToReload);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,android.R.color.holo_green_light,android.R.color.holo_orange_light,android.R.color.holo_red_light);
		// A fresh start shows the loader and sends a request; a restore reuses the saved notes and
		// hides the loader.
		if(savedInstanceState == null) {
			feedItems = new ArrayList<Notas>();
			reloadQuery = true;
            fillAdapter();
		} else {
            reloadQuery = false;
			feedItems = (ArrayList<Notas>) savedInstanceState.getSerializable("feedItems");
            spinner.setVisibility(View.GONE);
		}
		// The adapter is built on feedItems, and later additions to that list appear after
		// notifyDataSetChanged.
		listAdapter = new RecNotaAdapter(feedItems,getActivity().getApplicationContext());
        listAdapter.setDeviceId(deviceId);
		listAdapter.setAQuery(aq);
		listAdapter.setHomeActivity(getActivity());
        lv.setAdapter(listAdapter);
		return _rootView;
	}

	@Override
	public void onRefresh() {
		// The list is emptied before refetching so that the new response does not append to the
		// old notes.
		feedItems.clear();
		listAdapter.notifyDataSetChanged();
		fillAdapter(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The first load shows the full-screen loader; the swipe overload skips it because the refresh
	 * indicator is already showing.
	 */
	public void fillAdapter() {
		spinner.setVisibility(View.VISIBLE);
		loadData();
	}

	public void fillAdapter(Boolean swipe) {
		loadData();
	}

    /**
     * Appends the notes stored in the category's cache file. A missing file leaves the list and
     * the error panel as they are, and read or parse errors are ignored.
     */
    public void loadFromStorage() {
        try {
            InputStream instream = getActivity().openFileInput(actualCategoria + ".json");
            if ( instream != null )
            {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader bufferedReader = new BufferedReader(inputreader);
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    // Lines are joined with no separator; the file holds the single JSON object
                    // written by storageCache.
                    while ((line  = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                    bufferedReader.close();
                    JSONArray data = new JSONObject(sb.toString()).getJSONArray("feed");
                    for(int i = 0; i < data.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = data.getJSONObject(i);

                            parseJsonFeed(obj);
                        } catch(JSONException ex) {

                        }
                    }
                    // The error panel is hidden once the cached feed has been read, even if some
                    // entries were skipped.
                    notasError.setVisibility(View.GONE);
                } catch (Exception e) {}
            }
        } catch (FileNotFoundException e) {
        }
    }

    private void simulatePoll() {
    }

	/**
	 * Overwrites the category's cache file, private to the app, with the full response; write
	 * errors are ignored.
	 */
	public void storageCache(JSONObject file) {
		String filename = actualCategoria+".json";
		String string = file.toString();
		try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getActivity().openFileOutput(filename,Context.MODE_PRIVATE));
			outputStreamWriter.write(string);
			outputStreamWriter.close();
		} catch (Exception ex) {}
	}

	public void loadData() {
        simulatePoll();
		aq.ajax(URL_FEED, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json,AjaxStatus status) {
				try {
					// A null response throws on this call and is handled by the catch below in the
					// same way as a missing feed.
					if(!json.isNull("feed")) {
						JSONArray data = json.getJSONArray("feed");
						if(data.length() > 0) {
							for(int i = 0; i < data.length(); i++) {
								JSONObject obj = null;
								try {
									obj = data.getJSONObject(i);
									parseJsonFeed(obj);
								} catch(JSONException ex) {
									Log.i("MAX",ex.toString());
								}
							}
							// The cache is written only when the feed has one or more notes, so an
							// empty feed keeps the last stored copy.
							storageCache(json);
						} else {
							Toast.makeText(getActivity().getApplicationContext(),"NO DATA",Toast.LENGTH_SHORT).show();
						}
					} else {
						notasError.setVisibility(View.VISIBLE);
                        loadFromStorage();
					}
				} catch(Exception ex) {
					notasError.setVisibility(View.VISIBLE);
                    loadFromStorage();
					Log.i("MAX",ex.toString());
				} finally {
					// Runs on every outcome, so neither the pull indicator nor the loader keeps
					// spinning.
					swipeLayout.setRefreshing(false);
					spinner.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Builds one note from a feed entry and appends it; a missing required field drops the whole
	 * note and logs the error.
	 */
	private void parseJsonFeed(JSONObject response) {
		try {
			JSONObject encuesta = null;
			Notas item = new Notas();
			item.setId(1);
			item.setTitulo(response.getString("titulo"));
			item.setDescripcionLarga(response.getString("descripcion_principal"));
			item.setDescripcion(response.getString("descripcion_corta"));
			// The part before the first space becomes the day and the next part becomes the month.
			String[] partes = response.getString("fecha").split(" ");
			item.setDia(partes[0]);
			item.setMes(partes[1]);
			// A null "file" and an empty "file" both mean no image.
			String image = response.isNull("file") ? null : response.getString("file");
			if ("".equals(image)){
				image = null;
			}
			item.setImagen(image);
            // A poll is optional; when it is present, its title, participation and total are
            // required.
            encuesta = response.isNull("encuestas") ? null : response.getJSONObject("encuestas");

			if(encuesta != null) {
				ArrayList<EncuestaItems> _items = new ArrayList<>();
				item.setPoll(true);
				item.setEncuestaTitulo(encuesta.getString("titulo"));
				item.setEncuestaParticipo(encuesta.getInt("participo"));
				item.setTotalVotos(encuesta.getInt("total"));
				// If the answers fail to parse, the note is still added with its poll header but
				// without an answer list.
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
                            // Each answer keeps its position in the response array.
                            ei.setIndex(i);
							_items.add(ei);
						}
					}
					item.set_items(_items);
				} catch (JSONException e) {
					Log.e("JSON", e.getMessage());
				}
			}
			feedItems.add(item);
			listAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			Log.e("JSON GLOBAL", e.getMessage());
		}
	}
}
