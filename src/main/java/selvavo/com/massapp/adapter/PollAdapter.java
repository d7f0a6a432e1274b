/*
 * Lists the answers of a poll, showing only the text of each EncuestaItems in a poll_item row.
 * Vote counts and percentages are not displayed here.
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
import selvavo.com.massapp.modelo.EncuestaItems;

public class PollAdapter extends BaseAdapter {

    private Fragment _activity;
    private ArrayList<EncuestaItems> _items;
    private LayoutInflater inflater;

    public PollAdapter(Fragment activity, ArrayList<EncuestaItems> items) {
        this._activity = activity;
        this._items = items;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int i) {
        return _items.get(i);
    }

    public int getItemViewType(int position){
        // BaseAdapter's default returns 0, so every row has the same view type.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the list positions.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        EncuestaItems item = _items.get(i);

        // Created once from the fragment's activity, which must be attached at the first call.
        // Rows are then reused through the view argument.
        if (inflater == null)
            inflater = (LayoutInflater) _activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.poll_item, null);

        }

        TextView pollTitulo = (TextView) view.findViewById(R.id.pollText);
        pollTitulo.setText(item.get_texto());

        return view;
    }
}
