package com.cymetra.arbaeen.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: a fresh stand-in server, and waiting for the app's answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // Robolectric keeps the last sent SMS across tests
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The "user" preferences the newer screens read. */
    protected SharedPreferences user() {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /** A registered user on the server whose token and phone the app holds. */
    protected String signIn(String phone, String name) {
        String token = server.addUser(phone, name);
        user().edit().putString("token", token).putString("phone", phone).putString("name", name).apply();
        return token;
    }

    /** Signs in to the older screens through PIDHelp with a shipped pilgrim's ID and code: what it opens. */
    protected Intent signInOld(String id, String code) throws Exception {
        PIDHelp screen = Robolectric.buildActivity(PIDHelp.class).setup().get();
        ((EditText) screen.findViewById(R.id.PID)).setText(id);
        ((EditText) screen.findViewById(R.id.melicode)).setText(code);
        screen.findViewById(R.id.login).performClick();
        waitFor(() -> screen.findViewById(R.id.login).isEnabled());
        return shadowOf(screen).getNextStartedActivity();
    }

    /** An SMS from a national number reaching the phone (an SMS-DELIVER PDU, 3GPP, its text in UCS-2). */
    protected void receiveSms(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                  // no SMSC
        out.write(0x04);                  // SMS-DELIVER
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2)
            out.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
        out.write(0x00);                  // protocol
        out.write(0x08);                  // UCS-2
        out.write(new byte[]{0x52, 0x01, 0x02, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{out.toByteArray()});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive through it). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** The holder at position of a list laid out one row high and scrolled there (rows before it recycled). */
    protected static RecyclerView.ViewHolder shown(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Lets pending network calls and their callbacks finish. */
    protected void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
