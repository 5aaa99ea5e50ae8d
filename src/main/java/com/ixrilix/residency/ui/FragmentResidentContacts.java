/*
 * Shows a contact list with a residents tab and a leadership tab. On first display it fetches
 * every user once and splits them by type into two stored lists, and the tabs swap which list the
 * adapter shows. Typing in the search field sends a server search for the current tab instead. Its
 * results are narrowed by three checkboxes that test the user's year. The three lists go into the
 * saved-state bundle, so recreation reuses them instead of fetching again. Tapping a row opens
 * that user's profile, and a row's message icon opens a chat with that user.
 */
package com.ixrilix.residency.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;
import com.ixrilix.residency.DhFutureCallback;
import com.ixrilix.residency.NchBaseAdapter;
import com.ixrilix.residency.R;
import com.ixrilix.residency.api.MessagingApi;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.messaging.api.UserApiResponse;
import com.ixrilix.residency.model.Rotation;
import com.ixrilix.residency.utils.SearchFieldUtils;
import com.ixrilix.residency.utils.Utils;
import com.ixrilix.residency.widget.DhListViewAlphabetIndexer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * One onClick serves the search, residents and leadership buttons, and one onCheckedChanged serves
 * all three checkboxes, each telling its sources apart by view id.
 */
public class FragmentResidentContacts extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  public static final String TAG = "FragmentResidentContacts";
  /**
   * Ion group tag for search requests only, so cancelling searches leaves the full-list request,
   * grouped under TAG, untouched.
   */
  private static final String SEARCH = "search";
  private static final int BUTTON_RESIDENTS = 0;
  private static final int BUTTON_LEADERSHIP = 1;

  // keys to put in the bundle.
  private static final String KEY_LIST_RESIDENTS = "listResidents";
  private static final String KEY_LIST_LEADERSHIP = "listLeadership";
  private static final String KEY_LIST_ALL = "listAll";

// Views
  private ListView mList;
  private LinearLayout mLayoutFilter;
  private LinearLayout mLayoutContactBtns;
  private Button mBtnResidents;
  private Button mBtnLeadership;
  private CheckBox mCheckOne;
  private CheckBox mCheckTwo;
  private CheckBox mCheckThree;
  private ImageView mBtnSearch;
  private View mLayoutSearchBox;

  /* Data */
  private ResContactsAdapter mAdapter;
  /**
   * Starts at BUTTON_RESIDENTS (0). It picks the search type sent to the server and which tab is
   * restored in onActivityCreated.
   */
  private int mCurrentButton;
  private boolean mSearchDone;
  /**
   * The last query sent. The text watcher resets it to "" when the field is emptied, and the
   * checkboxes resend whatever it holds.
   */
  private String mCurrentQuery = "";
  private boolean mSearchVisible = false;

  // Provides us reference to all the users from which we sort residents and faculty.
  private ArrayList<User> mListAll;
  private ArrayList<User> mListResidents;
  private ArrayList<User> mListLeadership;
  /**
   * Set by performQuery and cleared when the field is emptied. While it is true and the query is
   * non-empty, a tab click reruns the search instead of showing the stored list.
   */
  private boolean mSearchPerformed;
  private SearchFieldUtils mSearchUtils;

  /* Filtered results */
  boolean mShowOne = true;
  boolean mShowTwo = true;
  boolean mShowThree = true;
  private TextView mIndexBarPreview;
  private DhListViewAlphabetIndexer mIndexBar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_resident_contacts, container, false);

    mList = (ListView) v.findViewById(R.id.res_contacts_list);
    mBtnLeadership = (Button) v.findViewById(R.id.res_contacts_btn_leadership);
    mBtnResidents = (Button) v.findViewById(R.id.res_contacts_btn_residents);
    mLayoutFilter = (LinearLayout) v.findViewById(R.id.res_contacts_layout_filter);
    mLayoutContactBtns = (LinearLayout) v.findViewById(R.id.res_contacts_layout_btns);
    mLayoutSearchBox = v.findViewById(R.id.res_contacts_field_search);
    mBtnSearch = (ImageView) v.findViewById(R.id.res_contacts_btn_search);
    mCheckOne = (CheckBox) v.findViewById(R.id.res_contacts_check_year_one);
    mCheckTwo = (CheckBox) v.findViewById(R.id.res_contacts_check_year_two);
    mCheckThree = (CheckBox) v.findViewById(R.id.res_contacts_check_year_three);

    // The boxes are checked before the listeners are attached, so setting them here never triggers
    // onCheckedChanged and its query.
    mCheckOne.setChecked(true);
    mCheckTwo.setChecked(true);
    mCheckThree.setChecked(true);

    mCheckOne.setOnCheckedChangeListener(this);
    mCheckTwo.setOnCheckedChangeListener(this);
    mCheckThree.setOnCheckedChangeListener(this);

    mIndexBarPreview = (TextView) v.findViewById(R.id.res_side_bar_text);
    mIndexBar = (DhListViewAlphabetIndexer) v.findViewById(R.id.res_sidebar);
    mIndexBar.setIndexedListAndPreview(mList, mIndexBarPreview);

    mBtnLeadership.setOnClickListener(this);
    mBtnResidents.setOnClickListener(this);
    mBtnSearch.setOnClickListener(this);

    mSearchUtils = new SearchFieldUtils(v);
    // Every edit of the search field goes through mTextWatcher, which either starts a search or
    // restores the tab's full list.
    mSearchUtils.addTextWatcher(mTextWatcher);

    // Get the list for the resident data.
    if (savedInstanceState != null) {
      // Restored lists leave mListAll non-null, which makes onActivityCreated skip the network
      // fetch and only reselect a tab.
      mListAll = savedInstanceState.getParcelableArrayList(KEY_LIST_ALL);
      mListResidents = savedInstanceState.getParcelableArrayList(KEY_LIST_RESIDENTS);
      mListLeadership = savedInstanceState.getParcelableArrayList(KEY_LIST_LEADERSHIP);
    }
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The adapter must exist before either branch below, because both the fetch callback and
    // performClick end in mAdapter.addAll.
    mAdapter = new ResContactsAdapter(mActivity);
    mList.setAdapter(mAdapter);
    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        User user = mAdapter.getItem(position);
        // The false flag marks the opened profile as not the logged-in user's own.
        startActivity(ActivityProfile.getActivityIntent(mActivity, user, false));
      }
    });

    // The full user list is fetched only when there is none. After recreation, or when the view
    // returns from the back stack, the saved or kept lists are shown in the current tab.
    if (mListAll == null) {
      makeRequest();
    } else {
      (mCurrentButton == BUTTON_LEADERSHIP ? mBtnLeadership : mBtnResidents).performClick();
    }
  }

  private void makeRequest() {
    // Fetch the list of all users.
    Utils.setViewVisibility(mLoadingView, true);

    final String url = MessagingApi.constructUsersUrl(null);
    Log.e("TEST", url);
    // The request is tagged with the TAG group and sent with the auth header that MessagingApi
    // adds.
    MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url))
        .group(TAG)
        .asJsonObject()
        .setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {

          @Override protected void onSuccess(JsonObject result) {
            // Set the list of all users
            try {
              // A malformed body throws JsonSyntaxException, which lands in onException below;
              // that logs the error and falls through to onError, hiding the spinner and showing
              // the toast.
              UserApiResponse userResponse = mGson.fromJson(result, UserApiResponse.class);
              mListAll = userResponse.getUsers();

              // Check for null list.
              if (mListAll == null) {
                Log.e(TAG, "An error occurred getting the UserResponse. List<User> object was null");
                onError();
              } else {
                Log.e("TEST", "listAll size " + mListAll.size());
                // filterLists appends to the residents and leadership lists and never clears them,
                // and this callback is its only caller.
                filterLists(mListAll);
                // Selecting the residents tab copies mListResidents into the adapter, making it
                // the first list the user sees.
                mBtnResidents.performClick();
                Utils.setViewVisibility(mLoadingView, false);
              }
            } catch (JsonSyntaxException e) {
              e.printStackTrace();
              Timber.tag(TAG).e(e, "JSON Response: %s", result.toString());
              onException(e);
            }
          }

          @Override protected void onError() {
            Utils.setViewVisibility(mLoadingView, false);
            Toast.makeText(mActivity, R.string.res_contacts_load_failed, Toast.LENGTH_SHORT).show();
          }

          @Override protected void onException(Exception e) {
            Timber.tag(TAG).e(e, "");
            onError();
          }
        });
  }

  private void performQuery(final String query) {
    mCurrentQuery = query;
    mSearchPerformed = true;

    // Cancel any previous requests.
    Ion.getDefault(mActivity).cancelAll(SEARCH);

    // The current tab decides the type parameter, so the same query returns residents or
    // leadership depending on which tab is active.
    final String url = MessagingApi.constructUserSearchTypeUrl(query, mCurrentButton == BUTTON_RESIDENTS ? "residents" : "leadership");
    mSearchUtils.setProgressVisibility(true);
    MessagingApi.addAuthHeader(mActivity, Ion.with(mActivity, url)).group(SEARCH).asJsonObject().setCallback(new DhFutureCallback<JsonObject>(url, mActivity) {

      @Override protected void onSuccess(JsonObject result) {
        try {
          UserApiResponse response = mGson.fromJson(result, UserApiResponse.class);
          if (response == null) {
            Log.e(TAG, "The serialized object was null. JSON: " + result.toString());
            onError();
            return;
          }
          List<User> users = response.getUsers();
          if (users == null) {
            Log.e(TAG, "THe list of users was null. JSON: " + result.toString());
            onError();
            return;
          }

          // Get all of the users for the search result.
          List<User> filterList = new ArrayList<User>();
          int size = users.size();
          for (int i = 0; i < size; i++) {
            User user = users.get(i);
            String userYear = user.getYear();

            // Skip if the condition is all not met.
            if ((mShowOne && (TextUtils.equals("1", userYear) || TextUtils.equals("0", userYear))) || (mShowTwo && TextUtils.equals("2", userYear))
                || (mShowThree && (TextUtils.equals("3", userYear) || TextUtils.equals("4", userYear)))) {
              filterList.add(user);
            }
          }

          // Only the filtered results reach the adapter. When the response or its list is null,
          // the method returns through onError, which hides the spinner.
          mAdapter.addAll(filterList, true, true);
        } catch (JsonSyntaxException e) {
          Timber.tag(TAG).e("Error serializing JSON: %s", result.toString());
          // The return skips the spinner line below, so onException must hide the spinner itself.
          onException(e);
          return;
        }
        mSearchUtils.setProgressVisibility(false);
      }

      @Override protected void onError() {
        mSearchUtils.setProgressVisibility(false);
      }

      @Override protected void onException(Exception e) {
        mSearchUtils.setProgressVisibility(false);
        Timber.tag(TAG).e(e, "");
      }
    });
  }

  /* Button Listeners */

  @Override
  public void onClick(View v) {
    // Each tab handler deselects the other tab, and the setSelected call below then marks the
    // tapped view. The search icon is marked selected the same way.
    int vId = v.getId();
    switch (vId) {
      case R.id.res_contacts_btn_search:
        btnSearchClicked();
        break;
      case R.id.res_contacts_btn_residents:
        btnResidentClicked();
        break;
      case R.id.res_contacts_btn_leadership:
        btnLeadershipClicked();
        break;
    }
    // Make the button active.
    v.setSelected(true);
  }

  /**
   * Toggles between the search box and the tab buttons, one hidden while the other shows. Hiding
   * the box leaves the query and any search results in place.
   */
  private void btnSearchClicked() {
    if (mLayoutSearchBox.getVisibility() == View.VISIBLE) {
      Utils.setViewVisibility(mLayoutSearchBox, false);
      Utils.setViewVisibility(mLayoutContactBtns, true);
    } else {
      Utils.setViewVisibility(mLayoutSearchBox, true);
      Utils.setViewVisibility(mLayoutContactBtns, false);
    }
  }

  private void btnLeadershipClicked() {
    // mCurrentButton must be set before performQuery below, because the query reads it to pick the
    // search type.
    mCurrentButton = BUTTON_LEADERSHIP;
    mBtnResidents.setSelected(false);
    mBtnResidents.setTextAppearance(mActivity, R.style.Tab);
    mBtnLeadership.setTextAppearance(mActivity, R.style.Tab_Bold);
    mCheckOne.setText(R.string.res_contacts_one_trainee);
    mCheckTwo.setText(R.string.res_contacts_two_faculty);
    mCheckThree.setText(R.string.res_contacts_three_admin);

    // If the search was performed, and there was a query submitted, then set the results from that query to the adapter.
    if (mSearchPerformed && !TextUtils.isEmpty(mCurrentQuery)) {
      performQuery(mCurrentQuery);
    } else {
      mAdapter.addAll(mListLeadership, true, true);
    }
  }

  private void btnResidentClicked() {
    // mCurrentButton is set first so a rerun search asks for residents.
    mCurrentButton = BUTTON_RESIDENTS;
    mBtnLeadership.setSelected(false);
    mBtnLeadership.setTextAppearance(mActivity, R.style.Tab);
    mBtnResidents.setTextAppearance(mActivity, R.style.Tab_Bold);
    mCheckOne.setText(R.string.res_contacts_year_one);
    mCheckTwo.setText(R.string.res_contacts_year_two);
    mCheckThree.setText(R.string.res_contacts_year_three);

    // If the search was performed, and there was a query submitted, then set the results from that query to the adapter.
    if (mSearchPerformed && !TextUtils.isEmpty(mCurrentQuery)) {
      performQuery(mCurrentQuery);
    } else {
      mAdapter.addAll(mListResidents, true, true);
    }
  }

  /* List Modification */

  /**
   * Split the given List<User> into the residents list and the leadership list.
   * 
   * @param listToFilter
   */
  private void filterLists(List<User> listToFilter) {
    // Create the filtered lists if they haven't already been made.
    if (mListResidents == null) {
      mListResidents = new ArrayList<User>();
    }

    if (mListLeadership == null) {
      mListLeadership = new ArrayList<User>();
    }

    // A type equal to "residents", ignoring case, goes to residents, and any other non-null type
    // goes to leadership. For example, "Residents" goes to residents and "faculty" goes to
    // leadership. Users with a null type land in neither list.
    if (listToFilter != null) {
      int size = listToFilter.size();
      for (int i = 0; i < size; i++) {
        User user = listToFilter.get(i);
        String type = user.getType();

        // Filter out the result based on if its a resident or not.
        if (type != null) {
          if (TextUtils.equals(type.toLowerCase(), "residents".toLowerCase())) {
            mListResidents.add(user);
          } else {
            mListLeadership.add(user);
          }
        }
      }
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Each box stores its new state and reruns the current query, even when that query is empty.
    // The filtered response then replaces the rows shown.
    if (buttonView.getId() == R.id.res_contacts_check_year_one) {
      mShowOne = isChecked;
      performQuery(mCurrentQuery);
    } else if (buttonView.getId() == R.id.res_contacts_check_year_two) {
      mShowTwo = isChecked;
      performQuery(mCurrentQuery);
    } else if (buttonView.getId() == R.id.res_contacts_check_year_three) {
      mShowThree = isChecked;
      performQuery(mCurrentQuery);
    }
  }

  /* Private Text Watcher */

  private TextWatcher mTextWatcher = new TextWatcher() {

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Each non-empty edit starts a new search, which cancels the previous one through the SEARCH
    // group.
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      mSearchUtils.setClearVisibility(s);
      if (s.length() == 0) {
        // No text is in the field, so the search is over. Reselect the current button to show its full list again.
        mSearchPerformed = false;
        mCurrentQuery = "";
        // A search still in flight would otherwise replace the full list when it answers.
        Ion.getDefault(mActivity).cancelAll(SEARCH);
        mSearchUtils.setProgressVisibility(false);
        // With mSearchPerformed now false, the clicked tab's handler takes its stored-list branch
        // and shows the full list again.
        switch (mCurrentButton) {
          case BUTTON_RESIDENTS:
            mBtnResidents.performClick();
            break;
          case BUTTON_LEADERSHIP:
            mBtnLeadership.performClick();
            break;
        }
      } else {
        performQuery(s.toString());
      }
    }

    public void afterTextChanged(Editable s) {
    }
  };

  /* SAVE INSTANCE */

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // All three lists are saved together, so after recreation onCreateView finds mListAll non-null
    // whenever a fetch had succeeded.
    outState.putParcelableArrayList(KEY_LIST_ALL, mListAll);
    outState.putParcelableArrayList(KEY_LIST_LEADERSHIP, mListLeadership);
    outState.putParcelableArrayList(KEY_LIST_RESIDENTS, mListResidents);
  }

  /* LISTVIEW ADAPTER */

  private class ResContactsAdapter extends NchBaseAdapter<User> implements SectionIndexer {

    public ResContactsAdapter(Context context) {
      super(context);
      // The item list starts empty, so the list shows no rows until the first addAll.
      items = new ArrayList<User>();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // New rows are inflated once and their child views cached in a ViewHolder tag. Recycled rows
      // reuse those lookups.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.item_resident_contact, parent, false);
        holder = new ViewHolder();
        holder.resBtn = (LinearLayout) convertView.findViewById(R.id.item_resident_contact_layout);
        holder.name = (TextView) convertView.findViewById(R.id.item_resident_contact_name);
        holder.year = (TextView) convertView.findViewById(R.id.item_resident_contact_year);
        holder.rotation = (TextView) convertView.findViewById(R.id.item_resident_contact_rotation);
        holder.image = (ImageView) convertView.findViewById(R.id.item_resident_contact_img);
        holder.messageBtn = (ImageView) convertView.findViewById(R.id.item_resident_contact_message);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      final User user = items.get(position);

      // Rows are recycled, so every field is set on each bind, including both visibility states of
      // the rotation line, or a row would keep the previous user's values.
      holder.name.setText(user.getFullName());
      // If it is a resident, display the year. Otherwise, just display the leadership title.
      if (user.isResident()) {
        holder.year.setText(getString(R.string.res_contacts_year, user.getYear()));
      } else {
        holder.year.setText(user.getTitle());
      }

      Rotation rotation = user.getCurrentRotation();
      if (rotation == null) {
        Utils.setViewVisibility(holder.rotation, false);
      } else {
        Utils.setViewVisibility(holder.rotation, true);
        // The rotation's name is filled into the res_contacts_rotation string resource.
        holder.rotation.setText(getString(R.string.res_contacts_rotation, rotation.getName()));
      }

      // Display the image using the ImageLoader library
      String imageUrl = user.getImage();
      // Loading is skipped when the URL is null or empty; a recycled row then drops the previous
      // user's photo, and any load still running for it, for the blank profile image.
      if (!TextUtils.isEmpty(imageUrl)) {
        ImageLoader.getInstance().displayImage(imageUrl, holder.image);
      } else {
        ImageLoader.getInstance().cancelDisplayTask(holder.image);
        holder.image.setImageResource(R.drawable.img_profile_blank);
      }

      // A new listener is made on each bind to capture this position's user, so a recycled row
      // messages the person it now shows.
      holder.messageBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(ActivityMessagingChat.getActivityIntent(mActivity, null, user));
        }
      });
      return convertView;

    }

    @Override
    public int getPositionForSection(int section) {
      // '#' always maps to the first row. Otherwise the first row whose last name starts with that
      // uppercase letter is returned, or -1 if none does. For example, 'S' (83) matches "smith".
      // Users without a last name are skipped.
      if (section == '#') {
        return 0;
      }
      for (int i = 0; i < getCount(); i++) {
        User user = getItem(i);
        String lastName = user.getLastName();
        if (TextUtils.isEmpty(lastName)) {
          continue;
        }
        int index = lastName.toUpperCase().charAt(0);
        if (index == section)
          return i;
      }
      return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
      // Every position reports section 0.
      return 0;
    }

    @Override
    public Object[] getSections() {
      // No section labels are supplied; this adapter answers only getPositionForSection with
      // letters.
      return null;
    }

    private void setSection(LinearLayout header, String label) {
      TextView text = new TextView(mActivity);
      header.setBackgroundColor(getResources().getColor(R.color.bg_grey));
      text.setTextColor(Color.WHITE);
      text.setText(label.substring(0, 1).toUpperCase());
      text.setTextSize(20);
      text.setPadding(5, 0, 0, 0);
      text.setGravity(Gravity.CENTER_VERTICAL);
      header.addView(text);
    }
  }

  /**
   * VIEW HOLDER
   */

  class ViewHolder {
    /**
     * Cached child views of one contact row, stored as the row's tag by getView.
     */
    LinearLayout resBtn;
    TextView name;
    TextView year;
    TextView rotation;
    ImageView image;
    ImageView messageBtn;
  }

}
