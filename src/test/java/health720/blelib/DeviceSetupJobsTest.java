/*
 * Walks the device setup flow in order: scanning the serial, the device's Wi-Fi list over
 * Bluetooth, the Wi-Fi password, choosing or creating a place, sending the configuration, and the
 * failure screen with its retry and change options. Each test starts from the device object built
 * in setUp with three networks, and from a freshly signed-up user saved as the session. Time is
 * moved forward on the main looper with run and idle, and the flow's timers, resends and dialogs
 * are checked against it. The flow's state lives in BaseActivity statics and in
 * DialogUtil.mDialog, which tests read directly to find the dialog shown last.
 */
package health720.blelib;

import static health720.aircube.Ui.click;
import static health720.aircube.Ui.cloud;
import static health720.aircube.Ui.follow;
import static health720.aircube.Ui.following;
import static health720.aircube.Ui.idle;
import static health720.aircube.Ui.open;
import static health720.aircube.Ui.string;
import static health720.aircube.Ui.text;
import static health720.aircube.Ui.toast;
import static health720.aircube.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import device.SimulatedDevice;
import health720.aircube.activity.AirCubeActivity;
import health720.aircube.activity.ConfigurationSuccessActivity;
import health720.aircube.activity.CreateFileActivity;
import health720.aircube.activity.SelectFileActivity;
import health720.aircube.util.AirCubeSharepreference;
import health720.blelib.activity.BaseActivity;
import health720.blelib.activity.ConfigurationInfoActivity;
import health720.blelib.activity.ConfigureWiFiActivity;
import health720.blelib.activity.InputPwdActivity;
import health720.blelib.activity.ModifyWiFiActivity;
import health720.blelib.activity.SearchBleActivity;
import health720.blelib.activity.SearchWiFiActivity;
import health720.blelib.util.DialogUtil;
import health720.blelib.util.Util;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupJobsTest {

    /**
     * setUp also stores this serial as the scanned one, so most tests begin past the QR scan.
     */
    private static final String SN = "SN0001";
    /**
     * Name of the network at row 1 of the list, the one whose password is empty.
     */
    private static final String LONG_SSID = "Free coffee for every guest";
    private SimulatedDevice device;
    private String uid;

    @Before
    public void setUp() {
        // The setup flow keeps its state in statics, which outlive one test.
        BaseActivity.mSearchDevice = null;
        BaseActivity.mDeviceSN = SN;
        BaseActivity.mWifiPwd = BaseActivity.mWiFiName = BaseActivity.mWiFiMac = null;
        BaseActivity.mPlaceID = BaseActivity.mFileName = null;
        BaseActivity.mFormInfo = false;
        // Encryption is switched on for each test.
        BaseActivity.mEncrypt = true;
        Util.mActivityList = null;
        DialogUtil.mDialog = null;
        // Location and Bluetooth are granted up front, so the Wi-Fi search does not stop to ask;
        // one test denies location on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Three networks, listed in this order, each with a name, a MAC and a password; the
        // long-named network has an empty password.
        device = new SimulatedDevice(RuntimeEnvironment.getApplication(), SN)
                .network("Home", "AA:BB:CC:DD:EE:01", -45, 3, "homepass1")
                .network(LONG_SSID, "AA:BB:CC:DD:EE:02", -75, 0, "")
                .network("Office", "AA:BB:CC:DD:EE:03", -85, 4, "officepass");
        // The new user's id is saved under the user_id key, so the places listed and created below
        // belong to this user.
        uid = (String) cloud(m -> m.signUpUserWithEmail("ann@example.com", "secret1"));
        AirCubeSharepreference.getInstance(RuntimeEnvironment.getApplication()).saveColume("user_id", uid);
    }

    /**
     * Moves the main looper clock forward, running each task that falls due within that many
     * seconds.
     */
    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String place(String name, String sn) {
        return (String) cloud(m -> m.createCloudStorageOfAirCube(name, sn, uid));
    }

    /**
     * Opening the screen starts the search, and idle lets it begin before the device advertises.
     * One second of run is then enough for the list, as the three-row checks after it show.
     */
    private SearchWiFiActivity search() {
        SearchWiFiActivity search = open(SearchWiFiActivity.class);
        idle();
        device.advertise();
        run(1);
        return search;
    }

    /**
     * Builds a row view from the adapter with no recycled view.
     */
    private static View row(Activity screen, int list, int position) {
        ListView view = screen.findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    private static void tap(Activity screen, int list, int position) {
        ((ListView) screen.findViewById(list)).performItemClick(null, position, 0);
        idle();
    }

    private static int rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.wifi_list_view)).getAdapter().getCount();
    }

    private static String prompt(Dialog dialog) {
        // Fails if the dialog is not showing, then reads its prompt text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_ck3_dialog_prompt)).getText().toString();
    }

    private static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    /** Search, the Home network with the given password, then the place "Home" of this device. */
    private ConfigureWiFiActivity configureHome(String password) {
        return configure(0, password).get();
    }

    /** Search, the listed network at the given row with the given password, then the place "Home". */
    private ActivityController<ConfigureWiFiActivity> configure(int network, String password) {
        // The place is made before the search, so the place list shows it as row 0.
        place("Home", SN);
        SearchWiFiActivity search = search();
        tap(search, R.id.wifi_list_view, network);
        InputPwdActivity input = follow(search, InputPwdActivity.class);
        type(input, R.id.et_wifi_pwd, password);
        click(input, R.id.btn_next);
        return onTheFirstPlace(input);
    }

    /** The place list that the given screen opened: its first place, confirmed. */
    private ActivityController<ConfigureWiFiActivity> onTheFirstPlace(Activity from) {
        SelectFileActivity select = follow(from, SelectFileActivity.class);
        idle();
        tap(select, R.id.list_view_cloud_file, 0);
        // The right button of the confirm dialog starts the configuration screen.
        press(select.mDialog, R.id.btn_ck3_dialog_right);
        return following(select, ConfigureWiFiActivity.class);
    }

    /** A configuration with a wrong password fails; "modify" opens the failure screen. */
    private ActivityController<ConfigurationInfoActivity> failureScreen() {
        ConfigureWiFiActivity configure = configureHome("wrongpass1");
        // Ten seconds is enough for the wrong-password reply, and the failure dialog's left button
        // opens the failure screen.
        run(10);
        press(DialogUtil.mDialog, R.id.btn_ck3_dialog_left);
        return following(configure, ConfigurationInfoActivity.class);
    }

    /** The search has run out: the not-found dialog shows, and its Retry finds the device, now on. */
    private void notFoundThenRetried(Activity screen) {
        // Ten seconds without advertising ends the search, and the not-found dialog names the
        // serial.
        run(10);
        assertEquals(string(R.string.str_device_not_found) + " " + SN, prompt(DialogUtil.mDialog));
        device.switchedOn = true;
        // Retry starts a new search, and the device, now on, is listed with its three networks a
        // second after it advertises.
        press(DialogUtil.mDialog, R.id.btn_ck3_dialog_right);
        device.advertise();
        run(1);
        assertEquals(3, rows(screen));
    }

    /** "Change network" on the failure screen: the network list it opens, a second later. */
    private ModifyWiFiActivity changeNetwork(ActivityController<ConfigurationInfoActivity> info) {
        click(info.get(), R.id.btn_change_wifi);
        // The failure screen is paused while the network list is in front, so its later resume
        // rereads the new choice.
        info.pause();
        ModifyWiFiActivity modify = follow(info.get(), ModifyWiFiActivity.class);
        run(1);
        return modify;
    }

    @Test
    public void scanningTheQrCodeTakesTheSerialAndOpensTheWifiSearch() {
        // Cleared, so the serial has to come from the scan.
        BaseActivity.mDeviceSN = null;
        SearchBleActivity start = open(SearchBleActivity.class);
        // Without camera permission, the first tap only asks for it.
        click(start, R.id.btn_scan_qr_code);
        assertEquals(Manifest.permission.CAMERA, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the same tap starts the capture screen for a result.
        click(start, R.id.btn_scan_qr_code);
        ShadowActivity.IntentForResult scan = shadowOf(start).peekNextStartedActivityForResult();
        Activity camera = follow(start, zxing.activity.CaptureActivity.class);
        // The capture screen's content holds a text field and a button as children 0 and 1; the
        // serial is typed and the button sets the result.
        ViewGroup form = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(SN);
        form.getChildAt(1).performClick();
        // The result is handed back with the original request intent, so its request code reaches
        // onActivityResult.
        shadowOf(start).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        assertEquals(SN, BaseActivity.mDeviceSN);
        SearchWiFiActivity search = follow(start, SearchWiFiActivity.class);
        idle();
        device.advertise();
        run(1);
        assertEquals(3, rows(search));
    }

    @Test
    public void wifiSearchListsTheDevicesNetworksAndRescans() {
        SearchWiFiActivity search = search();
        assertEquals(3, rows(search));
        // Row 0 is Home, with its MAC, the lock icon and the level-3 signal icon; the open network
        // in row 1 shows no lock.
        assertEquals(string(R.string.str_searching_wifi_over), text(search, R.id.device_state_tv));
        View home = row(search, R.id.wifi_list_view, 0);
        assertEquals("Home", ((TextView) home.findViewById(R.id.tv_wifi_name)).getText().toString());
        assertEquals("AA:BB:CC:DD:EE:01", ((TextView) home.findViewById(R.id.tv_wifi_mac)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_wifi_pwd).getVisibility());
        assertEquals(R.drawable.img_wifi_signal_3,
                shadowOf(((ImageView) home.findViewById(R.id.iv_wifi_signal)).getDrawable()).getCreatedFromResId());
        View cafe = row(search, R.id.wifi_list_view, 1);
        assertEquals(LONG_SSID, ((TextView) cafe.findViewById(R.id.tv_wifi_name)).getText().toString());
        assertEquals(View.GONE, cafe.findViewById(R.id.iv_wifi_pwd).getVisibility());

        // A rescan leaves three rows, not six.
        click(search, R.id.iv_retry_scan);
        run(1);
        assertEquals(3, rows(search));
    }

    @Test
    public void wifiSearchShowsTheDeviceNotFoundDialogAndRetriesTheSearch() {
        // A switched-off device stays unlisted until the search runs out.
        device.switchedOn = false;
        SearchWiFiActivity search = search();
        notFoundThenRetried(search);
    }

    @Test
    public void grantingLocationOnFirstUseMakesOneConnection() {
        // The search opens without location permission and receives it through the permission
        // callback, as on first use.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SearchWiFiActivity search = open(SearchWiFiActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        search.onRequestPermissionsResult(SearchDevice.REQUEST_CODE_ASK_PERMISSIONS,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        device.advertise();
        run(1);
        assertEquals(3, rows(search));
        device.disconnect();
        idle();
        // Exactly one dialog is shown after the disconnect.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wifiSearchShowsTheUsbUnpluggedDialog() {
        // Without USB power, the USB dialog shows and no network is listed.
        device.usbPowered = false;
        SearchWiFiActivity search = search();
        assertEquals(string(R.string.str_usb_dis), prompt(DialogUtil.mDialog));
        assertEquals(0, rows(search));
    }

    @Test
    public void wifiSearchResendsEachUnansweredCommandTwice() {
        // Commands 1, 3 and 4 get no answer from the device at first; after ten seconds the list
        // is still complete.
        device.unanswered.addAll(Arrays.asList(1, 3, 4));
        SearchWiFiActivity search = search();
        run(10);
        assertEquals(3, rows(search));
    }

    @Test
    public void wifiSearchShowsBluetoothLostAndReconnects() {
        SearchWiFiActivity search = search();
        // A lost link shows the Bluetooth dialog, and its Retry finds the device again once it
        // advertises.
        device.disconnect();
        idle();
        assertEquals(string(R.string.str_bluetooth_dis), prompt(DialogUtil.mDialog));
        press(DialogUtil.mDialog, R.id.btn_ck3_dialog_right);
        device.advertise();
        run(1);
        assertEquals(3, rows(search));
    }

    @Test
    public void anOpenNetworkIsSentWithoutAnEarlierPassword() {
        // A password left from an earlier choice must not be sent with the open network.
        BaseActivity.mWifiPwd = "homepass1";
        place("Home", SN);
        SearchWiFiActivity search = search();
        tap(search, R.id.wifi_list_view, 1);
        // An open network asks for confirmation in an AlertDialog instead of opening the password
        // screen, and its positive button goes on to the place list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        onTheFirstPlace(search);
        run(10);
        assertEquals(LONG_SSID, device.ssid);
        // The device receives the open network's name with an empty password.
        assertEquals("", device.password);
    }

    @Test
    public void wifiPasswordMustBe8To63Characters() {
        BaseActivity.mWiFiName = "Home";
        InputPwdActivity input = open(InputPwdActivity.class);
        // The network name is shown after a leading space.
        assertEquals(" Home", text(input, R.id.tv_wifi_name));
        click(input, R.id.btn_next);
        // An empty field, 7 characters and 64 characters each show their own toast, and no next
        // screen starts.
        assertEquals(string(R.string.str_please_input_pwd), toast());
        type(input, R.id.et_wifi_pwd, "1234567");
        click(input, R.id.btn_next);
        assertEquals(string(R.string.str_pwd_not_long), toast());
        // 64 copies of x, one more than the longest accepted password.
        type(input, R.id.et_wifi_pwd, new String(new char[64]).replace('\0', 'x'));
        click(input, R.id.btn_next);
        assertEquals(string(R.string.str_paswd_too_long), toast());
        assertNull(shadowOf(input).getNextStartedActivity());
        type(input, R.id.et_wifi_pwd, "12345678");
        click(input, R.id.btn_next);
        // Eight characters is accepted and saved before the place list opens.
        assertEquals("12345678", BaseActivity.mWifiPwd);
        follow(input, SelectFileActivity.class);
    }

    @Test
    public void choosingAPlaceOfAnotherDeviceAsksToChangeItsDataSource() {
        // The only place belongs to another serial.
        String office = place("Office", "SN9999");
        SelectFileActivity select = open(SelectFileActivity.class);
        idle();
        assertEquals("Office", ((TextView) row(select, R.id.list_view_cloud_file, 0)).getText().toString());
        tap(select, R.id.list_view_cloud_file, 0);
        assertTrue(prompt(select.mDialog).contains("SN9999"));
        press(select.mDialog, R.id.btn_ck3_dialog_right);

        // Confirming moves that place's data source to this device's serial and makes it the
        // chosen place.
        assertEquals(office, BaseActivity.mPlaceID);
        assertEquals("Office", BaseActivity.mFileName);
        assertEquals(SN, ((Map<?, ?>) ((List<?>) cloud(m -> m.listCloudStorage(uid))).get(0)).get("dataSourceSN"));
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(ConfigureWiFiActivity.class.getName(), next.getComponent().getClassName());
        // The chooser starts the configuration and closes itself.
        assertTrue(select.isFinishing());
    }

    @Test
    public void aNewPlaceNeedsANameAndIsMadeForThisDevice() {
        CreateFileActivity create = open(CreateFileActivity.class);
        // An empty name is refused with a toast.
        click(create, R.id.sure_set_space_btn);
        assertEquals(string(R.string.erro_file_name), toast());
        type(create, R.id.et_input_file_name, "Bedroom");
        click(create, R.id.sure_set_space_btn);

        // The named place is created for this serial and becomes the chosen place.
        Map<?, ?> bedroom = (Map<?, ?>) ((List<?>) cloud(m -> m.listCloudStorage(uid))).get(0);
        assertEquals("Bedroom", bedroom.get("name"));
        assertEquals(SN, bedroom.get("dataSourceSN"));
        assertEquals(bedroom.get("id"), BaseActivity.mPlaceID);
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(ConfigureWiFiActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void configuringSendsTheChoiceAndOpensTheMainScreenOnTheNewPlace() {
        ConfigureWiFiActivity configure = configureHome("homepass1");
        // After ten seconds the device holds the network name, password and MAC, an upload address
        // and the chosen place id.
        run(10);
        assertEquals("Home", device.ssid);
        assertEquals("homepass1", device.password);
        assertEquals("AA:BB:CC:DD:EE:01", device.mac);
        assertEquals("device.example/up", device.url);
        assertEquals(BaseActivity.mPlaceID, device.placeId);

        // A successful configuration leads to the success screen, and its button opens the main
        // screen on the new place.
        ConfigurationSuccessActivity success = follow(configure, ConfigurationSuccessActivity.class);
        click(success, R.id.btn_over_configuration);
        AirCubeActivity main = follow(success, AirCubeActivity.class);
        assertEquals("Home", text(main, R.id.tv_main_title));
    }

    @Test
    public void aNameAndPasswordBeyondAsciiArriveWhole() {
        // A fourth network, at row 3, with non-ASCII letters in both its name and its password;
        // both must reach the device unchanged.
        device.network("Gasthaus (Zum Bär) 5G", "AA:BB:CC:DD:EE:04", -60, 3, "Schlüssel-für-Gäste");
        configure(3, "Schlüssel-für-Gäste");
        run(10);
        assertEquals("Gasthaus (Zum Bär) 5G", device.ssid);
        assertEquals("Schlüssel-für-Gäste", device.password);
    }

    @Test
    public void aWrongPasswordShowsTheDevicesMessage() {
        configureHome("wrongpass1");
        run(10);
        Dialog dialog = DialogUtil.mDialog;
        // The device's own wrong-password message is shown under the cannot-connect title.
        assertEquals(string(R.string.str_cannot_connect),
                ((TextView) dialog.findViewById(R.id.tv_ck3_dialog_title)).getText().toString());
        assertEquals("wrong Wi-Fi password,please modify it", prompt(dialog));
    }

    @Test
    public void aDeviceThatNeverJoinsTimesOutAndIsNoLongerAsked() {
        // The device does not report joining within the test's time.
        device.joinPolls = 1000;
        ConfigureWiFiActivity configure = configureHome("homepass1");
        // After 90 seconds the connect-timeout dialog shows; 30 seconds later the status line
        // reads timed out.
        run(90);
        assertEquals(string(R.string.str_connect_time_out), prompt(DialogUtil.mDialog));
        run(30);
        assertEquals(string(R.string.str_time_out), text(configure, R.id.configure_wifi_tv));
    }

    @Test
    public void retryingAfterTheUsbDialogCountsTheProgressOnce() {
        device.joinPolls = 1000;
        ConfigureWiFiActivity configure = configureHome("homepass1");
        device.usbPowered = false;
        // USB lost two seconds in shows its dialog; 50 seconds after Retry the status still reads
        // connecting.
        run(2);
        assertEquals(string(R.string.str_usb_dis), prompt(DialogUtil.mDialog));
        device.usbPowered = true;
        press(DialogUtil.mDialog, R.id.btn_ck3_dialog_right);
        run(50);
        assertEquals(string(R.string.str_connecting), text(configure, R.id.configure_wifi_tv));
    }

    @Test
    public void leavingTheConfigurationShowsNoLaterTimeout() {
        device.joinPolls = 1000;
        ActivityController<ConfigureWiFiActivity> configure = configure(0, "homepass1");
        run(5);
        // Two back presses leave the configuration; after the screen is destroyed, 90 seconds pass
        // and no dialog is left behind.
        configure.get().onBackPressed();
        configure.get().onBackPressed();
        configure.pause().stop().destroy();
        run(90);
        assertNull(DialogUtil.mDialog);
    }

    @Test
    public void losingBluetoothWhileConfiguringShowsItsDialog() {
        configureHome("homepass1");
        run(2);
        // Losing the link two seconds into the configuration shows the Bluetooth dialog.
        device.disconnect();
        idle();
        assertEquals(string(R.string.str_bluetooth_dis), prompt(DialogUtil.mDialog));
    }

    @Test
    public void retryingFromTheFailureScreenChecksThePassword() {
        ConfigurationInfoActivity info = failureScreen().get();
        // The failure screen is filled with the network, place and password that were tried.
        assertEquals("Home", text(info, R.id.tv_wifi_name));
        assertEquals("Home", text(info, R.id.tv_cloud_file_name));
        assertEquals("wrongpass1", text(info, R.id.wifi_info_passwd_et));
        type(info, R.id.wifi_info_passwd_et, "short");
        click(info, R.id.btn_retry);
        // A short password is refused; the right one retries the configuration and ends on the
        // success screen.
        assertEquals(string(R.string.str_pwd_not_long), toast());
        type(info, R.id.wifi_info_passwd_et, "homepass1");
        click(info, R.id.btn_retry);
        ConfigureWiFiActivity again = follow(info, ConfigureWiFiActivity.class);
        run(10);
        follow(again, ConfigurationSuccessActivity.class);
    }

    @Test
    public void changingNetworkAndPlaceFromTheFailureScreen() {
        ActivityController<ConfigurationInfoActivity> info = failureScreen();
        // Office is made after the failure, so it is row 1 in the place list.
        String office = place("Office", "SN9999");

        ModifyWiFiActivity modify = changeNetwork(info);
        assertEquals(3, rows(modify));
        // Row 1 is the open network, confirmed in its AlertDialog; the network screen then closes,
        // and the failure screen shows the new name when it resumes.
        tap(modify, R.id.wifi_list_view, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(modify.isFinishing());
        info.resume();
        assertEquals(LONG_SSID, text(info.get(), R.id.tv_wifi_name));

        click(info.get(), R.id.btn_change_cloud_file);
        info.pause();
        SelectFileActivity select = follow(info.get(), SelectFileActivity.class);
        idle();
        tap(select, R.id.list_view_cloud_file, 1);
        press(select.mDialog, R.id.btn_ck3_dialog_right);
        // Opened from the failure screen, the chooser only closes after confirming and starts
        // nothing; the place is picked up on resume.
        assertTrue(select.isFinishing());
        assertNull(shadowOf(select).getNextStartedActivity());
        info.resume();
        assertEquals("Office", text(info.get(), R.id.tv_cloud_file_name));

        click(info.get(), R.id.btn_retry);
        ConfigureWiFiActivity again = follow(info.get(), ConfigureWiFiActivity.class);
        run(10);
        // The retry sends the open network with an empty password and the Office place.
        assertEquals(LONG_SSID, device.ssid);
        assertEquals("", device.password);
        assertEquals(office, device.placeId);
        follow(again, ConfigurationSuccessActivity.class);
    }

    @Test
    public void theChangeNetworkScreenSearchesForALostDeviceAgain() {
        ActivityController<ConfigurationInfoActivity> info = failureScreen();
        ModifyWiFiActivity modify = changeNetwork(info);
        // The device is switched off and the link dropped while the network screen is open; Retry
        // on the Bluetooth dialog starts a search that then runs out.
        device.switchedOn = false;
        device.disconnect();
        idle();
        press(DialogUtil.mDialog, R.id.btn_ck3_dialog_right);
        notFoundThenRetried(modify);
    }

    @Test
    public void givingUpClosesTheFlow() {
        ConfigurationInfoActivity info = failureScreen().get();
        click(info, R.id.btn_give_up);
        // Giving up finishes the failure screen.
        assertTrue(info.isFinishing());
    }
}
