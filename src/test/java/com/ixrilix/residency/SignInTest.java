/*
 * Drives SplashActivity under Robolectric against the portal replacement and checks what the user
 * sees and what gets stored. Each test seeds preferences or the server first and only then calls
 * splash(), because the activity reads the stored token and reset flag as it starts. click() and
 * progressShown() work on the activity that splash() built. Checks that rest only on local
 * validation run right after click(), whose looper idle is enough. Anything that waits on a server
 * answer goes through TestPortal.waitFor, which keeps idling the main looper for up to twenty
 * seconds.
 */
package com.ixrilix.residency;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixrilix.residency.ui.MainActivity;
import com.ixrilix.residency.ui.SplashActivity;
import com.ixrilix.residency.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the start and sign-in jobs rest on: the stored-token branches, the sign-in and password-change
 * validation order, a rejected sign-in, failed requests and the story count without a token.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Null until splash() runs; click() and progressShown() read it, so every test calls splash()
     * before them.
     */
    private SplashActivity mSplash;

    @Before
    public void setUp() throws Exception {
        ShellTest.reset();
    }

    private SplashActivity splash() {
        mSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the tasks the activity posted while starting so they are done before the asserts;
        // server answers that arrive later are not covered here, hence waitFor in the tests.
        shadowOf(mSplash.getMainLooper()).idle();
        return mSplash;
    }

    private void click() {
        // The same button submits both the sign-in form and the new-password form, depending on
        // which one is shown.
        mSplash.findViewById(R.id.login_activation_btn).performClick();
        shadowOf(mSplash.getMainLooper()).idle();
    }

    private boolean progressShown() {
        // A visible spinner means a request was started; the tests also wait for it to hide as the
        // sign-in that a request has finished.
        return mSplash.findViewById(R.id.login_btn_progress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void emptySignInFieldTakesFocusEmailFirst() throws Exception {
        splash();
        // Both fields are empty, so validation stops at the email field; once an email is filled,
        // the next click stops at the password field. No spinner and no toast show that neither
        // click sent anything.
        click();
        assertTrue(mSplash.findViewById(R.id.login_field_email).isFocused());
        ShellTest.type(mSplash, R.id.login_field_email, "jane@example.com");
        click();
        assertTrue(mSplash.findViewById(R.id.login_field_password).isFocused());
        assertFalse(progressShown());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rejectedSignInShowsTheServersMessageAndStoresNoToken() throws Exception {
        splash();
        ShellTest.type(mSplash, R.id.login_field_email, "jane@example.com");
        ShellTest.type(mSplash, R.id.login_field_password, "wrong");
        click();
        // The answer comes back asynchronously, so this waits for the toast instead of asserting
        // right after click().
        TestPortal.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The email or password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceUtils.getAuthToken(mSplash));
        assertFalse(progressShown());
        assertFalse(mSplash.isFinishing());
    }

    @Test
    public void passwordChangeChecksEnteredThenVerifiedThenMatching() throws Exception {
        JsonObject nia = ShellTest.account("new@example.com");
        // Stores a token before the splash starts, so the activity goes down the new-password
        // branch rather than the sign-in form.
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "new@example.com", "changeme");
        splash();
        TestPortal.waitFor(() -> mSplash.findViewById(R.id.login_field_new_password) != null);
        assertFalse(PreferenceUtils.isPasswordReset(mSplash));

        // Validation runs in a fixed order: with nothing typed it asks for the password, then for
        // the verify field, then for the two to match, and each step leaves the focus on the field
        // at fault.
        click();
        assertEquals(mSplash.getString(R.string.login_error_password_enter), ShadowToast.getTextOfLatestToast());
        ShellTest.type(mSplash, R.id.login_field_new_password, "one");
        click();
        assertEquals(mSplash.getString(R.string.login_error_password_verify), ShadowToast.getTextOfLatestToast());
        ShellTest.type(mSplash, R.id.login_field_verify_password, "two");
        click();
        assertEquals(mSplash.getString(R.string.login_error_password_match), ShadowToast.getTextOfLatestToast());
        assertTrue(mSplash.findViewById(R.id.login_field_verify_password).isFocused());
        assertFalse(progressShown());
        // Every attempt stopped at validation, so the account's password is expected to still be
        // the seeded one.
        assertEquals("changeme", nia.get("password").getAsString());
    }

    @Test
    public void failedPasswordChangeHidesTheSpinnerAndSaysSo() throws Exception {
        TestPortal.signIn(RuntimeEnvironment.getApplication(), "new@example.com", "changeme");
        splash();
        TestPortal.waitFor(() -> mSplash.findViewById(R.id.login_field_new_password) != null);
        // the server no longer knows the token: PUT profiles answers 401
        PreferenceUtils.setAuthToken(mSplash, "not-a-token");
        ShellTest.type(mSplash, R.id.login_field_new_password, "fresh-pass");
        ShellTest.type(mSplash, R.id.login_field_verify_password, "fresh-pass");
        click();
        // The spinner hides when the failed request comes back; only after that is the failure
        // toast checked.
        TestPortal.waitFor(() -> !progressShown());
        assertEquals(mSplash.getString(R.string.login_error_password_change), ShadowToast.getTextOfLatestToast());
        assertFalse(mSplash.isFinishing());
    }

    @Test
    public void rejectedTokenAtStartLeadsToSignIn() throws Exception {
        PreferenceUtils.setAuthToken(RuntimeEnvironment.getApplication(), "not-a-token");
        splash();
        TestPortal.waitFor(() -> mSplash.findViewById(R.id.login_field_email) != null);
        // The rejected token yields the server's message and the sign-in form instead of the main
        // screen.
        assertEquals("Invalid Authorization Token.", ShadowToast.getTextOfLatestToast());
        assertTrue(mSplash.findViewById(R.id.login_activation_btn).isShown());
    }

    @Test
    public void profileAnswerAfterTheSignInScreenLeftStillOpensMain() throws Exception {
        splash();
        ShellTest.type(mSplash, R.id.login_field_email, "jane@example.com");
        ShellTest.type(mSplash, R.id.login_field_password, "resident1");
        click();
        // the token is stored and the profile request is under way when the sign-in screen is removed
        TestPortal.waitFor(() -> PreferenceUtils.getAuthToken(mSplash) != null);
        FragmentManager fm = mSplash.getSupportFragmentManager();
        // Removing the fragment and executing the transaction synchronously means the sign-in
        // screen is gone before the profile answer arrives. Main must still open, so that answer
        // is handled without the fragment.
        fm.beginTransaction().remove(fm.findFragmentById(R.id.fragment_container)).commit();
        fm.executePendingTransactions();
        TestPortal.waitFor(() -> shadowOf(mSplash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(mSplash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mSplash.isFinishing());
    }

    @Test
    public void storedPasswordResetFlagOpensMainWithoutAskingTheServer() {
        PreferenceUtils.setAuthToken(RuntimeEnvironment.getApplication(), "not-a-token");
        PreferenceUtils.setPasswordReset(RuntimeEnvironment.getApplication(), true);
        // No waitFor here: the started activity is checked straight after splash(), so with the
        // reset flag stored, Main opens even though the token is not one the server knows.
        splash();
        Intent next = shadowOf(mSplash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(mSplash.isFinishing());
        // The entry's form is the service class name, a colon, and the action.
        assertTrue(ShellTest.startedServices().contains(AnalyticsIntentService.class.getName() + ":appStart"));
    }

    @Test
    public void tokenTheServerRejectsShowsItsMessageAndTheSplashStays() throws Exception {
        PreferenceUtils.setAuthToken(RuntimeEnvironment.getApplication(), "not-a-token");
        splash();
        TestPortal.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid Authorization Token.", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null when the splash started nothing.
        assertNull(shadowOf(mSplash).getNextStartedActivity());
        assertFalse(mSplash.isFinishing());
    }

    @Test
    public void storyCountWithoutTokenKeepsTheCount() {
        PreferenceUtils.setStoryCount(RuntimeEnvironment.getApplication(), 3);
        // onHandleIntent is called directly on the created service, so it runs synchronously on
        // the test thread, with no intent.
        Robolectric.buildService(StoryCountService.class).create().get().onHandleIntent(null);
        assertEquals(3, PreferenceUtils.getStoryCount(RuntimeEnvironment.getApplication()));
        // The count keeps its seeded 3 and the timestamp stays 0, so nothing was fetched or
        // recorded.
        assertEquals(0, PreferenceUtils.getStoryTimestamp(RuntimeEnvironment.getApplication()));
    }
}
