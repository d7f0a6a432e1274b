/*
 * Supplies the rows of a spinner of Asuntos, each shown as its title in the custom_spinner layout.
 * Both the normal and the drop-down views come from getCustomView.
 */
package selvavo.com.massapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import selvavo.com.massapp.R;
import selvavo.com.massapp.modelo.Asuntos;

public class AsuntosAdapter extends BaseAdapter {

    private ArrayList<Asuntos> _asuntos;
    private Fragment _fragment;

    public AsuntosAdapter(Fragment fr, ArrayList<Asuntos> items) {
        _asuntos = items;
        _fragment = fr;
    }

    @Override
    public int getCount() {
        return _asuntos.size();
    }

    @Override
    public Asuntos getItem(int i) {
        return _asuntos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // BaseAdapter's default returns getView, so drop-down rows also use getCustomView.
        return super.getDropDownView(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call, ignoring convertView. It needs the fragment attached to an
     * activity to get the inflater service.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) _fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.custom_spinner, parent, false);
        TextView main_text = (TextView) mySpinner.findViewById(R.id.asuntoTitulo);
        Asuntos _item = _asuntos.get(position);
        main_text.setText(_item.getTitulo());


        return mySpinner;
    }
}
