/*
 * Binds a list of notes to recycler rows, each showing a title, day, month, description, an
 * optional image and, for polls, either the answer options or the results. Each holder keeps the
 * note it last bound, and its click listeners read that note at click time rather than the one
 * captured at bind time. Voting adds the vote to the note's counts, recomputes the percents,
 * rebuilds the result rows and then sends the vote to the server. Only a JSON reply marks the note
 * as voted and swaps the options for the results. setAQuery and setDeviceId must be called before
 * any vote is sent.
 */
package selvavo.com.massapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import selvavo.com.massapp.NotaActivity;
import selvavo.com.massapp.R;
import selvavo.com.massapp.modelo.EncuestaItems;
import selvavo.com.massapp.modelo.Notas;

import org.json.JSONObject;

public class RecNotaAdapter extends RecyclerView.Adapter<RecNotaAdapter.ViewHolder> {

    /**
     * Shared with the caller rather than copied; getItemCount reports 0 while it is null, and
     * onBindViewHolder reads positions from it directly.
     */
    private ArrayList<Notas> feedItems;
    private Context mContext;
    /**
     * Used only by votar, so it must be set through setAQuery before the first vote is sent.
     */
    private AQuery aq;
    /**
     * Sent with every vote as the device query parameter.
     */
    private String _deviceId;

    public void setAQuery(AQuery aQuery) {
        this.aq = aQuery;
    }

    public void setDeviceId(String device) {
        _deviceId = device;
    }

    public RecNotaAdapter(ArrayList<Notas> feedItems, Context mContext) {
        this.feedItems = feedItems;
        this.mContext = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.lv_notas, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        final Notas item = feedItems.get(i);
        viewHolder.setItem(item);
        viewHolder.titulo.setText(item.getTitulo());
        viewHolder.diaDia.setText(item.getDia());
        viewHolder.diaMes.setText(item.getMes());
        viewHolder.descripcion.setText(item.getDescripcion());

        // A null or empty image path hides the image view; any other path is loaded by Picasso,
        // scaled to fit and center-cropped.
        String imagen = item.getImagen();
        if (imagen != null) {
            if (!imagen.isEmpty()) {
                // A recycled holder may have hidden the image for a note without one.
                viewHolder.feedImageView.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(imagen).fit().centerCrop()
                        .into(viewHolder.feedImageView);
            } else {
                viewHolder.feedImageView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.feedImageView.setVisibility(View.GONE);
        }


        // One inflater per bind serves both the option buttons and the result rows.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Non-poll notes hide both poll sections, so a recycled holder never shows a previous
        // note's poll.
        if (item.isPoll() == true) {
            ArrayList<EncuestaItems> _encuestaItems = item.get_items();

            viewHolder.lblPollTituloR.setText(item.getEncuestaTitulo());
            viewHolder.lblEncuestaTitulo.setText(item.getEncuestaTitulo());
            // Each bind fills the options afresh from the note it binds, so binding a holder again
            // neither duplicates buttons nor keeps another note's.
            viewHolder._rg.clearCheck();
            viewHolder._rg.removeAllViews();
            for (final EncuestaItems _itemEncuesta : _encuestaItems) {
                RadioButton rdbtn = (RadioButton) inflater.inflate(R.layout.polldef, null);
                // Each button takes its answer's id, which is how the vote listener maps the
                // checked button back to an answer through findPollAnswerById.
                rdbtn.setId(_itemEncuesta.get_id());
                rdbtn.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT));
                rdbtn.setText(_itemEncuesta.get_texto());
                // A 20 by 20 pixel spacer follows every option, so the group holds two children
                // per answer.
                Space _space = new Space(mContext);
                _space.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
                viewHolder._rg.addView(rdbtn);
                viewHolder._rg.addView(_space);
            }

            // The result rows are rebuilt the same way on each bind.
            viewHolder.lyPollRespuestasItems.removeAllViews();
            addResultRows(viewHolder, _encuestaItems, inflater);

            // Only the value 1 counts as already voted: such notes open on the results, and any
            // other value opens on the options.
            if (item.getEncuestaParticipo() == 1) {
                viewHolder.lyPollEncuesta.setVisibility(View.GONE);
                viewHolder.lyPollRespuestas.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lyPollEncuesta.setVisibility(View.VISIBLE);
                viewHolder.lyPollRespuestas.setVisibility(View.GONE);
            }
        } else {
            viewHolder.lyPollEncuesta.setVisibility(View.GONE);
            viewHolder.lyPollRespuestas.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind; it reads the holder's current note, so a
        // recycled holder votes on the note it now shows.
        viewHolder.btnVotar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RadioGroup reports -1 when nothing is checked, which finds no answer unless one
                // has id -1.
                int pollId = viewHolder._rg.getCheckedRadioButtonId();

                Notas _nota = viewHolder.getItem();

                // no answer selected
                if (_nota.findPollAnswerById(pollId) == null) {
                    return;
                }

                // The note total and the chosen answer's count both grow before calculatePercent
                // divides by the total; from zero votes, one vote makes that answer 100 and the
                // others 0.
                _nota.setTotalVotos(_nota.getTotalVotos() + 1);

                _nota.findPollAnswerById(pollId).sumarVoto();

                _nota.calculatePercent();

                viewHolder.lyPollRespuestasItems.removeAllViewsInLayout();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The results are redrawn from the local counts before the server has answered.
                addResultRows(viewHolder, _nota.get_items(), inflater);

                Log.i("CLICK", "CLICK EN VOTAR: " + String.valueOf(pollId) + " , "
                        + viewHolder.getItem().getTitulo());
                // The checked button id doubles as the answer id sent to the server.
                votar(_deviceId, String.valueOf(pollId), viewHolder);
            }
        });

        viewHolder.btnLeer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Notas selected = viewHolder.getItem();
                Intent notaReader = new Intent(mContext, NotaActivity.class);

                // The whole note, poll answers included, travels as a Serializable extra under the
                // key nota, which relies on Notas and EncuestaItems being Serializable.
                notaReader.putExtra("nota", selected);
                view.getContext().startActivity(notaReader);
            }
        });
    }

    /**
     * Adds one result row (answer, percent and bar) per answer to the holder's result list.
     */
    private void addResultRows(ViewHolder viewHolder, ArrayList<EncuestaItems> _encuestaItems, LayoutInflater inflater) {
        // Rows are appended, so callers clear lyPollRespuestasItems first or the rows would
        // repeat.
        for (final EncuestaItems _itemEncuesta : _encuestaItems) {
            LinearLayout _buffer = (LinearLayout) inflater.
                    inflate(R.layout.custom_poll_item, null);

            TextView _titulo = (TextView) _buffer.findViewById(R.id.poll_titulo);
            TextView _percent = (TextView) _buffer.findViewById(R.id.poll_percent);
            ProgressBar _pb = (ProgressBar) _buffer.findViewById(R.id.poll_pb);

            _titulo.setText(_itemEncuesta.get_texto());
            // The double percent is printed as is and truncated for the bar: 37.0 shows as 37.0%
            // with progress 37.
            _percent.setText(_itemEncuesta.get_percent() + "%");
            _pb.setProgress((int) _itemEncuesta.get_percent());
            viewHolder.lyPollRespuestasItems.addView(_buffer);
        }
    }

    private Activity _homeActivity;

    public void setHomeActivity(Activity _homeActivity) {
        this._homeActivity = _homeActivity;
    }

    /**
     * Sends the vote as a GET with the device id and the answer id as query parameters; the
     * request runs asynchronously and the callback below handles its outcome.
     */
    private void votar(String device, String respuesta, final ViewHolder viewHolder) {
        String URL_FEED = "http://server.example/massapp/public/votar?device="
                + device + "&id_respuesta=" + respuesta;
        Log.i("VOTACION", URL_FEED);

        // A null result covers both a failed request and an unparsable body. Participation is
        // marked only when a JSON object arrives, on the note voted on: the holder may show
        // another note by then.
        final Notas nota = viewHolder.getItem();
        aq.ajax(URL_FEED,
                JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                        // request failed
                        if (jsonObject == null) {
                            return;
                        }
                        Log.i("CALLBACK_VOTACION", jsonObject.toString());
                        nota.setEncuestaParticipo(1);
                        // Reference comparison: the holder's sections change only if it still
                        // shows this exact note object.
                        if (viewHolder.getItem() == nota) {
                            viewHolder.lyPollEncuesta.setVisibility(View.GONE);
                            viewHolder.lyPollRespuestas.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (feedItems == null) ? 0 : feedItems.size();
    }


    /**
     * Looks up each row view once when the holder is created; the adapter rewrites their contents
     * on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Notas _item;
        public TextView titulo;
        public TextView descripcion;
        public TextView diaDia;
        public TextView diaMes;
        public ImageView feedImageView;
        public RadioGroup _rg;
        public Button btnVotar;
        public Button btnLeer;
        public LinearLayout lyPollEncuesta;
        public LinearLayout lyPollRespuestas;
        public TextView lblPollTituloR;
        public LinearLayout lyPollRespuestasItems;
        public TextView lblEncuestaTitulo;
        public ArrayList<RadioButton> _poll;

        /**
         * Set at the start of each bind; the click listeners and the vote callback read it to know
         * which note the row now shows.
         */
        public void setItem(Notas it) {
            this._item = it;
        }

        public Notas getItem() {
            return _item;
        }

        public ViewHolder(View convertView) {
            super(convertView);
            titulo = (TextView) convertView.findViewById(R.id.txtTitulo);
            descripcion = (TextView) convertView.findViewById(R.id.txtDesc);
            diaDia = (TextView) convertView.findViewById(R.id.diaMes);
            diaMes = (TextView) convertView.findViewById(R.id.mesMes);
            feedImageView = (ImageView) convertView.findViewById(R.id.feedImage1);
            _rg = (RadioGroup) convertView.findViewById(R.id.pollGroup);
            btnVotar = (Button) convertView.findViewById(R.id.btnVotar);
            btnLeer = (Button) convertView.findViewById(R.id.btnLeer);
            lyPollEncuesta = (LinearLayout) convertView.findViewById(R.id.lyPollEncuesta);
            lyPollRespuestas = (LinearLayout) convertView.findViewById(R.id.lyPollRespuestas);
            lblPollTituloR = (TextView) convertView.findViewById(R.id.lblPollTituloR);
            lyPollRespuestasItems = (LinearLayout) convertView.findViewById(R.id.lyPollRespuestasItems);
            lblEncuestaTitulo = (TextView) convertView.findViewById(R.id.lblEncuestaTitulo);

            _poll = new ArrayList<>();
        }
    }
}
