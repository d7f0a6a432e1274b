/*
 * Shows a scrolling list of uploaded videos fetched as JSON from the backend, and lets the user
 * record a new video or pick one from a gallery app to upload. onCreateView builds an
 * EquipoAdapter over _equipoMiembros, seeds the list with one empty Equipo at index 0 and calls
 * cargarValores. The asynchronous callback of cargarValores turns each entry of the "videos" array
 * into an Equipo through parseJsonFeed. Either floating button starts an activity for a result.
 * onActivityResult reads the returned Uri's path, size and duration through getPath and hands the
 * path and duration to an UploadVideo task. That task posts the file and one JPEG frame as a
 * multipart request, then clears the list and reloads it from the feed.
 */
package selvavo.com.massapp.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import selvavo.com.massapp.R;
import selvavo.com.massapp.adapter.EquipoAdapter;
import selvavo.com.massapp.modelo.Equipo;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass that lists videos and lets the user
 * record or pick a video to upload.
 */
public class Presidente extends Fragment {

    private View _rootView;
    private RecyclerView _lista;
    private EquipoAdapter _equipo;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<Equipo> _equipoMiembros;
    private TextView _titulo;
    private TextView _nombre;
    private ImageView _imagen;
    private VideoView mVideoView;
    private MediaController mediaControls;
    private AQuery aq;
    /**
     * Feed read by cargarValores. Its JSON object is expected to hold a "videos" array whose
     * entries carry "url", "imagen" and "hms" strings.
     */
    private String URL_FEED = "http://backend.example/massapp/public/videos";
    /**
     * Created anew in onActivityResult before each UploadVideo is executed. The task shows it in
     * onPreExecute and dismisses it in onPostExecute, so it must be set before execute is called.
     */
    ProgressDialog mProgresDlg ;
    /**
     * Request codes that onActivityResult compares to tell a gallery pick (2) from a camera
     * capture (1). Both lead to the same upload steps.
     */
    private static final int REQUEST_VIDEO_PICK = 2;
    private static final int REQUEST_VIDEO_CAPTURE = 1;

    /**
     * Starts an asynchronous GET through AQuery and returns at once. Items are appended later, in
     * the callback, after whatever _equipoMiembros already holds, so callers put the empty first
     * entry in place before calling.
     */
    private void cargarValores(){

        aq.ajax(URL_FEED, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // When the request fails, json is null. The exception that follows lands in the
                // outer catch, which only logs it and leaves the list unchanged.
                try {
                    // A missing or null "videos" key skips everything silently. Only an array that
                    // is present but empty shows the "NO DATA" toast.
                    if (json.isNull("videos") == false) {

                        JSONArray data = json.getJSONArray("videos");
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                // Each entry is parsed on its own, so an entry that is not an
                                // object is logged and the loop moves on to the next one.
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
        // The Equipo fields are reused for video data: setTitulo gets the video "url", setImagen
        // the "imagen" value, and setNombre the "hms" string.
        try {
            Equipo item = new Equipo();


            // An entry missing any of the three keys throws at that getString, before the add. The
            // entry is therefore dropped whole, and no partial item reaches the list.
            try {
                item.setTitulo(response.getString("url"));
                item.setImagen(response.getString("imagen"));
                item.setNombre(response.getString("hms"));

                _equipoMiembros.add(item);
                // Called once per array entry, so the adapter is told of a full data change once
                // for every item added.
                _equipo.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {

        }

    }

    public Presidente() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // _rootView outlives the view and is reused. A View can have only one parent, so it is
        // detached from the old container first, if it is still in one. Otherwise returning it
        // again makes the framework throw IllegalStateException when adding it.
        if(_rootView == null)
        {
            // Inflate the View for this fragment
            _rootView = inflater.inflate(R.layout.fragment_presidente, container, false);


        }
        else if (_rootView.getParent() != null)
        {
            ((ViewGroup)_rootView.getParent()).removeView(_rootView);
        }


        // Made again on each onCreateView, bound to the Activity that getActivity() returns at
        // that moment.
        aq = new AQuery(getActivity());

        attachView();

        // The list and adapter are rebuilt on every onCreateView, even when _rootView is reused. A
        // recreated view therefore starts from an empty list and fetches the feed again.
        _equipoMiembros = new ArrayList<Equipo>();

        // The adapter gets this fragment, the shared list and the row layout for video items. The
        // header set next uses its own layout and the two strings given.
        _equipo = new EquipoAdapter(this,_equipoMiembros,R.layout.item_video);
        _equipo.setHeader("PRESIDENTE", "POR UN DÍA");
        _equipo.setHeaderResource(R.layout.simple_header);


        fillViewContent();


        return _rootView;
    }

    /**
     * The adapter is attached before the list is filled, so each notifyDataSetChanged from the
     * feed callback reaches the RecyclerView. The empty Equipo added first sits at index 0, ahead
     * of every feed item.
     */
    private void fillViewContent() {

        _lista.setAdapter(_equipo);
        _equipoMiembros.add(new Equipo());
        cargarValores();
    }



    /**
     * Looks up views inside _rootView, so it must run after the inflation in onCreateView. It
     * configures the RecyclerView and wires both floating buttons.
     */
    private void attachView() {

        _lista = (RecyclerView) _rootView.findViewById(R.id.equipoView);
        // Tells the RecyclerView that its own size does not change with adapter content, so item
        // changes do not force a relayout of the list itself.
        _lista.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        _lista.setLayoutManager(mLayoutManager);

        FloatingActionButton btnGrabar = (FloatingActionButton) _rootView.findViewById(R.id.btnGrabar);
        btnGrabar.setIcon(R.drawable.ic_create_video);
        btnGrabar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Record a video of at most 60 seconds
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // A quality value of 1 asks the capture app for high quality. The duration limit
                // extra is given in seconds.
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                // resolveActivity returns null when no installed app handles video capture. The
                // click then does nothing instead of failing in startActivityForResult.
                if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                }
            }
        });

        FloatingActionButton btnElegir = (FloatingActionButton) _rootView.findViewById(R.id.btnGaleria);
        btnElegir.setIcon(R.drawable.ic_gallery);
        btnElegir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pick an existing video
                Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
                mediaChooser.setType("video/*");
                // The chooser offers apps that can return any video type. The Uri they return
                // reaches onActivityResult under REQUEST_VIDEO_PICK.
                startActivityForResult(Intent.createChooser(mediaChooser, "CREAR VIDEO"), REQUEST_VIDEO_PICK);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both branches act only on RESULT_OK. A cancelled capture or pick comes back with no
        // dialog and no upload.
        if (requestCode == REQUEST_VIDEO_CAPTURE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Uri videoUri = data.getData();

                mProgresDlg = new ProgressDialog(getActivity());
                mProgresDlg.setIndeterminate(true);
                mProgresDlg.setMessage("Espere por favor...");
                mProgresDlg.setCancelable(false);
                mProgresDlg.setInverseBackgroundForced(true);
                mProgresDlg.setCanceledOnTouchOutside(false);
                mProgresDlg.setTitle("Subiendo...");

                try {
                    // getPath throws for a Uri that gives no file path, as a document or cloud
                    // provider's does.
                    ArrayList<String> selectedPath = getPath(videoUri);
                    // Index 0 of getPath's list is the file path and index 2 is the duration in
                    // seconds. Index 1, the size, is not passed on.
                    new UploadVideo().execute(new String[]{selectedPath.get(0), selectedPath.get(2)});
                } catch (Exception e) {
                    // Any exception from getPath or from starting the task, such as a null Uri or
                    // an empty cursor, ends here with only a toast. The dialog is then never
                    // shown.
                    Toast.makeText(getActivity().getApplicationContext(), "No se pudo subir el video", Toast.LENGTH_SHORT).show();
                }

            }
        }

        if (requestCode == REQUEST_VIDEO_PICK)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Same flow as a capture: build the dialog, then query the Uri and start the upload.
                Uri videoUri = data.getData();

                mProgresDlg = new ProgressDialog(getActivity());
                mProgresDlg.setIndeterminate(true);
                mProgresDlg.setMessage("Espere por favor...");
                mProgresDlg.setCancelable(false);
                mProgresDlg.setInverseBackgroundForced(true);
                mProgresDlg.setCanceledOnTouchOutside(false);
                mProgresDlg.setTitle("Subiendo...");

                try {
                    ArrayList<String> selectedPath = getPath(videoUri);
                    new UploadVideo().execute(new String[]{selectedPath.get(0), selectedPath.get(2)});
                } catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), "No se pudo subir el video", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns the file path, size and duration (in seconds) of the video.
     */
    private ArrayList<String> getPath(Uri uri){

        // Columns are looked up below by name through getColumnIndexOrThrow. A provider lacking
        // any of these three columns makes that call throw IllegalArgumentException.
        String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION };
        // managedQuery leaves the cursor's lifecycle to the Activity, so it is not closed here.
        Cursor cursor =  getActivity().managedQuery(uri,projection,null,null,null);
        // With no rows, moveToFirst returns false and the reads below throw. The catch in
        // onActivityResult turns that into a toast.
        cursor.moveToFirst();

        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        int fileSize = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        // DURATION is stored in milliseconds and is truncated to whole seconds; for example, 59800
        // ms becomes 59.
        long duration = TimeUnit.MILLISECONDS.toSeconds(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));

        ArrayList<String> _buffer = new ArrayList<String>();

        System.out.println("size: " + fileSize);
        System.out.println("path: " + filePath);
        System.out.println("duration: " + duration);

        // The order is what onActivityResult relies on: path at 0, size at 1 and duration at 2,
        // all as strings.
        _buffer.add(filePath);
        _buffer.add(String.valueOf(fileSize));
        _buffer.add(String.valueOf(duration));

        return _buffer;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Uploads off the main thread, then reloads the list on the main thread. The Integer result is
     * 0 when the backend took the video, 1 when the upload failed.
     */
    private class UploadVideo extends AsyncTask<String, Integer, Integer> {
        /**
         * Runs on the main thread before doInBackground, so the dialog built in onActivityResult
         * appears before the upload starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgresDlg.show();
        }

        @Override
        protected Integer doInBackground(String... uri) {
            try {
                // uri[0] is the file path and uri[1] the value sent as videoSize. A false result
                // becomes 1, which makes onPostExecute show the failure toast.
                if (!uploadVideo(uri[0], uri[1])) {
                    return 1;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return 0;
        }

        private Bitmap getImageFrame(String filePath, String _sizeVideo) throws IOException {
            // getFrameAtTime with no argument lets the retriever choose a frame. It can return
            // null, in which case compress in uploadVideo throws and the upload reports failure.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            Bitmap bitmap = retriever.getFrameAtTime();
            retriever.release();
            return bitmap;
        }

        private boolean uploadVideo(String filePath, String _sizeVideo) throws ParseException, IOException {

            String httpPostUrl = "http://backend.example/massapp/public/uploadvideo";

            try {
                HttpClient client = new DefaultHttpClient();
                File videoFile = new File(filePath);
                Bitmap image = getImageFrame(filePath, _sizeVideo);

                HttpPost postRequest = new HttpPost(httpPostUrl);

                // The frame is encoded in memory as JPEG at quality 100 and sent as a byte part,
                // so no temporary image file is written.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                byte[] imageBytes = out.toByteArray();

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // BROWSER_COMPATIBLE mode writes each part with only the headers an HTML form
                // upload would send.
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The file part is read from disk when the request body is written, so the path
                // from getPath must still be readable at that point.
                builder.addBinaryBody("videoFile", videoFile);
                builder.addBinaryBody("videoImage", imageBytes, ContentType.create("image/jpeg"), null);


                // The value sent here is the second task argument. onActivityResult fills it with
                // the duration in whole seconds from getPath.
                builder.addTextBody("videoSize", _sizeVideo);
                postRequest.setEntity(builder.build());

                // Blocks this background thread until the response arrives or the request fails.
                HttpResponse response = client.execute(postRequest);

                // The response body is only logged; a status other than 200 is a failed upload. Any
                // failure in this block is caught below, so doInBackground still returns normally.
                Log.v("result", EntityUtils.toString(response.getEntity()));
                return response.getStatusLine().getStatusCode() == 200;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mProgresDlg.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs after every upload, failed or not, since uploadVideo catches its own errors; a
            // failed one is told to the user. Clearing before cargarValores keeps earlier items
            // from being listed twice, and the empty entry returns to index 0.
            if (result != 0) {
                Toast.makeText(getActivity().getApplicationContext(), "No se pudo subir el video", Toast.LENGTH_SHORT).show();
            }
            _equipoMiembros.clear();
            _equipoMiembros.add(new Equipo());
            cargarValores();
            // Dismissed right after the reload request starts, since cargarValores returns before
            // the feed arrives.
            mProgresDlg.dismiss();
        }
    }

}
