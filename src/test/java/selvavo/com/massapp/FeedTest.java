/*
 * Drives the DESTACADO feed and the ESCRIBIME form against the backend replacement, and compares
 * what the rows show with the backend's own JSON fetched through App.get. In every test, row 1 of
 * the feed is the poll note. percents and backendPercents read its results from the screen and
 * from the backend in the same order, so the two lists can be compared directly. Tests that stop
 * the backend start it again in finally, because the tests after them need it.
 */
package selvavo.com.massapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import selvavo.com.massapp.views.Home;

/** DESTACADO's feed: refresh, the offline copy, the poll and reading a note; the contact form. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * The feed URL for category hoy. A device id is appended, and the answer then carries that
     * device's participo flag and the poll counts.
     */
    private static final String FEED = "http://api.example/massapp/public/feed/hoy?id=";

    /**
     * Looked up on each call, so it follows whichever fragment the container shows at that moment.
     */
    private static RecyclerView feed(HomeScreen home) {
        return (RecyclerView) App.shown(home).getView().findViewById(R.id.list);
    }

    /** The poll's result rows of a note's row: each answer's percent. */
    private static List<String> percents(View row) {
        // Each child of lyPollRespuestasItems is one answer's result row, holding a poll_percent
        // text.
        ViewGroup results = (ViewGroup) row.findViewById(R.id.lyPollRespuestasItems);
        List<String> percents = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            percents.add(((TextView) results.getChildAt(i).findViewById(R.id.poll_percent)).getText().toString());
        }
        return percents;
    }

    /**
     * Formats the percents as the screen must show them: the double's Java string plus "%", so a
     * percent of 50 gives "50.0%".
     */
    private static List<String> backendPercents(String device) throws Exception {
        List<String> percents = new ArrayList<>();
        // Index 1 of the feed array is the poll note, whose encuestas object holds respuestas,
        // total and participo.
        JSONObject encuesta = App.get(FEED + device).getJSONArray("feed").getJSONObject(1).getJSONObject("encuestas");
        for (int i = 0; i < encuesta.getJSONArray("respuestas").length(); i++) {
            percents.add(encuesta.getJSONArray("respuestas").getJSONObject(i).getDouble("percent") + "%");
        }
        return percents;
    }

    @Test
    public void pullToRefreshShowsWhatChangedInTheBackend() throws Exception {
        HomeScreen home = App.start("device-refresh");
        List<String> before = percents(App.row(feed(home), 1));
        // Each refresh binds the rows to other holders: the note with an image goes to the poll's, which hid its image,
        // and the second refresh brings the poll back to a holder that showed it before.
        for (String other : new String[]{"another-device", "a-third-device"}) {
            // Each vote from another device changes the totals, so the percents after each refresh
            // must differ from the previous ones.
            App.get("http://server.example/massapp/public/votar?device=" + other + "&id_respuesta=12");
            ((Home) App.shown(home)).onRefresh();
            // The wait ends once both notes are back in the list.
            App.idleUntil(() -> feed(home).getAdapter().getItemCount() == 2);
            List<String> after = percents(App.row(feed(home), 1));
            assertNotEquals(before, after);
            // The screen must match what the backend now reports, not a cached copy.
            assertEquals(backendPercents("device-refresh"), after);
            assertEquals(View.VISIBLE, App.row(feed(home), 0).findViewById(R.id.feedImage1).getVisibility());
            before = after;
        }
    }

    @Test
    public void offlineShowsTheLastFeedLoaded() throws Exception {
        // The first launch stores the feed. The second launch, with the backend stopped, must show
        // that copy and no error.
        App.start("device-offline");
        Backend.stop();
        try {
            HomeScreen offline = App.launch("device-offline");
            assertEquals(2, feed(offline).getAdapter().getItemCount());
            assertEquals("Gran cierre de campaña en la plaza", App.texts(App.row(feed(offline), 0)).get(2));
            assertEquals(View.GONE, App.shown(offline).getView().findViewById(R.id.notasError).getVisibility());

            // Position 3 is PROPUESTAS, which was never loaded in this test, so it has no copy: it
            // shows the error and an empty list.
            App.tapDrawerRow(offline, 3);
            App.idleUntil(() -> App.shown(offline).getView().findViewById(R.id.notasError).getVisibility() == View.VISIBLE);
            assertEquals(0, feed(offline).getAdapter().getItemCount());
        } finally {
            Backend.start();
        }
    }

    @Test
    public void votarCountsTheChosenAnswerAndShowsTheResults() throws Exception {
        HomeScreen home = App.start("device-vote");
        View poll = App.row(feed(home), 1);
        // The total is read before voting, so it can be checked to rise by exactly one.
        int total = App.get(FEED + "device-vote").getJSONArray("feed").getJSONObject(1).getJSONObject("encuestas").getInt("total");
        assertEquals(View.VISIBLE, poll.findViewById(R.id.lyPollEncuesta).getVisibility());
        assertEquals(View.GONE, poll.findViewById(R.id.lyPollRespuestas).getVisibility());

        // The answer's choice view has the answer id 12 as its view id, the same number the other
        // tests send as id_respuesta.
        poll.findViewById(12).performClick();
        poll.findViewById(R.id.btnVotar).performClick();
        App.idleUntil(() -> poll.findViewById(R.id.lyPollRespuestas).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, poll.findViewById(R.id.lyPollEncuesta).getVisibility());
        assertEquals(backendPercents("device-vote"), percents(poll));
        JSONObject encuesta = App.get(FEED + "device-vote").getJSONArray("feed").getJSONObject(1).getJSONObject("encuestas");
        // participo becomes 1 for this device once the vote has been counted.
        assertEquals(1, encuesta.getInt("participo"));
        assertEquals(total + 1, encuesta.getInt("total"));

        // A fresh launch for the same device must show the results instead of the choices, because
        // it follows the backend's participo.
        HomeScreen next = App.launch("device-vote");
        View shown = App.row(feed(next), 1);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.lyPollRespuestas).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.lyPollEncuesta).getVisibility());
    }

    @Test
    public void votarWithNoAnswerChosenDoesNothing() throws Exception {
        HomeScreen home = App.start("device-novote");
        View poll = App.row(feed(home), 1);
        int total = App.get(FEED + "device-novote").getJSONArray("feed").getJSONObject(1).getJSONObject("encuestas").getInt("total");
        // The percents are read while still hidden, so any change made by the click would show up.
        List<String> percents = percents(poll);

        poll.findViewById(R.id.btnVotar).performClick();
        // idle(500) gives any request that the click might have started time to complete.
        App.idle(500);
        assertEquals(View.VISIBLE, poll.findViewById(R.id.lyPollEncuesta).getVisibility());
        assertEquals(percents, percents(poll));
        JSONObject encuesta = App.get(FEED + "device-novote").getJSONArray("feed").getJSONObject(1).getJSONObject("encuestas");
        assertEquals(0, encuesta.getInt("participo"));
        // Neither participo nor total moves, so no vote reached the backend.
        assertEquals(total, encuesta.getInt("total"));
    }

    @Test
    public void leerOpensTheNoteAndNotaIdFetchesIt() throws Exception {
        HomeScreen home = App.start("device-leer");
        // btnLeer on the poll row starts NotaActivity. Building it from that same intent must show
        // the note's texts at once, with no fetch.
        App.row(feed(home), 1).findViewById(R.id.btnLeer).performClick();
        Intent leer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotaActivity.class.getName(), leer.getComponent().getClassName());
        NotaActivity nota = Robolectric.buildActivity(NotaActivity.class, leer).setup().get();
        assertEquals(Arrays.asList("10", "MAR", "¿Qué tema te preocupa más?",
                "Queremos escucharte: elegí el tema que más te preocupa y sumá tu voto a la encuesta."),
                App.texts(nota.findViewById(android.R.id.content)).subList(0, 4));
        // The poll note has no image, so the note screen hides its picture.
        assertEquals(View.GONE, nota.findViewById(R.id.feedImage1Nota).getVisibility());

        // With only nota_id 201, the activity must fetch the note itself, so the title is awaited
        // before any check.
        Intent porId = new Intent(RuntimeEnvironment.getApplication(), NotaActivity.class).putExtra("nota_id", "201");
        NotaActivity fetched = Robolectric.buildActivity(NotaActivity.class, porId).setup().get();
        TextView titulo = (TextView) fetched.findViewById(R.id.txtTituloNota);
        App.idleUntil(() -> titulo.getText().length() > 0);
        assertEquals("Recorrimos los barrios del sur", titulo.getText().toString());
        assertEquals("FEB", ((TextView) fetched.findViewById(R.id.mesMesNota)).getText().toString());
        assertEquals(View.VISIBLE, fetched.findViewById(R.id.feedImage1Nota).getVisibility());
    }

    /**
     * The form's inputs, matched index by index with values and errors in the test below.
     */
    private static final int[] FIELDS = {R.id.reg_fullname, R.id.reg_celular, R.id.reg_correo, R.id.reg_ciudad, R.id.reg_mensaje};

    /** Opens ESCRIBIME and waits until its form shows with the backend's subjects. */
    private static View escribime(HomeScreen home) {
        // Position 10 is ESCRIBIME. The form only becomes visible once the backend's subjects are
        // loaded.
        App.tapDrawerRow(home, 10);
        View form = App.shown(home).getView();
        App.idleUntil(() -> form.findViewById(R.id.relativeFormulario).getVisibility() == View.VISIBLE);
        return form;
    }

    @Test
    public void escribimeChecksEachFieldThenSendsTheForm() throws Exception {
        HomeScreen home = App.start("device-escribime");
        View form = escribime(home);
        Spinner asunto = (Spinner) form.findViewById(R.id.spinner1);
        // Four entries: the "Seleccione Asunto" placeholder at 0 and three subjects, with
        // Voluntariado at 2.
        assertEquals(4, asunto.getAdapter().getCount());
        assertEquals(Arrays.asList("Seleccione Asunto", "Voluntariado"), Arrays.asList(
                App.texts(asunto.getAdapter().getView(0, null, asunto)).get(0), App.texts(asunto.getAdapter().getView(2, null, asunto)).get(0)));

        String[] values = {"Marta Ruiz", "099123456", "marta@example.com", "Salto", "Quiero ser voluntaria"};
        String[] errors = {"Debe ingresar un nombre", "Debe ingresar su celular", "Debe ingresar su correo",
                "Debe ingresar su ciudad", "Debe ingresar un mensaje"};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
        }
        // The number of messages the backend has received so far is the baseline. Every later
        // count is compared with it.
        int sent = Backend.start().messages.size();
        form.findViewById(R.id.btnRegister).performClick();
        // With every field filled but the placeholder still selected, the form refuses to send and
        // names the subject.
        assertEquals("Debe seleccionar un asunto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        asunto.setSelection(2);
        App.idle(200);
        // Each field is emptied in turn while the others stay filled, so each message belongs to
        // that field alone, and the field is refilled before the next one.
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) form.findViewById(FIELDS[i])).setText("");
            form.findViewById(R.id.btnRegister).performClick();
            assertEquals(errors[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
        }
        App.idle(300);
        // None of the refused attempts reached the backend.
        assertEquals(sent, Backend.start().messages.size());

        form.findViewById(R.id.btnRegister).performClick();
        App.idleUntil(() -> form.findViewById(R.id.frameResultado).getVisibility() == View.VISIBLE);
        // The result frame shows the thanks together with the chosen subject's title.
        assertEquals(Arrays.asList("Gracias, ", "recibimos tu mensaje sobre Voluntariado."), App.texts(form.findViewById(R.id.frameResultado)));
        assertEquals(sent + 1, Backend.start().messages.size());
        assertEquals("Marta Ruiz", Backend.start().messages.get(sent).get("nombre"));
        // The subject reaches the backend as the string "2", not as its title.
        assertEquals("2", Backend.start().messages.get(sent).get("asunto"));
    }

    @Test
    public void escribimeShowsTheFormAgainWhenSendingFails() throws Exception {
        HomeScreen home = App.start("device-escribime-falla");
        View form = escribime(home);
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(2);
        App.idle(200);
        for (int field : FIELDS) {
            ((EditText) form.findViewById(field)).setText("Salto");
        }
        // The backend is stopped only after the form has loaded its subjects, so that the send
        // itself fails.
        Backend.stop();
        try {
            form.findViewById(R.id.btnRegister).performClick();
            App.idleUntil(() -> form.findViewById(R.id.relativeFormulario).getVisibility() == View.VISIBLE);
            assertEquals("No se pudo enviar el mensaje", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, form.findViewById(R.id.frameResultado).getVisibility());
            // The typed text survives the failure, so the user can send it again.
            assertEquals("Salto", ((EditText) form.findViewById(R.id.reg_mensaje)).getText().toString());
        } finally {
            Backend.start();
        }
    }
}
