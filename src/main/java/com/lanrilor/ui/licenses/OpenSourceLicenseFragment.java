package com.lanrilor.ui.licenses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrilor.admin.motorolamx.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This fragment will first try to display URL. If url is not provided, it will use file name to display file content.
 * Default file name is open_source_licenses.txt
 */
public class OpenSourceLicenseFragment extends Fragment {

    private static final String TAG = OpenSourceLicenseFragment.class.getName();
    private WebView webView;
    private String url = null;
    private String fileName = null;

    /**
     * A non-empty URL always wins. The asset file is used only when the URL argument is missing or
     * empty.
     */
    private void loadLicenseContent() {
        if (hasUrl()) {
            // Load url
            loadUrl();
        } else {
            // If URL is not provided, check for file name.
            String name = resolveFileName();
            // If file name is not provided, resolveFileName() falls back to the default file name
            webView.loadDataWithBaseURL(null, readAsset(name), "text/html", "utf-8", null);
        }
    }

    private void loadUrl() {
        webView.loadUrl(url.trim());
    }

    /**
     * The default is stored back into fileName, so later calls see it too. Surrounding whitespace
     * is trimmed before the name is used as an asset path.
     */
    private String resolveFileName() {
        if (TextUtils.isEmpty(fileName)) {
            Log.d(TAG, "File name is not provided, using default file name");
            fileName = "open_source_licenses.txt";
        }
        return fileName.trim();
    }

    private boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_open_source_license, container, false);
        webView = v.findViewById(R.id.web_view_open_source_text);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Link navigation stays inside this WebView instead of going to another app. Returning
        // true marks the URL as handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // With a null argument bundle, url and fileName stay null. That selects the default asset
        // file.
        readArguments(getArguments());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadLicenseContent();
    }

    private void readArguments(Bundle bundle) {
        if (bundle != null) {
            url = bundle.getString("open_source_url");
            fileName = bundle.getString("open_source_file_name");
        } else {
            Log.d(TAG, "provide argument is null. Will use default file name to show licences");
        }
    }

    /**
     * Reads the asset one byte at a time and decodes it with the platform default charset. On
     * IOException the stack trace is printed and an empty string is returned, so the page shows
     * blank.
     */
    private String readAsset(String fileName) {
        String result = "";
        try {
            InputStream input = getActivity().getAssets().open(fileName);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int nextByte = input.read();

            while (nextByte != -1) {
                byteArrayOutputStream.write(nextByte);
                nextByte = input.read();
            }
            input.close();
            result = wrapInHtml(TextUtils.htmlEncode(byteArrayOutputStream.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Escaped plain text is wrapped in a pre block so its line breaks and spacing are kept, while
     * long lines still wrap.
     */
    private String wrapInHtml(String result) {
        // Wrap in html.
        String p1 = "<html><head><style> body { font-family: sans-serif; }</style>";
        String p2 = "</head>";
        String p3 = "<body><pre style=\"word-wrap: break-word; white-space: pre-wrap; background-color: #eeeeee; text-align: justify;\">" + result + "</pre></body></html>";
        return p1 + p2 + p3;
    }
}
