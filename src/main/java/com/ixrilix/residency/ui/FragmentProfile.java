package com.ixrilix.residency.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilix.residency.DatabaseQueries;
import com.ixrilix.residency.R;
import com.ixrilix.residency.messaging.User;
import com.ixrilix.residency.utils.PreferenceUtils;
import com.ixrilix.residency.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows one user's profile. The notes field is shown only when the profile belongs to the
 * logged-in user, and its text is kept in preferences rather than on the user.
 */
public class FragmentProfile extends BaseFragment {

  public static final String TAG = "FragmentProfile";

  private LinearLayout mLayoutNotes;
  private ImageView mImgAvatar;
  private TextView mTvTitle;
  private TextView mTvName;
  private TextView mTvGroup;
  private EditText mFeildNotes;
  private boolean mIsLoggedInUser;
  private User mUser;

  /**
   * A static factory that returns the instance of the FragmentProfile
   * @param user the user to show. If null, the stored user is used.
   * @param isUser whether the profile belongs to the logged in user.
   * @return the fragment
   */
  public static FragmentProfile newInstance(User user, boolean isUser) {
    FragmentProfile frag = new FragmentProfile();
    Bundle args = new Bundle();
    args.putParcelable("user", user);
    args.putBoolean("is_logged_in_user", isUser);
    frag.setArguments(args);
    return frag;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // The arguments are set only by newInstance, so a fragment built any other way fails here
    // instead of showing an empty profile.
    if (args == null) {
      throw new RuntimeException("You need to use the newInstance method to instantiate FragmentProfile.");
    }
    mIsLoggedInUser = args.getBoolean("is_logged_in_user");
    mUser = args.getParcelable("user");

    // A null user argument falls back to the stored user, so newInstance(null, true) shows the
    // stored account.
    if (mUser == null) {
      mUser = DatabaseQueries.getUser();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_profile, container, false);

    mImgAvatar = (ImageView) v.findViewById(R.id.profile_img_avatar);
    mTvName = (TextView) v.findViewById(R.id.profile_tv_name);
    mTvTitle = (TextView) v.findViewById(R.id.profile_tv_title);
    mTvGroup = (TextView) v.findViewById(R.id.profile_tv_group);
    mFeildNotes = (EditText) v.findViewById(R.id.profile_notes);
    mLayoutNotes = (LinearLayout) v.findViewById(R.id.profile_notes_layout);
    return v;
  }

  @Override public void onResume() {
    super.onResume();

    // If the current profile is that of the currently logged in user, 
    // show the notes field and set it's text to the saved prefs object.
    if (mIsLoggedInUser) {
      Utils.setViewVisibility(mLayoutNotes, true);
      // Notes are reloaded on every resume, so text saved in onPause appears again when the
      // fragment returns.
      mFeildNotes.setText(PreferenceUtils.getUserNotes(mActivity));
    } else {
      Utils.setViewVisibility(mLayoutNotes, false);
    }
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // This runs after onCreateView, so the view fields it writes to are already bound.
    setupUi();
  }

  @Override public void onPause() {
    super.onPause();

    // The notes belong to the logged-in user: only their own profile saves the field text.
    if (mIsLoggedInUser) {
      PreferenceUtils.setUserNotes(mActivity, mFeildNotes.getText().toString());
    }
  }

  private void setupUi() {
    if (mUser == null) {
      Log.d(TAG, "The user item is null.");
    } else {
      mTvName.setText(mUser.getFullName());

      // If it is a resident, display the year. Otherwise, just display the title.
      if (mUser.isResident()) {
        mTvTitle.setText(getString(R.string.res_contacts_year, mUser.getYear()));
      } else {
        mTvTitle.setText(mUser.getTitle());
      }
      // The resident type is plural, so the trailing 's' is removed for residents.
      String type = mUser.getType();
      if (mUser.isResident()) {
        // For example, "residents" becomes "resident". The type must be non-null and at least one
        // character long, or this throws.
        type = type.substring(0, type.length() - 1);
      }
      mTvGroup.setText(Utils.capitalizeFirstLetter(type));
      ImageLoader.getInstance().displayImage(mUser.getImage(), mImgAvatar);
    }
  }

  class ViewHolder {
    TextView rotation;
  }
}
