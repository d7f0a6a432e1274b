package selvavo.com.massapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import selvavo.com.massapp.modelo.MenuItem;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private String[] mNavTitles;
    private String name,email;
    private int profile;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;


    private int[] mIcons;
    private ArrayList<selvavo.com.massapp.modelo.MenuItem> _menus;


    MenuAdapter(ArrayList<MenuItem> items) {

        _menus = items;

    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;
        ImageView imageView;
        ImageView profile;
        TextView email;
        TextView Name;
        ImageButton facebook;
        int Holderid;

        Context contxt;

        @Override
        public void onClick(View v) {
            Toast.makeText(contxt,"The Item Clicked is: "+ getPosition(),Toast.LENGTH_SHORT).show();
        }

        public ViewHolder(View itemView,int ViewType,Context c) { // Creating ViewHolder constructor with View and viewType As a parameter
            super(itemView);

            contxt = c;
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            if(ViewType == TYPE_ITEM) {
                textView = (TextView) itemView.findViewById(R.id.rowText); // Creating TextView object with the id of textView from item_row.xml
                imageView = (ImageView) itemView.findViewById(R.id.rowIcon);// Creating ImageView object with the id of ImageVie from item_row.xml
                Holderid = TYPE_ITEM;
            }

            if(ViewType == TYPE_HEADER) {

                Holderid = TYPE_HEADER;                                      // Setting holder id as 0 as the object being populated are of type header view
            }

            if (ViewType == TYPE_FOOTER) {
                Holderid = TYPE_FOOTER;
            }
        }



    }



    @Override
    public MenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row,parent,false); //Inflating the layout

            return new ViewHolder(v,viewType,parent.getContext()); //Creating ViewHolder and passing the object of type view
        }

        else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false); //Inflating the layout

            return new ViewHolder(v,viewType, parent.getContext()); //Creating ViewHolder and passing the object of type view



        }
        return null;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ViewHolder h = holder;
        if(holder.Holderid == TYPE_ITEM) {
            selvavo.com.massapp.modelo.MenuItem item = _menus.get(position);
            holder.textView.setText(item.getTitulo());                                               // Setting the Text with the title of the menu item
            holder.imageView.setImageResource(item.getResource());// Setting the image with the icon of the menu item
        } else if (holder.Holderid == TYPE_FOOTER){

            holder.facebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Toast.makeText(h.contxt, "Facebook", Toast.LENGTH_LONG);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return _menus.size();
    }



    @Override
    public int getItemViewType(int position) {
        if(isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
