package com.cymetra.arbaeen.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Activities.Activity_newsAndMemories;
import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Memories (new, remove, tabs, detail and edit) and news, from the main screen's tabs. */
public class MemoriesTest extends AppTest {

    /**
     * Phone number of the signed-in user, and the owner passed to addPost for that user's own
     * memories.
     */
    static final String ME = "09120000001";
    /** 1 Farvardin 1403 (0-based month 0) is 20 March 2024; the forms keep 01:01 of that day. */
    static final long NOWRUZ_1403 = new DateTime(2024, 3, 20, 1, 1).getMillis();

    /**
     * Seeds one own post and one by another user, so the my-memories list must show only the own
     * one before the new memory is added after it.
     */
    @Test
    public void newMemoryIsSavedAndHighlightedInMyMemories() throws Exception {
        signIn(ME, "Ali");
        server.addPost(ME, "old", "earlier", null, false);
        server.addPost("09120000003", "s", "someone else's", null, false);
        MainActivity main = openTab(R.id.imageview_addMemory);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // A count of 1 proves the other user's post was left out of the t=3 listing.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("3", server.lastCall("/ab1/post").fields.get("t"));

        text(main, R.id.edittext_title, "Karbala");
        text(main, R.id.edittext_memoryDescription, "walking  ");
        main.findViewById(R.id.textview_hashtagMemory).performClick();
        // The typed text ends in two spaces, but only one space is left before the tag, so this
        // expectation pins the exact spacing the hashtag tap produces.
        assertEquals("walking #خاطره ", text(main, R.id.edittext_memoryDescription));
        main.findViewById(R.id.containerR_addDate).performClick();
        // Year 1403, month index 0, day 1 must give the NOWRUZ_1403 millis that the request is
        // checked against below.
        pickDate(main, 1403, 0, 1);
        byte[] photo = StandInServer.png(0x3366CC);
        pickPhoto(main, photo);
        main.findViewById(R.id.button_save).performClick();

        // Saving is asynchronous, so the test waits for the list to grow instead of asserting
        // right after the click.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        StandInServer.Call call = server.lastCall("/ab1/new_post");
        assertEquals("Karbala", call.fields.get("title"));
        assertEquals("walking #خاطره ", call.fields.get("text"));
        assertEquals(String.valueOf(NOWRUZ_1403), call.fields.get("date"));
        assertArrayEquals(photo, call.files.get("photo"));
        // Both fields are empty only after a successful answer, which shows the form is cleared
        // after saving.
        assertEquals("", text(main, R.id.edittext_memoryDescription));
        assertEquals("", text(main, R.id.edittext_title));
        // The new memory sits at adapter position 1, after the earlier post at 0.
        View row = row(list, 1);
        assertEquals("walking #خاطره ", ((TextView) row.findViewById(R.id.textview_description)).getText().toString());
        assertEquals("1403/01/01", ((TextView) row.findViewById(R.id.textview_date)).getText().toString());
        // the added row was flashed (red fading to 250,250,250); the earlier one keeps its colour
        assertEquals(Color.rgb(250, 250, 250), ((ColorDrawable) row.getBackground()).getColor());
        // The expected colour is read from the resource so the check follows the app's theme
        // value.
        assertEquals(context.getColor(R.color.cardBackground), ((ColorDrawable) row(list, 0).getBackground()).getColor());
    }

    /**
     * The first half checks that a blank description is refused locally, and the second half
     * checks that a dated save does not leave its date behind for the next one.
     */
    @Test
    public void newMemoryWithoutDateIsDatedNowAndEmptyDescriptionIsRefused() throws Exception {
        signIn(ME, "Ali");
        MainActivity main = openTab(R.id.imageview_addMemory);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits for the initial listing so the later lastCall checks on /ab1/new_post are not
        // mixed up with loading.
        waitFor(() -> server.lastCall("/ab1/post") != null);

        text(main, R.id.edittext_title, "no text");
        main.findViewById(R.id.button_save).performClick();
        settle();
        assertEquals(context.getString(R.string.fragment_myMemories_fillRequired), ShadowToast.getTextOfLatestToast());
        // No new_post call at all, so the refusal happened before any request.
        assertNull(server.lastCall("/ab1/new_post"));

        // a first memory with a picked date, then a second one without: that one is dated now
        text(main, R.id.edittext_memoryDescription, "first");
        main.findViewById(R.id.containerR_addDate).performClick();
        pickDate(main, 1403, 0, 1);
        main.findViewById(R.id.button_save).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Taken after the first save finished, so the second memory's date must fall between this
        // and the check below.
        long before = System.currentTimeMillis();
        text(main, R.id.edittext_memoryDescription, "second");
        main.findViewById(R.id.button_save).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        long date = Long.parseLong(server.lastCall("/ab1/new_post").fields.get("date"));
        // The exact millisecond is not known, so the date is checked to lie within the interval
        // around the save.
        assertTrue("dated " + date, date >= before && date <= System.currentTimeMillis());
    }

    @Test
    public void removeMemory() throws Exception {
        String token = signIn(ME, "Ali");
        String first = server.addPost(ME, "one", "first memory", null, false);
        String second = server.addPost(ME, "two", "second memory", null, false);
        MainActivity main = openTab(R.id.imageview_addMemory);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Row 0 holds the first seeded post.
        row(list, 0).findViewById(R.id.imageButton_remove).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(context.getString(R.string.fragment_myMemories_removed), ShadowToast.getTextOfLatestToast());
        // Reading the post back through the server gives an empty array, which proves the server
        // deleted it and not only the row.
        assertEquals(0, post(token, first).size());
        // Lets the adapter rebind so row 0 now shows the remaining memory.
        settle();
        assertEquals("second memory", ((TextView) row(list, 0).findViewById(R.id.textview_description)).getText().toString());

        // removed meanwhile from another phone: the server refuses, the row stays
        http("/ab1/post", "t", "5", "token", token, "id", second);
        row(list, 0).findViewById(R.id.imageButton_remove).performClick();
        waitFor(() -> context.getString(R.string.fragment_myMemories_notRemoved).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the row is still listed, so a failed remove does not drop it locally.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The main screen with a new memory being saved, its answer not yet in. */
    private ActivityController<MainActivity> savingAMemory() throws Exception {
        // Unlike openTab, location is not granted here, so each caller decides whether the
        // permission is already held.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        screen.get().findViewById(R.id.imageview_addMemory).performClick();
        settle();
        text(screen.get(), R.id.edittext_memoryDescription, "on the road");
        // Returns right after the click, so the caller can change the activity's lifecycle before
        // the server answers.
        screen.get().findViewById(R.id.button_save).performClick();
        return screen;
    }

    @Test
    public void closingTheScreenWhileAMemorySavesKeepsIt() throws Exception {
        String token = signIn(ME, "Ali");
        // Granted before savingAMemory, which does not grant it itself.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> screen = savingAMemory();
        // the user leaves, and the screen is closed, before the answer comes
        screen.pause().stop().destroy();
        // The request still reaches the server after destroy.
        waitFor(() -> server.lastCall("/ab1/new_post") != null);
        settle();
        // Lists my memories directly with t=3 to prove the server holds exactly one memory.
        String held = new String(http("/ab1/post", "t", "3", "token", token), StandardCharsets.UTF_8);
        assertEquals(1, JsonParser.parseString(held).getAsJsonObject().getAsJsonArray("message").size());
    }

    @Test
    public void leavingTheAppWhileAMemorySavesShowsItOnReturn() throws Exception {
        signIn(ME, "Ali");
        ActivityController<MainActivity> screen = savingAMemory();
        // Stopped but not destroyed, so the same activity instance is brought back.
        screen.pause().stop(); // Home, before the answer comes
        waitFor(() -> server.lastCall("/ab1/new_post") != null);
        settle();
        // On resume the list must show the memory whose answer came while the screen was stopped.
        screen.start().resume();
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void removeTakesTheTappedMemoryEvenWhenItsRowWasScrolledAway() throws Exception {
        String token = signIn(ME, "Ali");
        String first = server.addPost(ME, "t", "memory 0", null, false);
        // Eight posts owned by the user, with the first id kept to check that exactly that one is
        // deleted.
        for (int i = 1; i < 8; i++) server.addPost(ME, "t", "memory " + i, null, false);
        MainActivity main = openTab(R.id.imageview_addMemory);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        // The holder of the row being removed is taken before the click, while it shows memory 0.
        RecyclerView.ViewHolder row0 = shown(list, 0);
        row0.itemView.findViewById(R.id.imageButton_remove).performClick();
        // the user scrolls down before the answer comes, and the row's holder is reused
        for (int i = 1; i < 8; i++) shown(list, i);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        // The server lost the tapped memory, not whatever the reused holder showed when the answer
        // arrived.
        assertEquals(0, post(token, first).size());
        // The remaining rows are memories 1 to 7 in order, so no other row was dropped in its
        // place.
        for (int i = 0; i < 7; i++)
            assertEquals("memory " + (i + 1), ((TextView) shown(list, i).itemView.findViewById(R.id.textview_description)).getText().toString());
    }

    @Test
    public void memoriesTabsListAllTopAndFriendsMemories() throws Exception {
        signIn(ME, "Ali");
        // addUser returns the friend's token, which is used below to post as that friend.
        String friend = server.addUser("09120000002", "Reza");
        server.makeFriends(ME, "09120000002");
        server.addUser("09120000003", "Sara");
        // The friend's memory is created through the same new_post form the app uses, dated
        // NOWRUZ_1403.
        http("/ab1/new_post", "token", friend, "title", "t", "text", "friend's walk", "latlong", "1,1",
                "date", String.valueOf(NOWRUZ_1403));
        // The last argument marks this post as a top memory.
        server.addPost("09120000003", "s", "top memory", null, true);
        MainActivity main = openTab(R.id.imageview_memories);

        RecyclerView all = main.findViewById(R.id.recyclerView1);
        RecyclerView top = main.findViewById(R.id.recyclerView2);
        // The all list holds the friend's and the top memory, and the top list holds only the top
        // one; the user has no posts of their own.
        waitFor(() -> all.getAdapter().getItemCount() == 2 && top.getAdapter().getItemCount() == 1);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The friends list is checked only after paging to index 2.
        settle();
        RecyclerView friends = main.findViewById(R.id.recyclerView3);
        waitFor(() -> friends.getAdapter().getItemCount() == 1);
        settle();
        View row = row(friends, 0);
        assertEquals("friend's walk", ((TextView) row.findViewById(R.id.textview_description)).getText().toString());
        assertEquals("Reza", ((TextView) row.findViewById(R.id.textview_name)).getText().toString());
        assertEquals("1403/01/01", ((TextView) row.findViewById(R.id.textview_date)).getText().toString());
        assertEquals("top memory", ((TextView) row(top, 0).findViewById(R.id.textview_description)).getText().toString());
        // Each list has items, so none of the three placeholders may show.
        for (int id : new int[]{R.id.containerR_placeholder, R.id.containerR_placeholder2, R.id.containerR_placeholder3})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }

    @Test
    public void memoriesTabsShowTheirPlaceholdersWhenEmpty() throws Exception {
        signIn(ME, "Ali");
        // Not from a friend and not marked top, so it appears only in the all list.
        server.addPost("09120000003", "s", "not a friend's", null, false);
        MainActivity main = openTab(R.id.imageview_memories);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        RecyclerView all = main.findViewById(R.id.recyclerView1);
        // Waits for three /ab1/post calls in total, so the empty lists have their answers before
        // their placeholders are checked.
        waitFor(() -> all.getAdapter().getItemCount() == 1 && postCalls() == 3);
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.containerR_placeholder).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerR_placeholder2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerR_placeholder3).getVisibility());
    }

    @Test
    public void memoryDetailAndEdit() throws Exception {
        String token = signIn(ME, "Ali");
        String id = server.addPost(ME, "Najaf", "at the shrine", StandInServer.png(0xAA0000), false);
        Activity_newsAndMemories detail = openMemory(0);
        // The edit button shows only after the app learns the post is editable, so it marks the
        // end of loading.
        waitFor(() -> detail.findViewById(R.id.button_edit).getVisibility() == View.VISIBLE);
        assertEquals("Najaf", text(detail, R.id.textview_title));
        assertEquals("at the shrine", text(detail, R.id.textview_description));
        // Opening the detail reads the post with t=4.
        assertEquals("4", server.lastCall("/ab1/post").fields.get("t"));
        waitFor(() -> server.lastCall("/ab1/photo") != null);
        // The photo is fetched by the id that the server stored for this post.
        assertEquals(post(token, id).get(0).getAsJsonObject().get("photo").getAsString(),
                server.lastCall("/ab1/photo").fields.get("id"));

        detail.findViewById(R.id.button_edit).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.edit_post_container).getVisibility());
        assertEquals("Najaf", text(detail, R.id.edittext_title));
        assertEquals("at the shrine", text(detail, R.id.edittext_memoryDescription));
        text(detail, R.id.edittext_title, "Najaf at night");
        text(detail, R.id.edittext_memoryDescription, "lights");
        detail.findViewById(R.id.containerR_addDate).performClick();
        pickDate(detail, 1403, 0, 1);
        byte[] photo = StandInServer.png(0x00AA00);
        // storage allowed before: on this screen an answer to the ask opens nothing by itself
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickPhoto(detail, photo);
        // Submits the title, text, date and photo together.
        detail.findViewById(R.id.button_submit).performClick();

        // The screen closes itself after a successful update.
        waitFor(detail::isFinishing);
        // The update is sent with t=7.
        assertEquals("7", server.lastCall("/ab1/post").fields.get("t"));
        JsonObject held = post(token, id).get(0).getAsJsonObject();
        assertEquals("Najaf at night", held.get("title").getAsString());
        assertEquals("lights", held.get("text").getAsString());
        assertEquals(NOWRUZ_1403, held.get("date").getAsLong());
        assertEquals(context.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
        // The photo now stored on the server has exactly the picked bytes.
        assertArrayEquals(photo, http("/ab1/photo?id=" + held.get("photo").getAsString()));
    }

    @Test
    public void onlyTheCreatorEditsAndAnEmptyDescriptionIsRefused() throws Exception {
        signIn(ME, "Ali");
        server.addUser("09120000003", "Sara");
        server.addPost("09120000003", "s", "hers", null, false);
        Activity_newsAndMemories others = openMemory(0);
        // Waits both for the is_editable answer and for the waiting dialog to be dismissed, so the
        // hidden edit button is the final state.
        waitFor(() -> server.lastCall("/ab1/is_editable") != null && waiting(others) == null);
        assertEquals("hers", text(others, R.id.textview_description));
        assertEquals(View.GONE, others.findViewById(R.id.button_edit).getVisibility());

        server.addPost(ME, "mine", "my text", null, false);
        // The all list now holds the other user's post at 0 and the user's own at 1.
        Activity_newsAndMemories mine = openMemory(1);
        waitFor(() -> mine.findViewById(R.id.button_edit).getVisibility() == View.VISIBLE);
        mine.findViewById(R.id.button_edit).performClick();
        // Only spaces, which must count as empty.
        text(mine, R.id.edittext_memoryDescription, "   ");
        mine.findViewById(R.id.button_submit).performClick();
        settle();
        assertEquals(context.getString(R.string.fragment_myMemories_fillRequired), ShadowToast.getTextOfLatestToast());
        // The last /ab1/post call is still the t=4 read, so no update was sent.
        assertEquals("4", server.lastCall("/ab1/post").fields.get("t"));
        assertFalse(mine.isFinishing());
        // The waiting dialog is gone after a local refusal, not only after an answer.
        assertNull("the waiting dialog is gone", waiting(mine));
    }

    @Test
    public void newsListAndDetail() throws Exception {
        signIn(ME, "Ali");
        server.addNews("Road open", "The road to Karbala is open", StandInServer.png(0x123456));
        MainActivity main = openTab(R.id.imageview_news);
        RecyclerView list = main.findViewById(R.id.recyclerViewNews);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        settle();
        View row = row(list, 0);
        assertEquals("Road open", ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
        row.findViewById(R.id.cardContainer).performClick();

        // Robolectric records the started intent without launching it, so the test builds the
        // detail screen from that intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("news", next.getStringExtra("type"));
        Activity_newsAndMemories detail = Robolectric.buildActivity(Activity_newsAndMemories.class, next).setup().get();
        assertEquals(context.getString(R.string.newsDetails), text(detail, R.id.textview_pageTitle));
        assertEquals("Road open", text(detail, R.id.textview_title));
        assertEquals("The road to Karbala is open", text(detail, R.id.textview_description));
        waitFor(() -> server.lastCall("/ab1/photo") != null);
        // The photo request uses the id passed in the intent's "photo" extra.
        assertEquals(next.getStringExtra("photo"), server.lastCall("/ab1/photo").fields.get("id"));
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen of a user who allowed location before, with the tab of icon chosen. */
    private MainActivity openTab(int icon) throws Exception {
        // Granted so that the main screen does not stop to ask for location.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Switches to the tab whose icon was given, then settle lets the tab's first load start.
        main.findViewById(icon).performClick();
        settle();
        return main;
    }

    /** Taps the row of the all-memories page and opens the detail screen it starts. */
    private Activity_newsAndMemories openMemory(int position) throws Exception {
        MainActivity main = openTab(R.id.imageview_memories);
        RecyclerView all = main.findViewById(R.id.recyclerView1);
        // Waits until the list has a row at the requested position before tapping it.
        waitFor(() -> all.getAdapter().getItemCount() > position);
        settle();
        row(all, position).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("memory", next.getStringExtra("type"));
        // The started intent is only recorded, so it is opened here with setup, which runs the
        // create, start and resume steps.
        return Robolectric.buildActivity(Activity_newsAndMemories.class, next).setup().get();
    }

    /**
     * Counts every recorded /ab1/post call, whatever its t value.
     */
    private int postCalls() {
        int n = 0;
        for (StandInServer.Call call : server.calls()) if (call.path.equals("/ab1/post")) n++;
        return n;
    }

    private static View row(RecyclerView list, int position) {
        // Forces a layout in a fixed 480 by 4000 area so that holders exist for the visible
        // positions; a position outside that area has no holder and the call fails with a
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The getter and setter share a name and differ only by the value argument.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void text(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /**
     * Null once the "waiting" dialog fragment has been dismissed.
     */
    private static android.support.v4.app.Fragment waiting(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("waiting");
    }

    /** Sets the shown Persian date picker to year/month (0-based)/day and presses OK. */
    private void pickDate(Activity activity, int year, int month, int day) throws Exception {
        settle();
        // The picker dialog fragment is only findable after pending fragment transactions run.
        activity.getFragmentManager().executePendingTransactions();
        // The picker fragment is tagged with the R.string.date text.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag(activity.getString(R.string.date));
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        // The pickers are collected in view-tree order, which this helper takes as year, month and
        // day.
        collect(dialog.getWindow().getDecorView(), pickers);
        pickers.get(0).setValue(year);
        pickers.get(1).setValue(month);
        pickers.get(2).setValue(day);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * A depth-first walk; a NumberPicker is matched before the ViewGroup test, so its own children
     * are not searched.
     */
    private static void collect(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) pickers.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), pickers);
    }

    /** Taps "add photo", allows storage when asked, and answers the picker with the photo's file. */
    private void pickPhoto(Activity activity, byte[] png) throws Exception {
        activity.findViewById(R.id.containerL_addPhoto).performClick();
        // nanoTime makes the name unique when a test picks more than one photo.
        File file = new File(context.getCacheDir(), "photo" + System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png);
        out.close();
        ShadowActivity.IntentForResult next;
        // Each started-for-result intent that is not the content picker is taken as a permission
        // request, granted and answered, until the picker appears or nothing more was started.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null
                && !Intent.ACTION_GET_CONTENT.equals(next.intent.getAction())) {
            // the system's permission screen: the user allows
            String[] asked = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf((Application) context).grantPermissions(asked);
            shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        // Null here means the loop ran out of started intents without reaching the picker.
        assertNotNull("the photo picker opened", next);
        // The picker's answer carries the file URI as its data.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    /** Another client of the server (the user's other phone, a friend's phone): the answer's bytes. */
    private byte[] http(String path, String... fields) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // Fields come in name/value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        Request.Builder request = new Request.Builder().url(server.url() + path);
        // Without fields the request stays a GET, as used to download a photo by id.
        if (fields.length > 0) request.post(body.build());
        // try-with-resources closes the response after its body is read.
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().bytes();
        }
    }

    /** The post as the server holds it now (post t=4): an empty array once it is gone. */
    private JsonArray post(String token, String id) throws Exception {
        // Reads one post with t=4 and returns the "message" array of the JSON answer.
        String answer = new String(http("/ab1/post", "t", "4", "token", token, "id", id), StandardCharsets.UTF_8);
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("message");
    }
}
