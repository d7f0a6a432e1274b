package selvavo.com.massapp.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A section listed by the backend: its embedded page, the "URL" argument, in a WebView.
 */
public class Seccion extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = new WebView(getActivity());
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getArguments().getString("URL"));
        return web;
    }
}
