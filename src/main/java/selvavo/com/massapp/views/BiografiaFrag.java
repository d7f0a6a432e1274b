package selvavo.com.massapp.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import selvavo.com.massapp.R;

/**
 * BIOGRAFIA: a title, a picture and the biography's text, all from resources.
 */
public class BiografiaFrag extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_biografia, container, false);
    }
}
