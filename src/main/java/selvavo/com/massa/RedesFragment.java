/*
 * Adds one button to the inflated layout for each network name in the redes_nombres array, and
 * pairs it with the URL at the same index in redes_urls. A tap hands that URL to whichever
 * activity handles ACTION_VIEW.
 */
package selvavo.com.massa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import selvavo.com.massapp.R;

/**
 * REDES SOCIALES: one button for each of the app's social networks, opening its page.
 */
public class RedesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_redes, container, false);
        String[] nombres = getResources().getStringArray(R.array.redes_nombres);
        String[] urls = getResources().getStringArray(R.array.redes_urls);
        // The loop counts the names, so redes_urls must hold at least as many entries as
        // redes_nombres. Extra URLs are ignored.
        for (int i = 0; i < nombres.length; i++) {
            Button red = new Button(getActivity());
            red.setText(nombres[i]);
            // Each pass parses the URL into its own final local, so every listener keeps the page
            // of its own button.
            final Uri pagina = Uri.parse(urls[i]);
            red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, pagina));
                }
            });
            rootView.addView(red);
        }
        return rootView;
    }
}
