/*
 * These Robolectric tests cover the app's location features: help SMS messages that raise
 * notifications and open the main screen in an SOS mode, the offline tile download and its use as
 * a tile overlay on the places map, and the repeating job that posts GPS fixes. Tests drive
 * activities through Robolectric controllers and shadows. They read the notification manager,
 * views, markers and tile overlays, and count the requests the server recorded by path. The found
 * array carries the map out of the asynchronous map callback. The fix helper builds GPS locations
 * and is package-private so MapTest can reuse it. Where a test needs a signed-in user or a granted
 * permission, it sets that up before it builds the activity.
 */
package com.cymetra.arbaeen.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Activities.Activity_downloadMaps;
import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.Fragments.Fragment_map;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {

    /**
     * Returns every notification posted so far, read through the Robolectric shadow of the system
     * NotificationManager. Tests compare its size with the number of help messages received.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * This one-element array lets the anonymous OnMapReadyCallback hand the map back to mapOf.
     * mapOf resets it to null before each lookup, so a map from an earlier call is never returned
     * by mistake.
     */
    private final GoogleMap[] found = new GoogleMap[1];

    /**
     * Finds the places fragment under the "map" tag, asks its child SupportMapFragment for the
     * map, then settles so the callback can run. It returns null if the callback has not delivered
     * by then. The "map" fragment must already be added, as it is after the SOS intent or a map
     * tab click.
     */
    private GoogleMap mapOf(MainActivity main) throws Exception {
        Fragment_map places = (Fragment_map) main.getSupportFragmentManager().findFragmentByTag("map");
        found[0] = null;
        ((SupportMapFragment) places.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                found[0] = googleMap;
            }
        });
        // settle runs before found[0] is read so the queued map callback gets a chance to deliver.
        // Without it the method would return null.
        settle();
        return found[0];
    }

    /**
     * A help SMS shaped like help:name:lat,lng must raise one notification. Opening its intent
     * must show the SOS details panel, hide the bottom bar, fill in the sender's name and number,
     * and put a marker at the sent position. The call row then dials the sender.
     */
    @Test
    public void sosSmsNotifiesAndOpensTheMapInSosMode() throws Exception {
        signIn("09120000001", "Ali");
        receiveSms("09125550000", "help:Reza:32.61,44.02");
        assertEquals(1, notifications().size());
        // The saved intent is what a tap on the notification would launch. Building MainActivity
        // with it opens the screen the same way a tap would.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        MainActivity main = controller.get();
        settle();
        GoogleMap map = mapOf(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerR_sosDetails).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_container).getVisibility());
        assertEquals("Reza", ((TextView) main.findViewById(R.id.textview_name)).getText().toString());
        assertEquals("09125550000", ((TextView) main.findViewById(R.id.textview_phone)).getText().toString());
        // The SOS marker is expected to be the first marker on the map. Its coordinates must match
        // the SMS text, 32.61 and 44.02, within 1e-9.
        Marker help = map.getMarkers().get(0);
        assertEquals("کمک!", help.getTitle());
        assertEquals(32.61, help.getPosition().latitude, 1e-9);
        assertEquals(44.02, help.getPosition().longitude, 1e-9);

        main.findViewById(R.id.containerR_call).performClick();
        // The call row must start ACTION_DIAL with a tel: URI built from the sender's number, so
        // the dialer opens with the number filled in rather than placing the call.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09125550000", dial.getDataString());

        // a second friend's alert while the main screen runs: both alerts stay, and it reaches the screen as a new intent
        receiveSms("09125550001", "help:Sara:32.0,44.3");
        assertEquals(2, notifications().size());
        // The test does not rely on notification order. It takes the first notification's intent
        // and falls back to the second when the "name" extra is not Sara.
        Intent sara = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        if (!"Sara".equals(sara.getStringExtra("name"))) sara = shadowOf(notifications().get(1).contentIntent).getSavedIntent();
        // newIntent hands the intent to the running activity instead of building a new one. The
        // name view and the first marker must then switch to Sara's data, for example latitude
        // 32.0.
        controller.newIntent(sara);
        settle();
        assertEquals("Sara", ((TextView) main.findViewById(R.id.textview_name)).getText().toString());
        assertEquals(32.0, mapOf(main).getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    /**
     * Messages without the help prefix raise no notification, whether they keep the same name and
     * position layout or are a bare word. No sign-in is needed to check this.
     */
    @Test
    public void onlyHelpMessagesNotify() throws Exception {
        receiveSms("09125550000", "hello:Reza:32.61,44.02");
        receiveSms("09125550000", "hi");
        assertTrue(notifications().isEmpty());
    }

    /**
     * This is the folder under external storage where the unpacked tiles are expected. Tests read
     * a real tile path from it, and check that it does not exist when the download is refused.
     */
    private File tiles() {
        return new File(Environment.getExternalStorageDirectory(), "zaeryar.arbaeen/offlineTiles");
    }

    /**
     * Clicking the download row must show the progress bar, fetch /tiles.zip, fill the bar to its
     * maximum and change the status text. A second download screen must then show the ready status
     * with the row no longer clickable. The places map must switch to MAP_TYPE_NONE and serve
     * tiles from the unpacked folder.
     */
    @Test
    public void offlineMapsDownloadUnpackAndFeedThePlacesMap() throws Exception {
        signIn("09120000001", "Ali");
        // Storage permission has to be granted before the click. The last storage test shows that
        // without it nothing is fetched or written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_downloadMaps download = Robolectric.buildActivity(Activity_downloadMaps.class).setup().get();
        final TextView status = download.findViewById(R.id.textview_status);
        download.findViewById(R.id.containerL_download).performClick();
        ProgressBar progress = download.findViewById(R.id.progressbar_loading);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The download finishes asynchronously, so waitFor polls until the status shows the text
        // set once unpacking is done.
        waitFor(() -> "حذف نقشه آفلاین".equals(status.getText().toString()));
        assertNotNull(server.lastCall("/tiles.zip"));
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());

        // each tile lies at offlineTiles/zoom/x/y.png
        File zoom = tiles().listFiles()[0];
        // The first zoom, x and y entries on disk name a tile that is known to exist. replace
        // drops the .png suffix so y parses as an integer: a file named 12.png gives 12. listFiles
        // has no fixed order, but any existing entry serves the check.
        File x = zoom.listFiles()[0];
        String y = x.listFiles()[0].getName().replace(".png", "");

        Activity_downloadMaps again = Robolectric.buildActivity(Activity_downloadMaps.class).setup().get();
        assertEquals("آماده استفاده", ((TextView) again.findViewById(R.id.textview_status)).getText().toString());
        assertFalse(again.findViewById(R.id.containerL_download).isClickable());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imageview_map).performClick();
        settle();
        GoogleMap map = mapOf(main);
        // MAP_TYPE_NONE turns the base map off, so only the offline overlay supplies imagery.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        TileOverlayOptions overlay = map.getTileOverlayOptions().get(0);
        // getTile takes x, y and zoom in that order. The provider must return a tile for the file
        // found above, and null for x 0, y 0, zoom 1, a tile the test expects not to be on disk.
        assertNotNull(overlay.getTileProvider().getTile(Integer.parseInt(x.getName()), Integer.parseInt(y),
                Integer.parseInt(zoom.getName())));
        assertNull(overlay.getTileProvider().getTile(0, 0, 1));

        // the friends switch clears the map; the tiles go back on
        main.findViewById(R.id.friend_location_swith).performClick();
        // Once the friends switch clears the map, exactly one tile overlay must be present again.
        // The switch has to re-add the tiles without dropping them or adding a second copy.
        settle();
        assertEquals(1, map.getTileOverlayOptions().size());
    }

    /** A finger's tap: a row that takes no taps lets it pass. */
    private static void tap(View view) {
        // Both events share one down time and use point 1,1 inside the view. Unlike performClick,
        // a dispatched touch goes through the view's clickable state. Idling the main looper runs
        // the click that View posts on ACTION_UP.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two taps, the second while the download is still running, plus a click after it finishes
     * must produce exactly one /tiles.zip request. The final click leaves the ready status showing
     * instead of starting another download.
     */
    @Test
    public void offlineMapsAreDownloadedOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity_downloadMaps download = Robolectric.buildActivity(Activity_downloadMaps.class).setup().get();
        final TextView status = download.findViewById(R.id.textview_status);
        View row = download.findViewById(R.id.containerL_download);
        tap(row);
        tap(row); // while the download runs
        waitFor(() -> "حذف نقشه آفلاین".equals(status.getText().toString()));
        row.performClick(); // the unpacked maps are ready
        settle();
        assertEquals("آماده استفاده", status.getText().toString());
        // Counts every recorded request whose path is /tiles.zip. Any repeat download would push
        // the count above one.
        int downloads = 0;
        for (StandInServer.Call call : server.calls()) if (call.path.equals("/tiles.zip")) downloads++;
        assertEquals(1, downloads);
    }

    /**
     * No storage permission is granted here. The click must show the refusal toast, send no
     * /tiles.zip request and leave the tile folder uncreated.
     */
    @Test
    public void withoutStoragePermissionNothingIsDownloaded() throws Exception {
        Activity_downloadMaps download = Robolectric.buildActivity(Activity_downloadMaps.class).setup().get();
        download.findViewById(R.id.containerL_download).performClick();
        settle();
        assertEquals("برنامه دسترسی لازم را دارا نمی باشد", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCall("/tiles.zip"));
        assertFalse(tiles().exists());
    }

    /**
     * Builds a GPS-provider Location at the given coordinates, stamped with the current wall-clock
     * time. It is package-private so MapTest can feed the same kind of fix.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Counts the /ab1/gps posts recorded so far. Tracking tests compare this count after each fix.
     */
    private int gpsCalls() {
        int n = 0;
        for (StandInServer.Call call : server.calls()) if (call.path.equals("/ab1/gps")) n++;
        return n;
    }

    /** Lets a minute pass, so the tracking job runs again, and gives it a fix. */
    private void trackAt(LocationManager lm, double lat, double lon) throws Exception {
        // idleFor moves the main looper clock forward one minute and runs whatever falls due in
        // that span, including the tracking job's next run. The fix is simulated only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        shadowOf(lm).simulateLocation(fix(lat, lon));
        settle();
    }

    /**
     * The first fix is always posted. A later fix is posted only when it lies far enough from the
     * last posted one. One degree of latitude is about 111 km, so a 0.0001 degree step (about 11
     * m) stays under 20 m and sends nothing, while 0.001 degree (about 111 m) is posted.
     */
    @Test
    public void trackingPostsTheFirstFixThenOnlyMovesOverTwentyMetres() throws Exception {
        String token = signIn("09120000001", "Ali");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(MainActivity.class).setup();   // schedules the tracking job

        trackAt(lm, 32.6, 44.02);
        waitFor(() -> gpsCalls() == 1);
        assertEquals(token, server.lastCall("/ab1/gps").fields.get("token"));
        // The latlong field is the two doubles joined by a comma in their default string form:
        // 32.6 and 44.02 give "32.6,44.02". The same text is stored under latlng in the data
        // user() reads.
        assertEquals("32.6,44.02", server.lastCall("/ab1/gps").fields.get("latlong"));
        assertEquals("32.6,44.02", user().getString("latlng", null));

        trackAt(lm, 32.6001, 44.02);         // about 11 m
        // Neither the post count nor the stored latlng may change. The comparison is made against
        // the last posted fix, 32.6,44.02.
        assertEquals(1, gpsCalls());
        assertEquals("32.6,44.02", user().getString("latlng", null));

        trackAt(lm, 32.601, 44.02);          // about 111 m
        waitFor(() -> gpsCalls() == 2);
        assertEquals("32.601,44.02", server.lastCall("/ab1/gps").fields.get("latlong"));
        assertEquals("32.601,44.02", user().getString("latlng", null));
    }

    /**
     * Without ACCESS_FINE_LOCATION a fix must not be posted. After the permission is granted and
     * the activity is told, the next fix must produce one /ab1/gps post.
     */
    @Test
    public void trackingStartsOnlyOnceLocationIsAllowed() throws Exception {
        signIn("09120000001", "Ali");
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(lm).simulateLocation(fix(32.6, 44.02));
        settle();
        assertEquals(0, gpsCalls());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting through the shadow does not by itself notify the activity. The test therefore
        // also calls onRequestPermissionsResult with request code 0 and PERMISSION_GRANTED, as the
        // system would after its dialog.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        shadowOf(lm).simulateLocation(fix(32.6, 44.02));
        waitFor(() -> gpsCalls() == 1);
    }
}
