/*
 * Runs at app start: it loads preferences, starts Google Cloud Messaging registration on a
 * background task, and sets a default font attribute for Calligraphy. The registration id lives in
 * regid. getRegid loads it from preferences, setRegid posts it to the server through
 * setServerGcmId and saves it, and registerGcmClient asks GCM for a new id only when none is
 * stored. The class also holds one screen wake lock for callers, and exposes itself through a
 * static accessor.
 */
package selvavo.com.massapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.ParseException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static AppController mInstance;

    private PowerManager.WakeLock wakeLock;


    private final String PREF_GCM_REG_ID = "PREF_GCM_REG_ID";
    private GoogleCloudMessaging gcm;
    private SharedPreferences appPreferences;
    /**
     * An empty string means no id has been loaded or registered yet. The background registration
     * task and any caller of getRegid share this field.
     */
    String regid = "";

    private final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";


    public String getRegid() {
        // An empty regid means not loaded yet. A stored id loaded from preferences is posted to
        // the server again through setRegid; with none stored, registration posts the new one.
        if (regid.equals("")){
            regid = appPreferences.getString(PREF_GCM_REG_ID, "");
            if (!regid.equals("")) {
                setRegid(regid);
            }
        }
        return regid;
    }

    /**
     * The finally block runs even when a catch returns. The id is therefore saved to preferences
     * whether or not the server post succeeded.
     */
    public void setRegid(String regid) {
        this.regid = regid;
        try {
            Log.i("SET_REG_ID", "Seteando RegID in Server");
            setServerGcmId();
        } catch (ParseException e) {
            Log.e("ERROR", e.getMessage());
            return;
        } catch (IOException e) {
            Log.e("ERROR", e.getMessage());
            return;
        }finally {
            SharedPreferences.Editor editor = appPreferences.edit();
            editor.putString(PREF_GCM_REG_ID, regid);
            editor.commit();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Must be assigned before registerGcmClient runs, because its background task reads these
        // preferences through getRegid.
        appPreferences = getSharedPreferences("appPreferences",
                MODE_PRIVATE);
        registerGcmClient();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }


    private boolean checkPlayServices() {
        return true;
    }

    private void registerGcmClient(){
        Log.i("GCM", "Registering Client");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.i("GCM", "EXECUTING");
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging
                                .getInstance(getApplicationContext());
                    }
                    // A non-empty result came from preferences and was already posted again. Only
                    // an empty result leads to a fresh register call, and that call's IOException
                    // lands in the catch below.
                    regid = getRegid();
                    if (regid.equals("")) {
                        regid = gcm.register(PROJECT_NUMBER);
                        setRegid(regid);
                    }
                    msg = "Device registered, registration ID=" + regid;
                    Log.i("GCM", msg);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e("GCM", msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread after doInBackground, and only logs the outcome.
                Log.i("GCM_MSG", msg);
            }
        }.execute(null, null, null);

    }

    /**
     * Blocks until the server answers. It sends regid as multipart form fields "id" and "device",
     * and only logs the response body. Network errors propagate to setRegid, which logs them.
     */
    private void setServerGcmId() throws ParseException, IOException {
        Log.i("SERVER_GCM_ID", "Setting Regid " + regid);
        String url = "http://api.example/massapp/public/register";

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        entityBuilder.addTextBody("id", regid);
        entityBuilder.addTextBody("device", "ANDROID");

        HttpEntity entity = entityBuilder.build();
        post.setEntity(entity);
        HttpResponse response = client.execute(post);
        HttpEntity httpEntity = response.getEntity();

        Log.v("result", EntityUtils.toString(httpEntity));
    }

    public void acquireWakeLock(Context context) {
        // Releasing the previous lock first means this object holds at most one lock at a time.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns the screen on when
        // the lock is acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
        wakeLock =
                pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "WakeLock");

        wakeLock.acquire();
    }


    public void releaseWakeLock() {
        // Clearing the field lets a later acquireWakeLock or releaseWakeLock call skip the
        // release.
        if (wakeLock != null) wakeLock.release(); wakeLock = null;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }
}
