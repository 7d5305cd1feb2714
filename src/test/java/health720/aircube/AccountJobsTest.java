/*
 * Drives the account, main-screen and settings flows under Robolectric on real activities: signing
 * in, signing up, resetting a password, changing the email, choosing a place and signing out.
 * Tests seed accounts and places through cloud requests or write session values straight into the
 * preferences, then open a screen. They type and click as a user would, then check three things:
 * the saved preferences, the latest toast and which activity was started next. The screens read
 * the same preferences file the tests write, so a value saved before open() decides what a screen
 * shows.
 */
package health720.aircube;

import static health720.aircube.Ui.click;
import static health720.aircube.Ui.cloud;
import static health720.aircube.Ui.follow;
import static health720.aircube.Ui.idle;
import static health720.aircube.Ui.open;
import static health720.aircube.Ui.string;
import static health720.aircube.Ui.text;
import static health720.aircube.Ui.toast;
import static health720.aircube.Ui.type;
import static health720.aircube.Ui.verifyCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import health720.aircube.activity.AirCubeActivity;
import health720.aircube.activity.ChangeEmailActivity;
import health720.aircube.activity.ForgetPwdActivity;
import health720.aircube.activity.HelpActivity;
import health720.aircube.activity.LoginActivity;
import health720.aircube.activity.SelectFileForMainActivity;
import health720.aircube.activity.SetActivity;
import health720.aircube.activity.SignUpActivity;
import health720.aircube.adapter.AdapterCloudFilelList;
import health720.aircube.util.AirCubeSharepreference;
import health720.aircube.util.Util;
import health720.blelib.activity.SearchBleActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric gives each test a fresh application, so preferences written by one test are not seen
 * by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * Seven characters, inside the sign-in length range; the tests below show that 5 and 26
     * characters are refused.
     */
    private static final String PWD = "secret1";
    /**
     * Opened on the test application, so it reads and writes the same preferences file as the
     * screens under test.
     */
    private AirCubeSharepreference prefs;

    @Before
    public void setUp() {
        prefs = AirCubeSharepreference.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the sign-up request and returns the message object it posts, which the tests use as the
     * new user id.
     */
    private static String user(String email, String pwd) {
        return (String) cloud(m -> m.signUpUserWithEmail(email, pwd));
    }

    /**
     * Creates a cloud place tied to a device serial and a user, and returns its id. Tests that
     * call this twice expect the first place created to be the one chosen first.
     */
    private static String place(String name, String sn, String userid) {
        return (String) cloud(m -> m.createCloudStorageOfAirCube(name, sn, userid));
    }

    /**
     * Fills both login fields and taps sign in. click idles the main looper, so the request's
     * reply, any toast and any started activity are settled when this returns.
     */
    private void signIn(LoginActivity login, String email, String pwd) {
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_passwd, pwd);
        click(login, R.id.btn_login);
    }

    /**
     * The URL last loaded into the chart WebView, which carries the chosen place id in its placeid
     * query parameter.
     */
    private static String chartUrl(AirCubeActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.h5_webview)).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheLastSignedInEmail() {
        // Only the email from the last sign-in is saved, and the login field is filled from it
        // when the screen opens.
        prefs.saveColume(Util.KEY_SIGN_IN_EMAIL, EMAIL);
        assertEquals(EMAIL, text(open(LoginActivity.class), R.id.et_login_email));
    }

    @Test
    public void signInSavesTheUserAndFirstPlaceAndOpensTheMainScreen() {
        String uid = user(EMAIL, PWD);
        // Two places are made, and sign-in must store the first one as the current place, together
        // with its serial.
        String home = place("Home", "SN1", uid);
        place("Office", "SN2", uid);
        LoginActivity login = open(LoginActivity.class);
        signIn(login, EMAIL, PWD);

        assertEquals(uid, prefs.getString(Util.KEY_USER_ID));
        assertEquals(EMAIL, prefs.getString(Util.KEY_SIGN_IN_EMAIL));
        assertEquals(home, prefs.getString(Util.KEY_PLACE_ID));
        assertEquals("SN1", prefs.getString(Util.KEY_DEVICE_SN));
        // follow fails unless the next started activity is the main screen, and the main screen's
        // title must be the first place's name.
        AirCubeActivity main = follow(login, AirCubeActivity.class);
        assertEquals("Home", text(main, R.id.tv_main_title));
    }

    @Test
    public void signInWithNoPlacesOpensTheDeviceSetup() {
        // An account with no places at all sends the user to the device setup instead of the main
        // screen.
        user(EMAIL, PWD);
        LoginActivity login = open(LoginActivity.class);
        signIn(login, EMAIL, PWD);
        follow(login, SearchBleActivity.class);
    }

    @Test
    public void signInRefusesBadEmailPasswordLengthAndWrongPassword() {
        user(EMAIL, PWD);
        LoginActivity login = open(LoginActivity.class);
        // No dot after the at sign, so the email rule refuses it before any request is made.
        signIn(login, "ann@example", PWD);
        assertEquals(string(R.string.erro_email), toast());
        // Both 5 and 26 characters fall outside the accepted length, and both show the same toast.
        signIn(login, EMAIL, "12345");
        assertEquals(string(R.string.erro_no_passwd), toast());
        signIn(login, EMAIL, "12345678901234567890123456");
        assertEquals(string(R.string.erro_no_passwd), toast());
        // This password passes both local checks and is refused only by the sign-in request, whose
        // message becomes the toast.
        signIn(login, EMAIL, "secret2");
        assertEquals("wrong password", toast());
        // No refused attempt saves a user id or starts a screen.
        assertNull(prefs.getString(Util.KEY_USER_ID));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emailRuleAcceptsOnlyWholeAddresses() {
        // A dotted local part with a plus tag and a multi-level domain is accepted. A missing
        // domain dot, a space, the empty string and null are each refused.
        assertTrue(Util.isEmail("ann.lee+air@mail.example.com"));
        assertFalse(Util.isEmail("ann@example"));
        assertFalse(Util.isEmail("ann lee@example.com"));
        assertFalse(Util.isEmail(""));
        assertFalse(Util.isEmail(null));
    }

    @Test
    public void signUpChecksTheEmailAsksForACodeAndMakesTheAccount() {
        SignUpActivity signUp = open(SignUpActivity.class);
        type(signUp, R.id.et_sign_up_email, EMAIL);
        // Asking for a code starts a countdown of 60 seconds, shown on the same button.
        click(signUp, R.id.tv_verify);
        assertEquals("60s", text(signUp, R.id.tv_verify));
        // verifyCode reads the code that the code request logged for this address.
        type(signUp, R.id.et_sign_up_verify, verifyCode(EMAIL));
        type(signUp, R.id.et_sign_up_pwd, PWD);
        click(signUp, R.id.btn_sign_up);

        // The user id saved by sign-up must equal the one the cloud returns for a sign-in with the
        // same credentials.
        String uid = prefs.getString(Util.KEY_USER_ID);
        assertEquals(uid, cloud(m -> m.signInUserWithEmail(EMAIL, PWD)));
        assertEquals(EMAIL, prefs.getString(Util.KEY_SIGN_IN_EMAIL));
        follow(signUp, SearchBleActivity.class);
    }

    @Test
    public void signUpRefusesATakenEmailAndAWrongCode() {
        // The address already has an account, so the code request is refused and no code is logged
        // for it.
        user(EMAIL, PWD);
        SignUpActivity signUp = open(SignUpActivity.class);
        type(signUp, R.id.et_sign_up_email, EMAIL);
        click(signUp, R.id.tv_verify);
        assertEquals("email address signed up", toast());
        assertNull(verifyCode(EMAIL));

        type(signUp, R.id.et_sign_up_email, "bob@example.com");
        click(signUp, R.id.tv_verify);
        // Appending a digit makes the code wrong while the request for it still succeeded.
        type(signUp, R.id.et_sign_up_verify, verifyCode("bob@example.com") + "0");
        type(signUp, R.id.et_sign_up_pwd, PWD);
        click(signUp, R.id.btn_sign_up);
        assertEquals("invalid verify code", toast());
        // A refused sign-up leaves no user id in the preferences.
        assertNull(prefs.getString(Util.KEY_USER_ID));
    }

    @Test
    public void verifyCountdownRunsAMinuteThenResets() {
        SignUpActivity signUp = open(SignUpActivity.class);
        type(signUp, R.id.et_sign_up_email, EMAIL);
        click(signUp, R.id.tv_verify);
        // One second after the tap the button reads 59s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", text(signUp, R.id.tv_verify));
        // A second tap during the countdown does not restart it: one second later it reads 58s,
        // not 59s.
        click(signUp, R.id.tv_verify);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("58s", text(signUp, R.id.tv_verify));
        // 61 more seconds takes the countdown past the full minute, so the button shows its plain
        // label again and a new tap starts again from 60s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(string(R.string.verify), text(signUp, R.id.tv_verify));
        click(signUp, R.id.tv_verify);
        assertEquals("60s", text(signUp, R.id.tv_verify));
    }

    @Test
    public void resetPasswordFromLoginThenOnlyTheNewPasswordSignsIn() {
        user(EMAIL, PWD);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_login_email, EMAIL);
        // The forgot-password link carries the typed email into the reset screen.
        click(login, R.id.tv_login_forgotpwd);
        ForgetPwdActivity reset = follow(login, ForgetPwdActivity.class);
        assertEquals(EMAIL, text(reset, R.id.et_sign_up_email));
        click(reset, R.id.tv_verify);
        type(reset, R.id.et_sign_up_verify, verifyCode(EMAIL));
        type(reset, R.id.et_sign_up_pwd, "newpass1");
        // The eye icon switches the password field to visible text input.
        click(reset, R.id.iv_show_psw);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) reset.findViewById(R.id.et_sign_up_pwd)).getInputType());
        click(reset, R.id.btn_sign_up);
        assertEquals(string(R.string.reset_pwd_success), toast());
        // A successful reset shows its toast and closes the reset screen.
        assertTrue(reset.isFinishing());

        // The login screen stays under the reset screen, so the same instance checks that the old
        // password fails and only the new one signs in.
        signIn(login, EMAIL, PWD);
        assertEquals("wrong password", toast());
        signIn(login, EMAIL, "newpass1");
        follow(login, SearchBleActivity.class);
    }

    @Test
    public void changeEmailFromSettingsSavesTheNewEmail() {
        String uid = user(EMAIL, PWD);
        // The settings screen reads the session from the preferences, so the user id and email are
        // saved before it opens.
        prefs.saveColume(Util.KEY_USER_ID, uid);
        prefs.saveColume(Util.KEY_SIGN_IN_EMAIL, EMAIL);
        SetActivity settings = open(SetActivity.class);
        click(settings, R.id.ll_change_email);
        ChangeEmailActivity change = follow(settings, ChangeEmailActivity.class);
        type(change, R.id.et_sign_up_email, "ann.new@example.com");
        click(change, R.id.tv_verify);
        type(change, R.id.et_sign_up_verify, verifyCode("ann.new@example.com"));
        type(change, R.id.et_sign_up_pwd, PWD);
        click(change, R.id.btn_sign_up);

        // After the change, the new address signs in to the same user id, and the old address no
        // longer finds a user.
        assertEquals(string(R.string.change_email_success), toast());
        assertEquals("ann.new@example.com", prefs.getString(Util.KEY_SIGN_IN_EMAIL));
        assertEquals(uid, cloud(m -> m.signInUserWithEmail("ann.new@example.com", PWD)));
        assertEquals("user not found", cloud(m -> m.signInUserWithEmail(EMAIL, PWD)));
    }

    @Test
    public void mainScreenShowsTheSavedPlaceChart() {
        // With a saved place id, the main screen takes its title from the saved name and loads the
        // chart page with placeid set to that id.
        prefs.saveColume(Util.KEY_PLACE_ID, "p1");
        prefs.saveColume(Util.KEY_FILE_NAME, "Home");
        AirCubeActivity main = open(AirCubeActivity.class);
        assertEquals("Home", text(main, R.id.tv_main_title));
        // Here placeid is p1, the id saved above.
        assertEquals("file:///android_asset/WebPage/data-chart.html?placeid=p1", chartUrl(main));
    }

    @Test
    public void mainScreenWithNoSavedPlaceTakesTheFirstListed() {
        // No place id is saved here, so the screen asks the cloud for the user's places; idle lets
        // the reply arrive before the checks.
        String uid = user(EMAIL, PWD);
        String home = place("Home", "SN1", uid);
        place("Office", "SN2", uid);
        prefs.saveColume(Util.KEY_USER_ID, uid);
        AirCubeActivity main = open(AirCubeActivity.class);
        idle();
        assertEquals("Home", text(main, R.id.tv_main_title));
        // The first place created, Home, is the one chosen, and the chart URL ends with its id.
        assertTrue(chartUrl(main).endsWith("?placeid=" + home));
    }

    @Test
    public void mainScreenWithNoPlacesOpensTheDeviceSetup() {
        // A user with no places at all makes the main screen open the device setup.
        prefs.saveColume(Util.KEY_USER_ID, user(EMAIL, PWD));
        AirCubeActivity main = open(AirCubeActivity.class);
        idle();
        follow(main, SearchBleActivity.class);
    }

    @Test
    public void twoBackPressesWithinTwoSecondsCloseTheApp() {
        // A saved place id lets the main screen open without asking the cloud for the place list.
        prefs.saveColume(Util.KEY_PLACE_ID, "p1");
        AirCubeActivity main = open(AirCubeActivity.class);
        // The first back press only shows the exit hint and leaves the screen open; a second press
        // with no time between them finishes it.
        main.onBackPressed();
        assertEquals(string(R.string.str_exit_pro), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpLinkOpensHelpAndBackClosesIt() {
        prefs.saveColume(Util.KEY_PLACE_ID, "p1");
        AirCubeActivity main = open(AirCubeActivity.class);
        WebView page = main.findViewById(R.id.h5_webview);
        // The chart page's WebViewClient is handed the help link directly, as if the page had
        // asked to load it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "info://help");
        HelpActivity help = follow(main, HelpActivity.class);
        click(help, R.id.iv_back);
        assertTrue(help.isFinishing());
    }

    @Test
    public void choosingAPlaceShowsItOnTheMainScreen() {
        String uid = user(EMAIL, PWD);
        place("Home", "SN1", uid);
        String office = place("Office", "SN2", uid);
        prefs.saveColume(Util.KEY_USER_ID, uid);
        prefs.saveColume(Util.KEY_FILE_NAME, "Home");
        // The saved place id keeps the main screen on the saved place until the user chooses
        // another one.
        prefs.saveColume(Util.KEY_PLACE_ID, "p1");
        // Built with a controller so the main screen can be paused while the chooser is in front
        // and resumed afterwards, as Android would do.
        ActivityController<AirCubeActivity> main = Robolectric.buildActivity(AirCubeActivity.class).setup();
        click(main.get(), R.id.iv_select_file);
        main.pause();
        SelectFileForMainActivity select = follow(main.get(), SelectFileForMainActivity.class);
        // idle lets the place list reply arrive before the rows are read.
        idle();
        ListView list = select.findViewById(R.id.list_view_cloud_file);
        // Each row shows the place name followed by its state, and both places read as offline
        // here.
        assertEquals("Home(offline)", row(list, 0).getText().toString());
        assertEquals("Office(offline)", row(list, 1).getText().toString());
        // performItemClick uses only the position; choosing row 1 picks the Office place and
        // closes the chooser.
        list.performItemClick(null, 1, 0);
        assertTrue(select.isFinishing());

        // On resume the main screen picks up the chosen place: the new title, and a chart URL
        // ending with the Office id.
        main.resume();
        assertEquals("Office", text(main.get(), R.id.tv_main_title));
        assertTrue(chartUrl(main.get()).endsWith("?placeid=" + office));
    }

    /**
     * Builds a row view from the adapter with no recycled view; each row of this adapter is a
     * single TextView.
     */
    private static TextView row(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    @Test
    public void placeRowsShowOnlineInGreenAndOfflineInBlack() {
        // Hand-built place maps: one has uploading set to true, and the other has no uploading key
        // at all and must read as offline.
        ArrayList<Object> places = new ArrayList<>();
        Map<String, Object> online = new HashMap<>();
        online.put("name", "Home");
        online.put("uploading", true);
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("name", "Office");
        places.add(online);
        places.add(unknown);
        SelectFileForMainActivity screen = open(SelectFileForMainActivity.class);
        AdapterCloudFilelList adapter = new AdapterCloudFilelList(screen, places);
        ListView list = new ListView(screen);
        list.setAdapter(adapter);
        // The state suffix and its colour appear only after setmShowState(true).
        adapter.setmShowState(true);
        TextView home = row(list, 0);
        assertEquals("Home(online)", home.getText().toString());
        assertEquals(screen.getColor(R.color.green_leader_color), home.getCurrentTextColor());
        // Passing the first row's view back as the recycled view checks that both the text and the
        // colour are reset for an offline row.
        TextView office = (TextView) adapter.getView(1, home, list);
        assertEquals("Office(offline)", office.getText().toString());
        assertEquals(Color.BLACK, office.getCurrentTextColor());
        // With states turned off, the row shows only the name.
        adapter.setmShowState(false);
        assertEquals("Home", row(list, 0).getText().toString());
    }

    @Test
    public void signOutClearsTheSessionAndReturnsToLogin() {
        // All five session keys are set, so the test can see which of them sign-out clears.
        prefs.saveColume(Util.KEY_USER_ID, "u1");
        prefs.saveColume(Util.KEY_PLACE_ID, "p1");
        prefs.saveColume(Util.KEY_DEVICE_SN, "SN1");
        prefs.saveColume(Util.KEY_FILE_NAME, "Home");
        prefs.saveColume(Util.KEY_SIGN_IN_EMAIL, EMAIL);
        SetActivity settings = open(SetActivity.class);
        click(settings, R.id.ll_sign_out);
        // Sign-out removes the user, place, serial and place name but keeps the sign-in email,
        // which the login screen then shows.
        assertNull(prefs.getString(Util.KEY_USER_ID));
        assertNull(prefs.getString(Util.KEY_PLACE_ID));
        assertNull(prefs.getString(Util.KEY_DEVICE_SN));
        assertNull(prefs.getString(Util.KEY_FILE_NAME));
        assertTrue(settings.isFinishing());
        assertEquals(EMAIL, text(follow(settings, LoginActivity.class), R.id.et_login_email));
    }

    @Test
    public void feedbackOpensAMailChooser() {
        SetActivity settings = open(SetActivity.class);
        click(settings, R.id.ll_feedback);
        // Feedback wraps a send-mail intent in a chooser, and the expected address is the first
        // recipient of that intent.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void settingsRowsOpenResetPasswordWithTheEmailAndDeviceSetup() {
        prefs.saveColume(Util.KEY_SIGN_IN_EMAIL, EMAIL);
        SetActivity settings = open(SetActivity.class);
        // The reset row passes the saved email to the reset screen, and the Wi-Fi row starts the
        // device setup again.
        click(settings, R.id.ll_reset_pwd);
        assertEquals(EMAIL, text(follow(settings, ForgetPwdActivity.class), R.id.et_sign_up_email));
        click(settings, R.id.ll_set_wifi);
        follow(settings, SearchBleActivity.class);
    }
}
