/*
 * Checks push messaging under Robolectric: AppController registers with GCM at start and posts the
 * id to the backend, and a delivered message becomes a notification whose tap opens a note or a
 * screen. startProcess builds a fresh AppController over the existing base context, so shared
 * preferences carry over between starts. push sends the RECEIVE broadcast, runs GcmIntentService
 * by hand from the intent that its receiver started, and returns the newest notification.
 */
package selvavo.com.massapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;

import backend.Backend;
import selvavo.com.massapp.modelo.Notas;
import selvavo.com.massapp.views.EquipoFrag;

/** GCM: registration at start, and push messages that open a note or a screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Starts the app's process again: a new AppController over the same device storage. */
    private static void startProcess() {
        AppController app = new AppController();
        // attachBaseContext is protected, so it is called by reflection; without it the new
        // AppController would have no context for preferences or services.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    @Test
    public void registersAtStartThenReusesTheStoredId() throws Exception {
        // registrations is the running backend's live list, so posts made later appear in it.
        List<String> posted = Backend.start().registrations;
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        // The application that Robolectric created registers by itself; once it has, the
        // preferences are cleared so the next start finds no stored id.
        App.idleUntil(() -> !prefs.getString("PREF_GCM_REG_ID", "").isEmpty());
        prefs.edit().clear().commit();

        startProcess();
        App.idleUntil(() -> !prefs.getString("PREF_GCM_REG_ID", "").isEmpty());
        String id = prefs.getString("PREF_GCM_REG_ID", "");
        // Storing the id and posting it to the backend are separate steps, so the post is awaited
        // as well.
        App.idleUntil(() -> posted.contains(id));
        assertTrue(posted.contains(id));

        int posts = posted.size();
        startProcess();
        App.idleUntil(() -> posted.size() > posts);
        // Exactly one post follows the second start, and it carries the stored id.
        // GoogleCloudMessaging.register hands out a new random id on every call, so an unchanged
        // id shows that the app reused the stored one and did not register again.
        assertEquals(Collections.singletonList(id), posted.subList(posts, posted.size()));
        assertEquals(id, prefs.getString("PREF_GCM_REG_ID", ""));
    }

    /** Delivers a GCM message as the device does and returns the notification it posts. */
    private static Notification push(String action, String actionId) {
        Application app = RuntimeEnvironment.getApplication();
        // TITLE and MESSAGE fill the notification; ACTION and ACTION_ID pick what a tap on it
        // opens.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("TITLE", "Novedades")
                .putExtra("MESSAGE", "Mirá lo último").putExtra("ACTION", action).putExtra("ACTION_ID", actionId));
        // Idling lets the broadcast reach its receiver before the started service is read.
        App.idle(100);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // The receiver must hold a wake lock while the service is pending, and handling the intent
        // must release it, as the check after handleIntent requires.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Robolectric does not run a started service by itself, so the intent is handled here on
        // the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        Notification notification = shown.get(shown.size() - 1);
        assertEquals("Novedades", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mirá lo último", notification.extras.getString(Notification.EXTRA_TEXT));
        return notification;
    }

    @Test
    public void notaMessageOpensThatNote() throws Exception {
        Backend.start();
        Notification notification = push("NOTA", "201");
        // getSavedIntent returns the Intent behind the PendingIntent, which launches HomeScreen
        // with the message's action.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(HomeScreen.class, tapped).setup();
        // HomeScreen fetches note 201 before it opens NotaActivity, so the test polls until that
        // activity is the next one started.
        App.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && NotaActivity.class.getName().equals(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName()));
        Intent leer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The note reaches NotaActivity as a serialized Notas in the nota extra.
        assertEquals("Recorrimos los barrios del sur", ((Notas) leer.getSerializableExtra("nota")).getTitulo());

        NotaActivity nota = Robolectric.buildActivity(NotaActivity.class, leer).setup().get();
        assertEquals("Recorrimos los barrios del sur", ((TextView) nota.findViewById(R.id.txtTituloNota)).getText().toString());
    }

    @Test
    public void seccionMessageOpensThatScreen() throws Exception {
        Backend.start();
        Notification notification = push("SECCION", "5");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        App.idle(200);
        // For ACTION_ID 5 the home screen is expected to show EquipoFrag.
        assertTrue(App.shown(home) instanceof EquipoFrag);
    }
}
