package com.cymetra.arbaeen.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;

import android.widget.*;

import com.android.internal.telephony.ISms;
import com.cymetra.arbaeen.android.Activities.*;
import com.cymetra.arbaeen.android.crypto.AES;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.util.Convert;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import standin.StandInServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older screens: person details, SOS to the manager, PID lookup, the manager's request viewer. */
public class OldLayerTest extends AppTest {

    /** Shipped sample pilgrims: the caravan manager (ID k100), Hasan (k101), Zahra (k102) and Ali (k103). */
    static final String MANAGER = enc("1000000001"), HASAN = enc("1000000002"), ZAHRA = enc("1000000003"),
            ALI = enc("1000000004");

    /**
     * Encrypts with the same AES parameters built from the Convert fields, so the result equals
     * the IDs the app stores and sends.
     */
    static String enc(String code) {
        return AES.encrypt(Convert.pie + Convert.pie2, Convert.ii + Convert.ii2, code);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Takes the next recorded intent off the queue, so each call returns a later start.
     */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the tasks queued on the main looper, such as posted callbacks and shadow location
     * updates.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Supports both the framework and the support AlertDialog, then idles so the click handler's
     * posted work completes.
     */
    static void press(Dialog dialog) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(BUTTON_POSITIVE)).performClick();
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The async callback fills the one-element array once the looper idles; the result is null if
     * the callback has not run by then.
     */
    static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private LocationManager gps(boolean on) {
        // Grants the SMS permissions as well, since the SOS flow both sends and receives text
        // messages.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The enabled flag decides whether the app asks to open the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return lm;
    }

    static void fix(LocationManager lm, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The simulated fix is delivered on the main looper, so idle is needed before checking its
        // effects.
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    /** A phone that sends SMS: Robolectric's SmsManager needs an SMS service to divide a message. */
    private static void smsService() {
        ShadowServiceManager.setServiceAvailability("isms", true);
        // Every ISms method returns its type's default value except asBinder, which must return a
        // real Binder.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
        // Clears any earlier send so that sms() stays null until this test sends one.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Null when no text has been sent since the last clear.
     */
    private static ShadowSmsManager.TextSmsParams sms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private Details details(Intent intent) throws Exception {
        Details d = open(Details.class, intent);
        // An unknown id makes the screen finish, and a known one shows ln1, so either condition
        // ends the wait.
        waitFor(() -> d.isFinishing() || d.findViewById(R.id.ln1).getVisibility() == View.VISIBLE);
        return d;
    }

    /**
     * Signs in as k101 and opens the ZAHRA person's details, which is another pilgrim.
     */
    private Details zahra() throws Exception {
        signInOld("k101", "1000000002");
        return details(new Intent(context, Details.class).putExtra("id", ZAHRA));
    }

    @Test
    public void signInFindsTheShippedPilgrimAndShowsTheirDetailsWithPhotoAndExtraData() throws Exception {
        // A mismatched code and an empty pair must both fail with the not-found toast.
        for (String[] wrong : new String[][]{{"k101", "1000000003"}, {"", ""}}) {
            ShadowToast.reset();
            assertNull(signInOld(wrong[0], wrong[1]));
            assertEquals("زائری پیدا نشد", toast());
        }
        // A failed sign-in stores no user.
        assertNull(new SchemaHelper(context).getCurrentUser());
        server.addPerson(HASAN, "Hasan", "Ahmadi", StandInServer.png(0xff0000));
        server.setPersonExtra(HASAN, "Room 12");
        // An upper-case K must be accepted like the lower-case one.
        Intent mine = signInOld("K101", "1000000002");
        assertEquals(MANAGER, new SchemaHelper(context).getCurrentUser().ManagerId);
        assertTrue(mine.getBooleanExtra("isMyDetails", false));
        Details d = details(mine);
        View page = d.findViewById(R.id.drawerlayout);
        waitFor(() -> page.findViewById(R.id.extraData).getVisibility() == View.VISIBLE
                && ((ImageView) d.findViewById(R.id.photo)).getDrawable() != null);
        String shown = "";
        // The fields are joined with bars so that a single assertion shows every value that
        // differs.
        for (int id : new int[]{R.id.extraData, R.id.name, R.id.maktab_color, R.id.color, R.id.melicode, R.id.managerName,
                R.id.mecca_name}) shown += text(page, id) + "|";
        assertEquals("Room 12|Hasan Ahmadi|آبی|آبی|1000000002|Reza Karimi|نام: Hotel Safa|", shown);
        d.findViewById(R.id.ConvoyManagerPhone).performClick();
        assertEquals("tel:+966500000100", started(d).getData().toString());
    }

    @Test
    public void theRequestIsSentOnceAndCanBeRetriedAfterAFailure() throws Exception {
        Details d = zahra();
        // The screen's own photo and extra-data requests must finish before the server is stopped.
        waitFor(() -> server.calls().size() == 2); // photo and extra data
        settle();
        // With the server down, the first request fails and shows the error toast.
        server.stop();
        d.findViewById(R.id.request).performClick();
        waitFor(() -> "خطایی رخ داد مجدد امتحان کنید".equals(toast()));
        // A new server starts with no recorded calls, so the size of 1 below counts only the
        // successful request.
        server = StandInServer.start();
        d.findViewById(R.id.request).performClick();
        waitFor(() -> "درخواست با موفقیت ارسال شد".equals(toast()));
        StandInServer.Call call = server.lastCall("/old/request");
        // The three fields are joined to check relation, pid and the "do" flag at once.
        assertEquals(ZAHRA + HASAN + "0", call.fields.get("rel") + call.fields.get("pid") + call.fields.get("do"));
        d.findViewById(R.id.request).performClick();
        settle();
        assertEquals("درخواست قبلا با موفقیت ارسال شده است", toast());
        assertEquals(1, server.calls().size());
    }

    @Test
    public void placesOpenTheRouteFromTheCurrentFix() throws Exception {
        // Only the mena target comes from this server point; the mecca target is fixed in the app.
        server.setMapPoint(HASAN, "21.41,39.89");
        LocationManager lm = gps(true);
        Details d = details(signInOld("k101", "1000000002"));
        // Clears earlier starts so that started() returns the route intent.
        shadowOf(d).clearNextStartedActivities();
        d.findViewById(R.id.mecca_map).performClick();
        // The route starts only after a fix arrives, carrying that fix as currentLocation.
        fix(lm, 21.5, 39.8);
        Intent route = started(d);
        assertEquals("21.5,39.8", route.getStringExtra("currentLocation"));
        assertEquals("21.4189,39.8251", route.getStringExtra("targetLocation"));
        assertEquals("mecca", route.getStringExtra("target"));
        // The route map has two markers, for the current fix and the target.
        assertEquals(2, map(open(MapRout.class, route)).getMarkers().size());

        d.findViewById(R.id.mena_map).performClick();
        fix(lm, 21.5, 39.8);
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        route = started(d);
        assertEquals("21.41,39.89", route.getStringExtra("targetLocation"));
        assertEquals("mena", route.getStringExtra("target"));
    }

    @Test
    public void logoutClearsTheUserAndAnUnknownIdCloses() throws Exception {
        Details mine = details(signInOld("k101", "1000000002"));
        // An id unknown to the server closes the screen with the not-found toast.
        assertTrue(details(new Intent(context, Details.class).putExtra("id", enc("9"))).isFinishing());
        assertEquals("زائری پیدا نشد", toast());

        mine.findViewById(R.id.logout).performClick();
        // Logout only happens after its confirmation dialog is accepted.
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(new SchemaHelper(context).getCurrentUser());
        assertEquals(MainActivity.class.getName(), started(mine).getComponent().getClassName());
        assertTrue(mine.isFinishing());
    }

    /**
     * Reads the message view of the latest dialog of any kind.
     */
    private static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void sosDialsTheManagerSendsTheHelpSmsAfterConfirmationAndAReplySmsClearsThePendingRequest() throws Exception {
        smsService();
        LocationManager lm = gps(false);
        // Before sign-in there is no manager number, so dialling only shows a toast.
        open(SOSActivity.class, null).findViewById(R.id.ConvoyManagerSaudiArabiaPhoneNumber).performClick();
        assertEquals("شماره ای از سرپرست کاروان شما ثبت نشده است", toast()); // nobody signed in
        signInOld("k101", "1000000002");
        SOSActivity sos = open(SOSActivity.class, null);
        sos.findViewById(R.id.ConvoyManagerSaudiArabiaPhoneNumber).performClick();
        assertEquals("tel:+966500000100", started(sos).getData().toString());
        sos.findViewById(R.id.help2).performClick();
        // With GPS off, help opens a dialog whose positive button starts the location settings.
        press(ShadowDialog.getLatestDialog()); // GPS off
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started(sos).getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sos.findViewById(R.id.help1).performClick();
        fix(lm, 32.61, 44.02);
        // The fix alone sends nothing; the SMS waits for confirmation.
        assertNull(sms());
        press(ShadowDialog.getLatestDialog());
        assertEquals("+15555550100", sms().getDestinationAddress());
        // The help SMS is "h1:", the encrypted id, then lat,lng.
        assertEquals("h1:" + HASAN + ":32.61,44.02", sms().getText());
        assertTrue(new SchemaHelper(context).getCurrentUser().HasSosReq);
        assertEquals(View.VISIBLE, sos.findViewById(R.id.SOS_Sent).getVisibility());

        // Back-dates the stored request time: at 110 seconds the retry stays hidden, and at 121 it
        // shows, so the cut-off is past 120 seconds.
        for (int seconds : new int[]{110, 121}) { // the request was sent that long ago
            new SchemaHelper(context).getWritableDatabase().execSQL("UPDATE SignedUser SET SosReqDate = ?",
                    new Object[]{System.currentTimeMillis() - seconds * 1000});
            SOSActivity pending = open(SOSActivity.class, null);
            assertEquals(View.VISIBLE, pending.findViewById(R.id.SOS_Sent).getVisibility());
            assertEquals(seconds > 120, pending.findViewById(R.id.SOS_Sent_Retry).getVisibility() == View.VISIBLE);
        }
        // Registers the default notification sound with ShadowMediaPlayer, which otherwise rejects
        // an unregistered data source when the reply is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        // The manager's reject reply starts the SOS screen from the application, which is why its
        // intent is read from the application shadow.
        receiveSms("15555550100", "r:1000000002:32.61,44.02:966500000101"); // the manager's reject
        SOSActivity rejected = open(SOSActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("متاسفانه سرپست در دسترس نمیباشد و درخواست شما را رد کرد", dialogText());
        assertEquals(View.INVISIBLE, rejected.findViewById(R.id.SOS_Sent).getVisibility());
        // A reject clears the pending request flag.
        assertFalse(new SchemaHelper(context).getCurrentUser().HasSosReq);
        // An accept reply of the same shape opens the screen with the other message.
        receiveSms("15555550100", "a:1000000002:32.61,44.02:966500000101");
        open(SOSActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(dialogText().startsWith("خوشبختانه"));
    }

    @Test
    public void aFixAfterTheSosScreenClosedShowsNothing() throws Exception {
        LocationManager lm = gps(true);
        signInOld("k101", "1000000002");
        ActivityController<SOSActivity> sos = Robolectric.buildActivity(SOSActivity.class).setup();
        sos.get().findViewById(R.id.help1).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        sos.pause().stop().destroy();
        fix(lm, 32.61, 44.02);
        // The same dialog object is still the latest, so the fix after destroy opened no new
        // dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPilgrimsSosSmsNotifiesTheManagerWhoSeesItCallsAndRejectsIt() throws Exception {
        // Signs in as the manager, k100.
        signInOld("k100", "1000000001");
        // An incoming help SMS raises a notification naming the sender.
        receiveSms("966500000101", "h1:" + HASAN + ":21.4,39.8");
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("تقاضای کمک اضطراری از Hasan Ahmadi", shadowOf(shown).getContentTitle().toString());
        // The notification's saved intent opens the viewer, and it is reused below to reopen it.
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        managerMapViewer viewer = open(managerMapViewer.class, intent);
        assertEquals(new LatLng(21.4, 39.8), map(viewer).getMarkers().get(0).getPosition());
        viewer.findViewById(R.id.call).performClick();
        assertEquals("tel:+966500000101", started(viewer).getData().toString());
        smsService();
        viewer.findViewById(R.id.reject).performClick();
        // Rejecting sends the SMS only after its confirmation.
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("+15555550100", sms().getDestinationAddress());
        // The reject SMS carries the pilgrim's plain code, the position and the phone number it
        // was reported from.
        assertEquals("r:1000000002:21.4,39.8:966500000101", sms().getText());
        assertTrue(viewer.isFinishing());

        // Reopening the same request shows it as handled: the actions are hidden and the message
        // is shown.
        managerMapViewer handled = open(managerMapViewer.class, intent);
        assertEquals(View.INVISIBLE, handled.findViewById(R.id.actions).getVisibility());
        assertEquals(View.VISIBLE, handled.findViewById(R.id.message).getVisibility());
    }
}
