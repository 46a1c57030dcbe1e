/*
 * These Robolectric tests cover the two maps on the main screen. The home map shows the user's own
 * fix and friends who share their location. The places map shows sample places with clustering,
 * info cards, a category filter and a text search. Tests set up friends and their shared positions
 * on the server, get each GoogleMap through mapOf, and find markers by title with marker, which
 * skips hidden ones. layout gives RecyclerViews a fixed 1080 by 4000 size so their rows are
 * created and can be read or clicked.
 */
package com.cymetra.arbaeen.android;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Activities.Activity_call;
import com.cymetra.arbaeen.android.Activities.Activity_localSearch;
import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.Activities.NotifyListActivity;
import com.cymetra.arbaeen.android.Activities.activity_radio;
import com.cymetra.arbaeen.android.Fragments.Fragment_map;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTest {

    /**
     * One-element holder the anonymous OnMapReadyCallback writes into. mapOf clears it first, so a
     * map from an earlier call is never returned.
     */
    private final GoogleMap[] found = new GoogleMap[1];

    /**
     * Requests the map from the given fragment and settles so the callback can deliver. It returns
     * null if the callback has not run by then.
     */
    private GoogleMap mapOf(SupportMapFragment fragment) throws Exception {
        found[0] = null;
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                found[0] = googleMap;
            }
        });
        settle();
        return found[0];
    }

    /**
     * Returns the first visible marker whose title matches, or null. String.valueOf turns null
     * into "null" on both sides, so passing null matches a visible marker that has no title.
     */
    private Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (String.valueOf(title).equals(String.valueOf(m.getTitle())) && m.isVisible()) return m;
        return null;
    }

    /**
     * Builds MainActivity without signing in. Every test here signs in before calling it.
     */
    private MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** The places tab of a fresh main screen, its map drawn. */
    private Fragment_map openPlaces(MainActivity main) throws Exception {
        main.findViewById(R.id.imageview_map).performClick();
        settle();
        // After the tab click the places fragment is looked up by its "map" tag, the same tag
        // LocationTest uses.
        return (Fragment_map) main.getSupportFragmentManager().findFragmentByTag("map");
    }

    /**
     * Returns the child SupportMapFragment with the given view id: R.id.map6 inside the home
     * fragment, R.id.map inside the places fragment.
     */
    private SupportMapFragment mapFragment(Fragment parent, int id) {
        return (SupportMapFragment) parent.getChildFragmentManager().findFragmentById(id);
    }

    /**
     * Registers phone as a user named name, makes it a friend of me, turns on its sharing toward
     * me and sets its position. The position uses the same "lat,lng" text form the app posts.
     */
    private void friendSharing(String me, String phone, String name, String latlong) {
        server.addUser(phone, name);
        server.makeFriends(me, phone);
        server.setSharing(phone, me, true);
        server.setLocation(phone, latlong);
    }

    /**
     * The home map must show the sharing friend's marker. After a fix it must show the own marker
     * titled من at that fix, with the camera centred on it at zoom 10 exactly. Each listed button
     * must then start the screen at the same index.
     */
    @Test
    public void homeMapShowsOwnFixFriendsAndOpensItsScreens() throws Exception {
        signIn("09120000001", "Ali");
        friendSharing("09120000001", "09120000002", "Reza", "32.61,44.02");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity main = openMain();
        GoogleMap map = mapOf(mapFragment(main.getSupportFragmentManager().findFragmentByTag("home"), R.id.map6));
        // Friend positions arrive asynchronously, so the test waits for Reza's marker before
        // reading its longitude.
        waitFor(() -> marker(map, "Reza") != null);
        assertEquals(44.02, marker(map, "Reza").getPosition().longitude, 1e-9);
        shadowOf(lm).simulateLocation(LocationTest.fix(32.5, 44.1));
        settle();
        Marker me = marker(map, "من");
        assertEquals(32.5, me.getPosition().latitude, 1e-9);
        assertEquals(44.1, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(10f, map.getCameraPosition().zoom, 0);

        int[] buttons = {R.id.zaeryab, R.id.support, R.id.messages, R.id.parking, R.id.call, R.id.radio};
        Class<?>[] screens = {Activity_localSearch.class, OnlineSupport.class, NotifyListActivity.class,
                activity_parking.class, Activity_call.class, activity_radio.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * With both GPS and network providers off, the home screen must toast
     * fragmentHome_noGpsNoLocation and show no own marker. The friend's marker must still appear.
     */
    @Test
    public void homeWithoutLocationSaysSoAndStillShowsFriends() throws Exception {
        signIn("09120000001", "Ali");
        friendSharing("09120000001", "09120000002", "Reza", "32.61,44.02");
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = openMain();
        assertEquals(main.getString(R.string.fragmentHome_noGpsNoLocation), ShadowToast.getTextOfLatestToast());
        GoogleMap map = mapOf(mapFragment(main.getSupportFragmentManager().findFragmentByTag("home"), R.id.map6));
        waitFor(() -> marker(map, "Reza") != null);
        assertNull(marker(map, "من"));
    }

    /**
     * The places map must show the shrine marker while the hotel stays hidden in a cluster.
     * Clicking the shrine must fill its card with title, description and the holy icon, and a map
     * click must hide the card. The friends switch then alternates between places and sharing
     * friends.
     */
    @Test
    public void placesMapShowsSamplePlacesCardsAndFriends() throws Exception {
        signIn("09120000001", "Ali");
        MainActivity main = openMain();
        Fragment_map places = openPlaces(main);
        GoogleMap map = mapOf(mapFragment(places, R.id.map));
        Marker shrine = marker(map, "حرم امام علی");
        assertNotNull(shrine);
        assertNull(marker(map, "هتل نمونه کربلا"));       // in Karbala's cluster at zoom 10
        // A visible marker with no title must also be present. marker matches it through its null
        // handling.
        assertNotNull(marker(map, null));

        map.performMarkerClick(shrine);
        assertEquals(View.VISIBLE, places.cardContainer.getVisibility());
        assertEquals("حرم امام علی", places.cardTitle.getText().toString());
        assertEquals("نجف", places.cardDescription.getText().toString());
        assertEquals(R.drawable.ic_holy, shadowOf(places.cardIcon.getDrawable()).getCreatedFromResId());
        map.performMapClick(shrine.getPosition());
        assertEquals(View.GONE, places.cardContainer.getVisibility());

        // friends switch: none share, so it says so
        main.findViewById(R.id.friend_location_text).performClick();
        // The friends lookup replies asynchronously, so the test waits for any toast and then
        // checks it is friends_not_found. Every marker must be gone.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.friends_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(map.getMarkers().isEmpty());

        // one friend shares: only the friend is shown
        friendSharing("09120000001", "09120000003", "Hasan", "32.7,44.1");
        // Clicks alternate the switch. The previous click turned friends on, so this one turns
        // them off and brings the shrine back. The next one turns them on again, showing only
        // Hasan and hiding the shrine.
        main.findViewById(R.id.friend_location_text).performClick();
        settle();
        assertNotNull(marker(map, "حرم امام علی"));
        main.findViewById(R.id.friend_location_text).performClick();
        waitFor(() -> marker(map, "Hasan") != null);
        assertNull(marker(map, "حرم امام علی"));
    }

    /**
     * The category dialog must list 15 types. Picking the hotel type must close the dialog and
     * show one result. Clicking that result must centre the camera on latitude 32.605 at zoom 17,
     * where the hotel marker shows even though it was clustered at the starting zoom.
     */
    @Test
    public void categoryFilterListsTheTypeAndZoomsToAResult() throws Exception {
        signIn("09120000001", "Ali");
        MainActivity main = openMain();
        Fragment_map places = openPlaces(main);
        GoogleMap map = mapOf(mapFragment(places, R.id.map));

        main.findViewById(R.id.locationContainer).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView types = dialog.findViewById(R.id.recyclerView_categories);
        // The dialog's list must be laid out before it has rows. The hotel row is found by its
        // text, so the test does not depend on row order.
        layout(types);
        View hotel = null;
        for (int i = 0; i < types.getChildCount(); i++) {
            View row = types.getChildAt(i);
            if ("هتل".equals(((TextView) row.findViewById(R.id.categoryText)).getText().toString())) hotel = row;
        }
        assertEquals(15, types.getAdapter().getItemCount());
        hotel.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, places.searchResultContainer.getVisibility());
        assertEquals(1, places.searchedPlaces.size());
        assertEquals("هتل نمونه کربلا", places.searchedPlaces.get(0).getTitle());

        RecyclerView results = main.findViewById(R.id.searchResultRecyclerView);
        layout(results);
        results.getChildAt(0).performClick();
        settle();
        assertEquals(32.605, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertNotNull(marker(map, "هتل نمونه کربلا"));
    }

    /**
     * Search must match on title, description or type, and empty text must list nothing. Clicking
     * a result must remove the Search fragment, show the bottom bar again and zoom to 17 on
     * latitude 32.59. Pressing back while search is open must close it without leaving the places
     * map.
     */
    @Test
    public void placeSearchFindsByTitleDescriptionOrTypeAndZooms() throws Exception {
        signIn("09120000001", "Ali");
        MainActivity main = openMain();
        Fragment_map places = openPlaces(main);
        GoogleMap map = mapOf(mapFragment(places, R.id.map));

        main.findViewById(R.id.searchContainer).performClick();
        settle();
        // Opening search hides the bottom bar as INVISIBLE, not GONE, and a chosen result makes it
        // VISIBLE again.
        assertEquals(View.INVISIBLE, places.bottomContainer.getVisibility());
        EditText box = main.findViewById(R.id.searchText);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("درمانگاه نمونه"), search(box, list, "درمانگاه"));       // title
        assertEquals(Arrays.asList("رستوران نمونه"), search(box, list, "غذای گرم"));        // description
        // For the type match, both shrines must be listed, in this displayed order.
        assertEquals(Arrays.asList("حرم امام حسین", "حرم امام علی"), search(box, list, "زیارتی")); // type
        assertEquals(0, search(box, list, "").size());
        search(box, list, "موکب");
        layout(list);
        list.getChildAt(0).performClick();
        settle();
        assertNull(places.manager.findFragmentByTag("Search"));
        assertEquals(View.VISIBLE, places.bottomContainer.getVisibility());
        assertEquals(32.59, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0);

        // back closes the search, then goes home
        main.findViewById(R.id.searchContainer).performClick();
        settle();
        // With search open, back must remove only the Search fragment. The "map" fragment stays,
        // so the places tab is still shown.
        main.onBackPressed();
        settle();
        assertNull(places.manager.findFragmentByTag("Search"));
        assertEquals(View.VISIBLE, places.bottomContainer.getVisibility());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("map"));
    }

    /**
     * Sets the query, lays the list out so rows are bound, and returns each row's cardTitle in
     * display order. Only rows created inside the 4000-pixel layout height are counted.
     */
    private List<String> search(EditText box, RecyclerView list, String text) {
        box.setText(text);
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.cardTitle)).getText().toString());
        return titles;
    }

    private void layout(View view) {
        // Exact specs force a 1080 by 4000 size whatever the parent is. Laying out at the same box
        // then lets a RecyclerView create its child rows, which do not exist before layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }
}
