/*
 * Feeds a RecyclerView with a header row at position 0, followed by rows of Equipo items that all
 * use the one layout given to the constructor. onCreateViewHolder inflates either the header
 * layout or that row layout. The ViewHolder looks up only the views that row layout has and
 * records the resource, so onBindViewHolder knows which fields exist to fill. The header text
 * comes from setHeader and its layout from setHeaderResource, so both belong before the list is
 * bound. Video rows start a player activity when their play button is tapped.
 */
package selvavo.com.massapp.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import selvavo.com.massapp.R;
import selvavo.com.massapp.modelo.Equipo;
import selvavo.com.massapp.views.MediaPlayerDemo_Video;

public class EquipoAdapter extends RecyclerView.Adapter<EquipoAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Header layout, replaceable through setHeaderResource. When it is image_header, the bind step
     * also sets a fixed picture.
     */
    private int headerResource = R.layout.simple_header;

    private LayoutInflater inflater;
    private Fragment _activity;
    private ArrayList<Equipo> _items;
    private int resourceFile;
    private String _titulo;
    private String _bajada;

    public EquipoAdapter(Fragment context, ArrayList<Equipo> items, int resource) {
        this._activity = context;
        this._items = items;
        this.resourceFile = resource;

    }

    public void setHeader(String titulo, String bajada) {
        this._titulo = titulo;
        this._bajada = bajada;
    }

    public void setHeaderResource(int resource) {
        this.headerResource = resource;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        if (viewType == TYPE_HEADER) {

            v = LayoutInflater.from(viewGroup.getContext()).inflate(headerResource, viewGroup, false);
        } else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(resourceFile, viewGroup, false);
        }

        // The row resource is passed even for headers, but the holder uses it only when viewType
        // is TYPE_ITEM.
        return new ViewHolder(v, viewType, resourceFile);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Position 0 is the header. Its views are found by id on each bind, because a header
        // holder looks up none in its constructor.
        if (i == 0) {
            TextView _title = (TextView) viewHolder._viewContainer.findViewById(R.id.txtTitulo);
            TextView _bajadaB = (TextView) viewHolder._viewContainer.findViewById(R.id.txtBajada);
            if (this.headerResource == R.layout.image_header) {
                ImageView image = (ImageView) viewHolder._viewContainer.findViewById(R.id.imageTitle);
                image.setImageResource(R.drawable.valores_pic);
            }
            _title.setText(this._titulo);
            _bajadaB.setText(this._bajada);
        } else {
            Equipo item = _items.get(i);

            viewHolder.setItem(item);
            // Alternate row background colours
            if((i + 1) % 2 == 0) {
                // Odd positions get white and even ones light grey. For example, position 1 is
                // white and position 2 is #F6F6F6.
                viewHolder.lEquipoContainer.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                viewHolder.lEquipoContainer.setBackgroundColor(Color.parseColor("#F6F6F6"));
            }
            // Each resource check below matches the layout whose views the holder looked up. The
            // fields of the other layouts stay null and are not touched.
            if (viewHolder.resource == R.layout.item_equipo) {
                Picasso.with(viewHolder._viewContainer.getContext()).load(item.getImagen()).noFade().error(R.drawable.logo_menu).into(viewHolder.imagen);
                viewHolder.titulo.setText(item.getTitulo());
                viewHolder.nombre.setText(item.getNombre());
            }

            if (viewHolder.resource == R.layout.item_video) {
                viewHolder.hms.setText(item.getNombre());
                Picasso.with(viewHolder._viewContainer.getContext()).load(item.getImagen()).noFade().error(R.drawable.logo_menu).into(viewHolder.imgVideo);
                // The item is stored as the button's tag so the listener, set again on each bind,
                // reads whichever item the recycled row now shows.
                viewHolder.btnPlay.setTag(item);

                viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Equipo item = (Equipo) view.getTag();
                        Log.i("MEDIA A REPRODUCIR", item.getTitulo());
                        Intent intent = new Intent(view.getContext(), MediaPlayerDemo_Video.class);
                        // The player receives a "media" value of 5 and the item's title as
                        // "video_stream".
                        intent.putExtra("media", 5);
                        intent.putExtra("video_stream", item.getTitulo());
                        view.getContext().startActivity(intent);
                    }
                });
            }

            if (viewHolder.resource == R.layout.item_valores_imagen) {
                Picasso.with(viewHolder._viewContainer.getContext()).load(item.getImagen()).noFade().error(R.drawable.logo_menu).into(viewHolder.imagen);
                viewHolder.titulo.setText(item.getTitulo());
                viewHolder.nombre.setText(item.getNombre());
            }

            if (viewHolder.resource == R.layout.item_valores) {
                // Shows the adapter position as the value's number, so the first row after the
                // header reads 1.
                viewHolder.valorId.setText(String.valueOf(i));
                viewHolder.valor.setText(item.getTitulo());

            }
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. The header takes one of the size() positions, so the list's
        // size is the total row count.
        return (_items == null) ? 0 : _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nombre, titulo, valor, valorId, hms;
        public CircleImageView imagen;
        public ImageView imgVideo;
        public ImageButton btnPlay;
        /**
         * Row layout resource, compared in onBindViewHolder to choose which fields to fill.
         */
        public int resource;

        private Equipo _item;

        public View _viewContainer;

        public LinearLayout lEquipoContainer;


        public void setItem(Equipo it) {
            this._item = it;
        }

        public Equipo getItem() {
            return this._item;
        }

        public ViewHolder(View v, int viewType, int resource) {


            super(v);
            _viewContainer = v;
            this.resource = resource;
            // Only TYPE_ITEM looks up row views, and which ones depends on the layout resource.
            if (viewType == TYPE_ITEM) {
                // Looked up for every row layout, since onBindViewHolder sets its background on
                // all item rows.
                lEquipoContainer = (LinearLayout) v.findViewById(R.id.lEquipoContainer);
                if (resource == R.layout.item_equipo) {
                    imagen = (CircleImageView) v.findViewById(R.id.ivEquipoFoto);
                    nombre = (TextView) v.findViewById(R.id.txtEquipoNombre);
                    titulo = (TextView) v.findViewById(R.id.txtEquipoTitulo);
                }

                if (resource == R.layout.item_video) {
                    hms = (TextView) v.findViewById(R.id.txtSize);
                    imgVideo = (ImageView) v.findViewById(R.id.imgVideo);
                    btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
                }

                if (resource == R.layout.item_valores_imagen) {
                    imagen = (CircleImageView) v.findViewById(R.id.ivEquipoFoto);
                    nombre = (TextView) v.findViewById(R.id.txtEquipoNombre);
                    titulo = (TextView) v.findViewById(R.id.txtEquipoTitulo);
                }

                if (resource == R.layout.item_valores) {
                    valor = (TextView) v.findViewById(R.id.txtValor);
                    valorId = (TextView) v.findViewById(R.id.txtValorNum);
                }
            }
        }
    }

}
