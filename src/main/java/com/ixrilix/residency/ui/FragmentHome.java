/*
 * Drives the home screen: a grid of buttons that open other fragments or an external link, plus a
 * sliding panel that hosts the news list and news items. Homepage links are fetched once into
 * mHomepageLinkList, with Ion calling back into onCompleted. The link button looks up its URL in
 * that list. The fragment receives Otto bus events only while it is resumed. Those events update
 * the story badge and swap fragments inside the panel through the child fragment manager. Back
 * presses are handled here first: they close a news item or collapse the panel before the activity
 * gets them.
 */
package com.ixrilix.residency.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.AnalyticsIntentService;
import com.ixrilix.residency.NchApplication;
import com.ixrilix.residency.NchGcmUtils;
import com.ixrilix.residency.OnBackPressedListener;
import com.ixrilix.residency.R;
import com.ixrilix.residency.StoryCountAlteredEvent;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.api.NchContentApi;
import com.ixrilix.residency.api.responses.HomepageLinkResponse;
import com.ixrilix.residency.gcm.GcmUtils;
import com.ixrilix.residency.model.Link;
import com.ixrilix.residency.otto.BusProvider;
import com.ixrilix.residency.otto.NewsItemClickedEvent;
import com.ixrilix.residency.otto.NewsItemLoadedEvent;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.utils.Utils;
import com.ixrilix.residency.widget.BadgeIndicatorView;
import com.ixrilix.residency.widget.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import java.util.List;

import timber.log.Timber;

public class FragmentHome extends BaseFragment implements View.OnClickListener, FutureCallback<HomepageLinkResponse>, OnBackPressedListener {

    public static final String TAG = "FragmentHome";
    private static final String URL = "http://google.com";

    /**
     * Static, so the homepage-links URL is built at most once per process and shared by every
     * instance.
     */
    private static String sApiUrl;

    private View mBtnMedicalContacts;
    private View mBtnMySchedule;
    private View mBtnMyResidentialContacts;
    private View mBtnLectures;
    private View mBtnAmion;
    private View mBtnCalculators;
    private View mBtnQuickGuide;
    private View mBtnWellBabyHandbook;
    private View mBtnNicuCards;
    /**
     * Filled only by a successful onCompleted. Until then getLink finds nothing and the link
     * button shows a toast.
     */
    private List<Link> mHomepageLinkList;
    private BadgeIndicatorView mTvStoryBadge;
    private TextView mTvSlidingText;
    private ImageView mBtnCaret;
    private SlidingUpPanelLayout mSlidingPanel;
    private ImageView mIvSlidingCaret;
    private View mSlidingDrawer;
    private RelativeLayout mDrawerHandle;
    /**
     * True while the panel shows a single news item rather than the list. It decides whether the
     * drawer handle is shown and what a back press does.
     */
    private boolean mNewsItemLoaded;
    private FragmentManager mFm;

    /**
     * Keeps the drawer handle's look and visibility in step with the panel state.
     */
    private SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }

        @Override
        public void onPanelExpanded(View panel) {
            // Opening the panel counts as having seen the stories. The stored count is reset to 0
            // and the change is posted, so any badge on the bus, including this fragment's, is
            // hidden.
            PreferenceUtils.setStoryCount(mActivity, 0);
            BusProvider.post(new StoryCountAlteredEvent(0));
            setSlidingPanelCollapsedView(false);
            if (mNewsItemLoaded) {
                Utils.setViewVisibility(mSlidingDrawer, false);
            }
        }

        @Override
        public void onPanelCollapsed(View panel) {
            setSlidingPanelCollapsedView(true);
            if (mNewsItemLoaded) {
                Utils.setViewVisibility(mSlidingDrawer, true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is kept across configuration changes, so mHomepageLinkList survives and
        // onActivityCreated skips the request.
        setRetainInstance(true);

        // The URL is built in onCreate as well as in makeRequest, so both paths can rely on
        // sApiUrl being set.
        buildUrlIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        mBtnMedicalContacts = v.findViewById(R.id.home_btn_medical_contacts);
        mBtnMySchedule = v.findViewById(R.id.home_btn_my_schedule);
        mBtnMyResidentialContacts = v.findViewById(R.id.home_btn_residential_contacts);
        mBtnLectures = v.findViewById(R.id.home_btn_lectures);
        mBtnAmion = v.findViewById(R.id.home_btn_amion);
        mBtnCalculators = v.findViewById(R.id.home_btn_calculators);
        mBtnQuickGuide = v.findViewById(R.id.home_btn_quick_guide);
        mBtnWellBabyHandbook = v.findViewById(R.id.home_btn_well_baby_handbook);
        mBtnNicuCards = v.findViewById(R.id.home_btn_nicu_cards);
        mSlidingDrawer = v.findViewById(R.id.home_sliding_drawer);
        mTvStoryBadge = (BadgeIndicatorView) v.findViewById(R.id.home_drawer_handle_badge);
        mSlidingPanel = (SlidingUpPanelLayout) v.findViewById(R.id.home_sliding_panel);
        mTvSlidingText = (TextView) v.findViewById(R.id.home_drawer_handle_text);
        mIvSlidingCaret = (ImageView) v.findViewById(R.id.home_drawer_handle_caret);

        mBtnMedicalContacts.setOnClickListener(this);
        mBtnMySchedule.setOnClickListener(this);
        mBtnMyResidentialContacts.setOnClickListener(this);
        mBtnLectures.setOnClickListener(this);
        mBtnAmion.setOnClickListener(this);
        mBtnCalculators.setOnClickListener(this);
        mBtnQuickGuide.setOnClickListener(this);
        mBtnWellBabyHandbook.setOnClickListener(this);
        mBtnNicuCards.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment so the activity routes back presses to onBackPressed first.
        mActivity.setOnBackPressedListener(this);
        // The badge starts from the stored count because bus events sent before onResume are not
        // received.
        setupBadge(PreferenceUtils.getStoryCount(mActivity));
        // Skipped when a retained instance already holds the links.
        if (mHomepageLinkList == null) {
            makeRequest();
        }
        // Must run before any back press, because removeSlidingFragment uses mFm, which
        // setupSlidingPanel initialises through addSlidingFragment.
        setupSlidingPanel();
        setupGcm();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so the @Subscribe methods fire only while
        // the fragment is resumed.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests in the same group that makeRequest uses, so a callback does not land
        // after the fragment has stopped.
        Ion.getDefault(mActivity).cancelAll(TAG);
    }

    @Subscribe
    public void onStoriesCountAlteredEvent(StoryCountAlteredEvent event) {
        // Negative counts are ignored; a count of 0 still reaches setupBadge, which hides the
        // badge.
        if (event != null && event.storyCount >= 0) {
            setupBadge(event.storyCount);
        }
    }

    @Subscribe
    public void onNewsItemClickedEvent(NewsItemClickedEvent event) {
        // Swaps the panel's content to the clicked item and records it on the back stack, so a
        // back press can return to the list.
        if (event != null && event.fragment != null) {
            addSlidingFragment(event.fragment, event.tag, true);
        }
    }

    @Subscribe
    public void onNewsItemLoaded(NewsItemLoadedEvent event) {
        // Events with a type of 0 or below are ignored.
        if (event != null && event.type > 0) {
            // Type 1 means a single story is shown; any other type shows the list again
            if (event.type == NewsItemLoadedEvent.Type.NEWS_ITEM_LOADED) {
                mNewsItemLoaded = true;
                Utils.setViewVisibility(mSlidingDrawer, false);
            } else {
                mNewsItemLoaded = false;
                Utils.setViewVisibility(mSlidingDrawer, true);
            }
        }
    }

    /**
     * Fragments go through the child fragment manager, so they and their back stack belong to this
     * fragment's news container. Replace means only one panel fragment is attached at a time.
     */
    private void addSlidingFragment(Fragment fragment, String tag, boolean addToStack) {
        if (mFm == null) {
            mFm = getChildFragmentManager();
        }

        FragmentTransaction ft = mFm.beginTransaction();
        ft.replace(R.id.home_news_container, fragment, tag);

        if (addToStack) {
            ft.addToBackStack(tag);
        }

        ft.commit();
    }

    /**
     * Pops the news item pushed by onNewsItemClickedEvent, which brings back the list. mFm must
     * already be set.
     */
    private void removeSlidingFragment() {
        mFm.popBackStack();
    }

    private void setupSlidingPanel() {
        // Guarded by isAdded because it needs the activity's resources and the child fragment
        // manager.
        if (isAdded()) {
            mSlidingPanel.setDragView(mSlidingDrawer);
            int height = mActivity.getResources().getDimensionPixelSize(R.dimen.home_height_sliding_drawer);
            mSlidingPanel.setPanelHeight(height);

            // The initial list is not added to the back stack, so popping can never empty the
            // container.
            addSlidingFragment(new FragmentNewsInfoList(), "FragmentNewsInfoList", false);

            mSlidingPanel.setPanelSlideListener(mPanelSlideListener);
        }
    }

    /**
     * true picks the collapsed text style, selector background and right caret; false picks the
     * expanded style, orange bar and white caret.
     */
    private void setSlidingPanelCollapsedView(boolean collapsed) {
        int textStyleId;
        if (collapsed) {
            textStyleId = R.style.TextNewsInfo;
        } else {
            textStyleId = R.style.TextNewsInfo_Expanded;
        }

        int background;
        if (collapsed) {
            background = R.drawable.list_selector_holo_light;
        } else {
            background = R.drawable.bar_rotation_title_orange;
        }

        int caretResId = collapsed ? R.drawable.btn_home_caret_right : R.drawable.btn_home_caret_white;

        mTvSlidingText.setTextAppearance(mActivity, textStyleId);
        mSlidingDrawer.setBackgroundResource(background);
        mIvSlidingCaret.setImageResource(caretResId);
    }

    /**
     * For example, 3 shows "3"; 0 hides the badge.
     */
    private void setupBadge(int count) {
        if (count > 0) {
            mTvStoryBadge.setText("" + count);
            Utils.setViewVisibility(mTvStoryBadge, true);
        } else {
            Utils.setViewVisibility(mTvStoryBadge, false);
        }
    }

    /**
     * Builds the URL if needed, then sends an authenticated request grouped under TAG. The
     * response is delivered to onCompleted.
     */
    private void makeRequest() {
        buildUrlIfNeeded();

        MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity).load(sApiUrl))
                .group(TAG)
                .as(new TypeToken<HomepageLinkResponse>() {
                })
                .setCallback(this);
    }

    private void buildUrlIfNeeded() {
        if (sApiUrl == null) {
            sApiUrl = MessagingApi.constructHomepageLinksUrl();
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        Fragment fragment = null;
        String tag = null;
        String url = null;

        // Each content button sets a fragment and a tag, and most also log an analytics event. The
        // link button sets only a URL. The drawer case opens the news activity and returns early.
        switch (vId) {
            case R.id.home_btn_medical_contacts:
                fragment = new FragmentMedicalContacts();
                tag = "FragmentMedicalContacts";
                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "medicalContacts", 0, NchApplication.DEBUG));
                break;
            case R.id.home_btn_my_schedule:
                tag = FragmentGlossaryList.TAG;
                fragment = FragmentContentList.newInstance(String.valueOf(NchContentApi.SERVICE_LINE_ROTATIONS));
                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "rotationsView", 0, NchApplication.DEBUG));
                break;
            case R.id.home_btn_residential_contacts:
                fragment = new FragmentResidentContacts();
                tag = "FragmentResidentContacts";
                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "residentContacts", 0, NchApplication.DEBUG));
                break;
            case R.id.home_btn_lectures:
                fragment = new FragmentLectures();
                tag = "FragmentLectures";
                break;
            case R.id.home_btn_amion:
                // The button's view tag holds the link name, which is matched against the fetched
                // link titles.
                url = getLink((String) v.getTag());
                break;
            case R.id.home_btn_calculators:
                fragment = FragmentCalcList.newInstance();
                tag = "FragmentCalcList";
                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "calcOpen", 0, NchApplication.DEBUG));
                break;
            case R.id.home_btn_quick_guide:
                fragment = FragmentContentList.newInstance(String.valueOf(NchContentApi.SERVICE_LINE_QUICK_QUIDE));
                tag = FragmentGlossaryList.TAG;
                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "categoryView", NchContentApi.SERVICE_LINE_QUICK_QUIDE, NchApplication.DEBUG));
                break;
            case R.id.home_btn_well_baby_handbook:
                fragment = FragmentContentList.newInstance(String.valueOf(NchContentApi.SERVICE_LINE_HANDBOOK));
                tag = FragmentGlossaryList.TAG;
                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "categoryView", NchContentApi.SERVICE_LINE_HANDBOOK, NchApplication.DEBUG));
                break;
            case R.id.home_btn_nicu_cards:
                fragment = FragmentContentList.newInstance(String.valueOf(NchContentApi.SERVICE_LINE_NICU_CARDS));
                mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "categoryView", NchContentApi.SERVICE_LINE_NICU_CARDS, NchApplication.DEBUG));
                tag = FragmentGlossaryList.TAG;
                break;
            case R.id.home_sliding_drawer:
                PreferenceUtils.setStoryCount(mActivity, 0);
                BusProvider.post(new StoryCountAlteredEvent(0));
                mActivity.startActivity(new Intent(mActivity, ActivityNewsInfo.class));
                // The custom slide animation is applied only on versions below Honeycomb.
                if (!Utils.isHoneycombOrGreater()) {
                    mActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                }
                return;
        }

        // A fragment wins over a URL. If neither was set, for example because the links have not
        // loaded or no title matched, a toast is shown instead.
        if (fragment != null) {
            mActivity.replaceFragment(fragment, tag, true);
        } else if (url != null) {
            mActivity.startService(AnalyticsIntentService.getLaunchServiceIntent(mActivity, "linkClick", 0, NchApplication.DEBUG));
            // The URL is passed through Utils.checkValidLink before it is parsed into the VIEW
            // intent.
            url = Utils.checkValidLink(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            Toast.makeText(mActivity, "Could not retrieve the link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the URL of the first link whose title equals the name, ignoring case and surrounding
     * spaces. For example, "Schedule " matches the title "schedule". Null entries are skipped, and
     * null is returned when the list is missing or nothing matches.
     */
    private String getLink(String name) {
        String result = null;

        if (mHomepageLinkList != null) {
            for (int i = 0, size = mHomepageLinkList.size(); i < size; ++i) {
                Link link = mHomepageLinkList.get(i);
                if (link != null) {
                    String linkName = link.getTitle();
                    if (TextUtils.equals(name.toLowerCase().trim(), linkName.toLowerCase().trim())) {
                        result = link.getUrl();
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onCompleted(Exception exception, HomepageLinkResponse homepageLinkResponse) {
        if (exception != null) {
            Timber.tag(TAG).e(exception, "An exception occurred getting the Homepage Links. Url: %s", sApiUrl);
        } else if (homepageLinkResponse == null) {
            Timber.tag(TAG).e("An error occurred getting the homepage links. The response was null. Url: %s", sApiUrl);
        } else if (homepageLinkResponse.success) {
            mHomepageLinkList = homepageLinkResponse.getHomepageLinks();

            if (mHomepageLinkList == null) {
                Timber.tag(TAG).e("An error occurred getting the homepage links. The list that returned was null.");
            }
        } else {
            Timber.tag(TAG).d("The response came back false. Message");
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = mSlidingPanel.isExpanded();

        // With a single item open in an expanded panel, back returns to the list and stays
        // consumed. Otherwise an expanded panel collapses, and the result of collapsePane decides
        // consumption.
        if (mNewsItemLoaded && consumed) {
            removeSlidingFragment();
        } else {
            if (consumed) {
                consumed = mSlidingPanel.collapsePane();
            }
        }

        return consumed;
    }

    /**
     * Registers for push only when no registration id is stored, so this runs again on later
     * launches only if that id is still empty.
     */
    private void setupGcm() {
        String pushToken = NchGcmUtils.getRegistrationId(mActivity);
        if (TextUtils.isEmpty(pushToken)) {
            NchGcmUtils gcmUtils = new NchGcmUtils(mActivity, new GcmUtils.OnGcmRegisteringListener() {
                @Override
                public boolean onGcmRegisteringInBackground(String regId) {
                    // The id is stored first, then sent to the devices endpoint only when an auth
                    // token exists.
                    NchGcmUtils.setRegistrationId(mActivity, regId);
                    String token = PreferenceUtils.getAuthToken(mActivity);
                    if (!TextUtils.isEmpty(token)) {
                        NchGcmUtils.sendToServer(mActivity, MessagingApi.constructDevicesUrl(), regId);
                    }
                    return true;
                }

                @Override
                public void onGcmRegistered(boolean success) {
                }
            });
            gcmUtils.registerInBackground();
        }
    }
}
