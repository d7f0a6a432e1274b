/*
 * Backs a list of news notes by inflating feed_item rows and filling each with the title, day,
 * month, short description and an optional image loaded by Picasso. getView creates the inflater
 * lazily from the fragment's activity, reuses convertView when one is given, and hands the row to
 * inflateNota.
 */
package selvavo.com.massapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import selvavo.com.massapp.R;
import selvavo.com.massapp.modelo.Notas;

public class NotasAdapter extends BaseAdapter {
    /**
     * Context taken from the inflater whenever a new row is inflated. inflateNota passes it to
     * Picasso.
     */
    private Context ctc;
    private Fragment activity;
    private LayoutInflater inflater;
    private ArrayList<Notas> feedItems;

    public NotasAdapter(Fragment activity, ArrayList<Notas> feedItems) {
        this.activity = activity;
        this.feedItems = feedItems;
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }

    @Override
    public Object getItem(int location) {
        return feedItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the list positions.
        return position;
    }

    private void inflateNota(View convertView, Notas item) {
        TextView titulo = (TextView) convertView.findViewById(R.id.txtTitulo);
        TextView descripcion = (TextView) convertView.findViewById(R.id.txtDesc);
        TextView diaDia = (TextView) convertView.findViewById(R.id.diaMes);
        TextView diaMes = (TextView) convertView.findViewById(R.id.mesMes);
        ImageView feedImageView = (ImageView) convertView.findViewById(R.id.feedImage1);

        titulo.setText(item.getTitulo());
        diaDia.setText(item.getDia());
        diaMes.setText(item.getMes());
        descripcion.setText(item.getDescripcion());

        // A recycled row may have had its image hidden, so a non-empty image makes it visible
        // again, while a null or empty one hides it. Picasso shows the preloader while loading and
        // logo_menu on error.
        String image = item.getImagen();
        if (image != null) {
            if(!image.isEmpty()) {
                feedImageView.setVisibility(View.VISIBLE);
                Picasso.with(ctc).load(image).fit().centerInside().error(R.drawable.logo_menu).placeholder(R.drawable.preloader).into(feedImageView);
            } else {
                feedImageView.setVisibility(View.GONE);
            }
        } else {
            feedImageView.setVisibility(View.GONE);
        }

    }

    private void inflatePoll(View convertView, Notas item) {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Notas item = feedItems.get(position);


        // Needs the fragment attached to its activity the first time a row is requested.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            ctc = inflater.getContext();

            convertView = inflater.inflate(R.layout.feed_item, null);

        }
        inflateNota(convertView, item);

        return convertView;
    }
}
