/*
 * These Robolectric tests cover the main screen's navigation and the pages it opens: the bottom
 * tabs, the right-hand drawer and its rows, the update check and update push, the home buttons
 * that open web pages, the stored messages list, and a container screen. Many tests sign in
 * through openMain, click a view, and read the next started activity from the shadow to learn
 * which screen opened. openDrawer draws the window repeatedly so the drawer animation completes.
 * drawerRow scrolls the list so the row's view is bound before it is clicked. Server settings such
 * as the offered update version, and its recorded calls, tie clicks to the requests they cause.
 */
package com.cymetra.arbaeen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Activities.AboutUsActivity;
import com.cymetra.arbaeen.android.Activities.Activity_downloadMaps;
import com.cymetra.arbaeen.android.Activities.Activity_friends;
import com.cymetra.arbaeen.android.Activities.Activity_prerequisites;
import com.cymetra.arbaeen.android.Activities.Activity_sendSos;
import com.cymetra.arbaeen.android.Activities.Activity_signup;
import com.cymetra.arbaeen.android.Activities.Activity_welcome;
import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.Activities.NotifyListActivity;
import com.cymetra.arbaeen.android.Activities.activity_radio;
import com.cymetra.arbaeen.android.Firebase.FirebaseService;
import com.cymetra.arbaeen.android.Fragments.Fragment_home;
import com.cymetra.arbaeen.android.Fragments.Fragment_map;
import com.cymetra.arbaeen.android.Fragments.Fragment_memories;
import com.cymetra.arbaeen.android.Fragments.Fragment_myMemories;
import com.cymetra.arbaeen.android.Fragments.Fragment_news;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.Variable;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * Signs in a fixed user with phone 09121112233 and name Ali, then builds MainActivity and
     * settles. The web page test depends on these two values appearing in the support URL.
     */
    private MainActivity openMain() throws Exception {
        signIn("09121112233", "Ali");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /**
     * Reads the class name of the next started activity. Each call takes one entry from the
     * shadow's queue, so it must follow each click in the same order the clicks happened.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from. Tests use it to tell a
     * tab's on icon from its off icon.
     */
    private static int shownRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * For each index i, the tab, title, on icon and fragment class arrays must line up, so they
     * must keep the same order. Example, i = 0: clicking the map tab must show the map title,
     * ic_map_on and ic_home_off, with Fragment_map in the container.
     */
    @Test
    public void tabsSetTitleHighlightAndFragment() throws Exception {
        MainActivity main = openMain();
        int[] tabs = {R.id.imageview_map, R.id.imageview_addMemory, R.id.imageview_memories, R.id.imageview_news, R.id.imageview_home};
        int[] titles = {R.string.map, R.string.myMoments, R.string.moments, R.string.news, R.string.app_name};
        int[] on = {R.drawable.ic_map_on, R.drawable.ic_add_memory_on, R.drawable.ic_memory_on, R.drawable.ic_news_on, R.drawable.ic_home_on};
        Class<?>[] fragments = {Fragment_map.class, Fragment_myMemories.class, Fragment_memories.class, Fragment_news.class, Fragment_home.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            settle();
            assertEquals(main.getString(titles[i]), ((TextView) main.findViewById(R.id.textview_pageTitle)).getText().toString());
            assertEquals(on[i], shownRes((ImageView) main.findViewById(tabs[i])));
            // Home is the last tab, index 4. When home is selected the map icon is checked for its
            // off state; for every other tab the home icon is.
            assertEquals(i == 4 ? R.drawable.ic_map_off : R.drawable.ic_home_off,
                    shownRes((ImageView) main.findViewById(i == 4 ? R.id.imageview_map : R.id.imageview_home)));
            assertEquals(fragments[i], main.fragmentManager.findFragmentById(R.id.containerR_fragment).getClass());
        }

        // Pressing back from a non-home tab must return to home. That sets isAtHome, lights the
        // home icon and puts Fragment_home back in the container.
        main.findViewById(R.id.imageview_news).performClick();
        main.onBackPressed();
        settle();
        assertTrue(main.isAtHome);
        assertEquals(R.drawable.ic_home_on, shownRes((ImageView) main.findViewById(R.id.imageview_home)));
        assertEquals(Fragment_home.class, main.fragmentManager.findFragmentById(R.id.containerR_fragment).getClass());
    }

    /**
     * After recreate the fragment container must hold exactly one child. A restored fragment and a
     * newly added one must not stack on top of each other.
     */
    @Test
    public void aRecreatedMainScreenShowsOnePage() throws Exception {
        signIn("09121112233", "Ali");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.recreate();
        settle();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.containerR_fragment)).getChildCount());
    }

    /** Taps the menu button and lets the drawer slide in (it moves when drawn). */
    static void openDrawer(Activity activity) {
        activity.findViewById(R.id.imagebutton_navigation).performClick();
        View decor = activity.getWindow().getDecorView();
        // The canvas matches the decor view's size. Each of the 20 steps advances the clock 50 ms,
        // about one second in all, and draws the window, since the drawer only moves when drawn.
        // The drawer must end up open on the right.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.RIGHT));
    }

    /**
     * The RecyclerView binds only rows near the visible area, and findViewHolderForAdapterPosition
     * returns null for unbound positions. So it scrolls to the position first and idles the looper
     * to let the scroll lay out before fetching the row.
     */
    private static View drawerRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewNavigation);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The drawer must list the nine titles of R.array.navigations. Rows 1 to 6 open pages in array
     * order and row 8 opens the map download screen. Row 0 returns to home. Row 7, the update
     * check, is covered by the next test.
     */
    @Test
    public void drawerListsTheTitlesAndOpensThePages() throws Exception {
        MainActivity main = openMain();
        openDrawer(main);
        String[] titles = main.getResources().getStringArray(R.array.navigations);
        assertEquals(9, titles.length);
        for (int i = 0; i < 9; i++)
            assertEquals(titles[i], ((TextView) drawerRow(main, i).findViewById(R.id.textview_title)).getText().toString());

        Class<?>[] pages = {Activity_signup.class, NotifyListActivity.class, Activity_friends.class,
                Activity_sendSos.class, Activity_prerequisites.class, AboutUsActivity.class};
        for (int i = 0; i < pages.length; i++) {
            // Row i + 1 opens pages[i]: row 1 opens Activity_signup and row 6 opens
            // AboutUsActivity.
            drawerRow(main, i + 1).performClick();
            assertEquals(pages[i].getName(), started(main));
        }
        drawerRow(main, 8).performClick();
        assertEquals(Activity_downloadMaps.class.getName(), started(main));

        main.findViewById(R.id.imageview_news).performClick();
        drawerRow(main, 0).performClick();
        settle();
        assertTrue(main.isAtHome);
        assertEquals(Fragment_home.class, main.fragmentManager.findFragmentById(R.id.containerR_fragment).getClass());

        // On another page that has the drawer, row 0 starts MainActivity instead of switching a
        // fragment.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        openDrawer(about);
        drawerRow(about, 0).performClick();
        assertEquals(MainActivity.class.getName(), started(about));
    }

    /**
     * Row 7 checks for an update. When the server offers a newer version code, it toasts the
     * checking text, then the downloading text, opens the APK URL with ACTION_VIEW and sends the
     * user's token. With an equal version it reports the latest version. With no network it
     * refuses at once.
     */
    @Test
    public void drawerChecksForAnUpdate() throws Exception {
        MainActivity main = openMain();
        int installed = 9;   // the manifest's versionCode
        // installed + 1 = 10 is newer than the installed 9, so the download path is taken.
        server.setUpdate(installed + 1, server.url() + "/update.apk");
        openDrawer(main);
        drawerRow(main, 7).performClick();
        assertEquals(main.getString(R.string.checking), ShadowToast.getTextOfLatestToast());
        waitFor(shownToast(main.getString(R.string.downloadingLastVersion)));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/update.apk", view.getDataString());
        assertEquals(server.lastCall("/ab1/update").fields.get("token"), user().getString("token", null));

        // The same version code, 9 against 9, counts as up to date.
        server.setUpdate(installed, server.url() + "/update.apk");
        drawerRow(main, 7).performClick();
        waitFor(shownToast(main.getString(R.string.youHaveLatestVersion)));

        // With the active network info set to null, the no-internet toast is expected right after
        // the click, without waiting for a reply.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        drawerRow(main, 7).performClick();
        assertEquals(main.getString(R.string.notConnectedToInternet), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Gives waitFor a condition that becomes true once the latest toast's text equals the given
     * text. Because earlier toasts do not count, the wait ends only on this exact message.
     */
    private Callable<Boolean> shownToast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * A Firebase data message with type "1" and a url must start UpdaterService. Running that
     * service must save the file to the cache as update.apk and start an ACTION_VIEW install
     * intent with the APK MIME type and a content URI under the app's provider authority.
     */
    @Test
    public void anUpdatePushDownloadsTheFileAndOffersItForInstall() throws Exception {
        Bundle data = new Bundle();
        data.putString("type", "1");
        data.putString("url", server.url() + "/update.apk");
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The push handler is expected to start the service from the application context, so the
        // next started service is read from the application's shadow.
        final Intent service = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(UpdaterService.class.getName(), service.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1. The service then downloads in the
        // background, so the install intent is polled for afterwards.
        Robolectric.buildService(UpdaterService.class, service).create().startCommand(0, 1);
        final Intent[] install = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                install[0] = shadowOf((android.app.Application) context).getNextStartedActivity();
                return install[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        Uri uri = install[0].getData();
        assertEquals("com.cymetra.arbaeen.android.provider", uri.getAuthority());
        assertEquals("/cache/update.apk", uri.getPath());
        // The cached file must match UPDATE_APK byte for byte, so any truncated or altered
        // download fails the test.
        assertArrayEquals(StandInServer.UPDATE_APK, Files.readAllBytes(new File(context.getCacheDir(), "update.apk").toPath()));
    }

    /**
     * Each listed page must show its title and open the drawer, and its back button must finish
     * the activity.
     */
    @Test
    public void pagesShowTitleDrawerAndBack() {
        Class<?>[] pages = {AboutUsActivity.class, Activity_prerequisites.class};
        int[] titles = {R.string.about_us_activity, R.string.beforeYouGo};
        for (int i = 0; i < pages.length; i++) {
            // asSubclass narrows the Class<?> entry so buildActivity accepts it.
            Activity page = (Activity) Robolectric.buildActivity(pages[i].asSubclass(Activity.class)).setup().get();
            assertEquals(page.getString(titles[i]), ((TextView) page.findViewById(R.id.textview_pageTitle)).getText().toString());
            openDrawer(page);
            page.findViewById(R.id.imageButton_back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    /**
     * Each home button must start the page at the same index. The web pages then load URLs taken
     * from the stored Variable: support adds token, mobile, name and version code as query
     * parameters, while parking and radio load their URLs unchanged.
     */
    @Test
    public void homeButtonsOpenTheWebPagesWithTheirVariableUrls() throws Exception {
        MainActivity main = openMain();
        int[] buttons = {R.id.support, R.id.messages, R.id.parking, R.id.radio};
        Class<?>[] pages = {OnlineSupport.class, NotifyListActivity.class, activity_parking.class, activity_radio.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(pages[i].getName(), started(main));
        }

        // The expected URLs come from the same stored Variable that SchemaHelper provides, so the
        // test follows whatever values are stored.
        Variable variable = new SchemaHelper(context).getVariable();
        OnlineSupport support = Robolectric.buildActivity(OnlineSupport.class).setup().get();
        assertEquals(variable.API_Support + "?token=" + user().getString("token", null) + "&mobile=09121112233&name=Ali&ver="
                        + com.cymetra.arbaeen.android.util.Constants.CURRENT_VERSION_CODE(context),
                shadowOf((WebView) support.findViewById(R.id.SupportWebView)).getLastLoadedUrl());
        activity_parking parking = Robolectric.buildActivity(activity_parking.class).setup().get();
        assertEquals(variable.API_Parking, shadowOf((WebView) parking.findViewById(R.id.parkingWebView)).getLastLoadedUrl());
        activity_radio radio = Robolectric.buildActivity(activity_radio.class).setup().get();
        assertEquals(variable.API_Radio, shadowOf((WebView) radio.findViewById(R.id.RadioWebView)).getLastLoadedUrl());
    }

    /**
     * The message list must show three messages, with the first row's text and date as given.
     * After deleteUserData the list is empty, so the screen must toast messages_empty and finish
     * itself.
     */
    @Test
    public void theShippedMessagesAreListedAndAfterLogoutTheEmptyListCloses() throws Exception {
        NotifyListActivity list = Robolectric.buildActivity(NotifyListActivity.class).setup().get();
        final ListView listView = list.findViewById(R.id.listOfRequest);
        // The adapter is set only after the list loads, so the test waits for it before counting
        // rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listView.getAdapter() != null;
            }
        });
        assertEquals(3, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("کارت شناسایی خود را همیشه همراه داشته باشید", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("تاریخ: 1403/05/30", ((TextView) row.findViewById(R.id.date)).getText().toString());

        new SchemaHelper(context).deleteUserData();
        final NotifyListActivity empty = Robolectric.buildActivity(NotifyListActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return empty.isFinishing();
            }
        });
        assertEquals(empty.getString(R.string.messages_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void containerOpensWelcomeAndMainPages() {
        newUiContainer container = Robolectric.buildActivity(newUiContainer.class).setup().get();
        // android.R.id.content is the frame that holds the layout passed to setContentView. Its
        // first child is that layout's root, whose child 0 opens the welcome page and child 1
        // opens the main page.
        ViewGroup buttons = (ViewGroup) container.findViewById(android.R.id.content);
        buttons = (ViewGroup) buttons.getChildAt(0);
        buttons.getChildAt(0).performClick();
        assertEquals(Activity_welcome.class.getName(), started(container));
        buttons.getChildAt(1).performClick();
        assertEquals(MainActivity.class.getName(), started(container));
    }
}
