/*
 * Shows one glossary entry's HTML definition in a web view, with the entry's word as the subtitle
 * and a button to share it. The fragment is created either with a Glossary object, which is shown
 * at once, or with only an id, which is first fetched from the glossary word endpoint and then
 * shown through the same setupUi path. The open analytics event is sent only when the object was
 * passed in. Sharing sends the word and definition as plain text once an entry is loaded.
 */
package com.ixrilix.residency.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.model.Glossary;
import com.ixrilix.residency.utils.Utils;
import com.ixrilix.residency.widget.DhWebView;
import com.ixrilix.residency.widget.GestureImageViewFragment;

import timber.log.Timber;

public class FragmentGlossaryDetails extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "FragmentGlossaryDetails";
    public static final String IMAGE = "image";

    private ImageView mImageView, mBtnShare;
    private DhWebView mWebView;
    /**
     * The image click opens a zoomable view of this bitmap only when it is non-null.
     */
    private Bitmap mBitmap;
    private Glossary mGlossary;
    /**
     * Read only when no Glossary object was passed in, and used to build the download URL.
     */
    private int mGlossaryId;

    /**
     * Stores the full entry under "glossary", which onCreate checks before falling back to
     * "glossary_id".
     */
    public static FragmentGlossaryDetails newInstance(Glossary glossary) {
        FragmentGlossaryDetails frag = new FragmentGlossaryDetails();

        Bundle args = new Bundle();
        args.putParcelable("glossary", glossary);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Stores only the id, so the entry is downloaded when the fragment's activity is created.
     */
    public static FragmentGlossaryDetails newInstance(int glossaryId) {
        FragmentGlossaryDetails frag = new FragmentGlossaryDetails();

        Bundle args = new Bundle();
        args.putInt("glossary_id", glossaryId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            // The fragment must be built through one of the newInstance methods. Arguments survive
            // recreation, so this also holds when the system restores the fragment.
            throw new RuntimeException("You must pass a Content item instantiating " + TAG);
        }
        mGlossary = args.getParcelable("glossary");
        // If this is null, then there is no content passed to display. Have to
        // download the content by the id passed through the arguments.
        if (mGlossary == null) {
            // Bundle.getInt returns 0 when the key is absent.
            mGlossaryId = args.getInt("glossary_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quick_guide_handbook_content, container, false);

        mImageView = (ImageView) v.findViewById(R.id.content_img);
        mWebView = (DhWebView) v.findViewById(R.id.content_web_view);
        // The bookmark button from the shared layout is reused as the share button, with its icon
        // swapped for the share icon.
        mBtnShare = (ImageView) v.findViewById(R.id.btn_bookmark);

        mImageView.setOnClickListener(this);
        mWebView.setBackgroundColor(Color.WHITE);

        mBtnShare.setOnClickListener(this);
        mBtnShare.setImageResource(R.drawable.ic_action_share);

        return v;
    }

    /**
     * onActivityCreated calls this before makeRequest, so zoom and JavaScript are already set when
     * setupUi loads the HTML.
     */
    private void setupWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The subtitle can only be set here when the entry was passed in. For a downloaded entry,
        // setupUi sets it once the response arrives.
        setSubtitle();
        setupWebView();
        makeRequest();

        //Fire off a quick guide open event
        if (mGlossary != null) {
            // Entries fetched by id send no open event, because mGlossary is still null at this
            // point.
            mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "quickGuideOpen", mGlossary.getId(), NchApplication.DEBUG));
        }
    }

    private void setSubtitle() {
        if (mTvSubtitle != null) {
            if (mGlossary != null) {
                mTvSubtitle.setText(mGlossary.getWord());
            }
        }
    }

    private void setupUi() {
        if (mGlossary == null) {
            Log.e(TAG, "The Content was null for some reason. It shouldn't be at this point.");
        } else {
            String html = mGlossary.getDefinition();
            // A null or empty definition hides the web view instead of loading blank HTML.
            if (!TextUtils.isEmpty(html)) {
                Utils.loadHtmlData(mWebView, html, null, false);
                Utils.setViewVisibility(mWebView, true);
            } else {
                Utils.setViewVisibility(mWebView, false);
            }

            String title = mGlossary.getWord();
            // Refreshes the subtitle for a downloaded entry, since the call from onActivityCreated
            // ran before the entry was known.
            if (!TextUtils.isEmpty(title)) {
                setSubtitle();
            }
        }
    }

    private void makeRequest() {
        if (mGlossary != null) {
            // The content has already been passed through the arguments. Don't make a call
            // to get the content.
            setupUi();
            Utils.setViewVisibility(mLoadingView, false);
        } else {
            // Content wasn't passed through the arguments. Have to download
            // the content from the server

            Utils.setViewVisibility(mLoadingView, true);

            String url = MessagingApi.constructGlossaryWordUrl(mGlossaryId);
            // Fetches the entry with the auth header under this fragment's Ion group.
            MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url))
                    .group(TAG)
                    .asJsonObject()
                    .setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {
                        @Override
                        protected void onException(Exception e) {
                            Utils.setViewVisibility(mLoadingView, false);
                            Timber.tag(TAG).e(e, "");
                        }

                        @Override
                        protected void onError() {
                            Utils.setViewVisibility(mLoadingView, false);
                        }

                        @Override
                        protected void onSuccess(JsonObject result) {
                            try {
                                Glossary response = mGson.fromJson(result, Glossary.class);

                                // A null parse result is logged with the raw JSON and handled like
                                // an error, which hides the loading view.
                                if (response == null) {
                                    Timber.tag(TAG).e("Response from serializing Json was null. JSON: %s", result.toString());
                                    logUrl();
                                    onError();

                                } else {
                                    mGlossary = response;
                                    if (mGlossary == null) {
                                        Timber.tag(TAG).e("The Content item from the response was null. JSON: %s", result.toString());
                                        logUrl();
                                        onError();
                                    } else {
                                        setupUi();
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                Timber.tag(TAG).e(e, "JsonException occurred. JSON: %s", result.toString());
                                logUrl();
                                onException(e);
                                // Returning here skips the final hide, because onException has
                                // already hidden the loading view.
                                return;
                            }

                            // Reached after a successful display and after the null-result path.
                            // In both cases the loading view ends up hidden.
                            Utils.setViewVisibility(mLoadingView, false);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id. The image and share button are the only views this
        // fragment registers.
        int vId = v.getId();

        switch (vId) {
            case R.id.content_img:
                if (mBitmap != null) {
                    mActivity.addFragment(GestureImageViewFragment.newInstance(mBitmap), "GestureImageViewFragment", true, false);
                }
                break;

            case R.id.btn_bookmark:
                share();
                break;

            default:
                break;
        }
    }

    private void share() {
        // Nothing to share until the glossary item has loaded
        if (mGlossary == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.glossary_title));
        intent.putExtra(Intent.EXTRA_TEXT, mGlossary.getWord() + "\n" + mGlossary.getDefinition());
        try {
            // The chooser lets the user pick a sharing app. If no app can handle the intent, the
            // ActivityNotFoundException is caught and nothing happens.
            startActivity(Intent.createChooser(intent, getString(R.string.glossary_email_title)));
        } catch (ActivityNotFoundException ex) {
            //Do nothing if they don't have an app
        }
    }
}
