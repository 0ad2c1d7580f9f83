/*
 * Exercises Api and the sign-up flow against a ChatServer started for each test. Before each test
 * the server is configured into the app's preferences, and Api is built on the same context. The
 * tests cover a taken handle, a revoked session, certificate pinning, and two phones that find
 * each other and exchange a text. Each test stops the server and clears ChatService.shared when it
 * ends.
 */
package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import chat.oldy.stubs.ChatServer;

import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiTest {
    ChatServer server;
    Context context;
    Api api;

    @Before public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server is configured into the preferences before Api is made;
        // pinnedFactoryAcceptsOnlyThePinnedKey reads its api_cert back from those preferences.
        server = ChatServer.start().configure(Notices.prefs(context));
        api = new Api(context);
    }

    /**
     * Clearing ChatService.shared keeps a vault that one test made current from carrying into the
     * next test.
     */
    @After public void stop() { ChatService.shared = null; server.stop(); }

    /**
     * Signs up handle with the public profile of identity; the empty last argument is the token,
     * since no session exists yet.
     */
    JSONObject signup(String handle, JSONObject identity) throws Exception {
        return api.call("/signup", Crypto.publicProfile(identity).put("handle", handle).put("name", "Анна"), "");
    }

    @Test public void takenHandleIsRefusedWithTheServersError() throws Exception {
        JSONObject identity = Crypto.newIdentity();
        JSONObject anna = signup("anna", identity);
        // After the first sign-up, the handle check reports anna as no longer available.
        assertFalse(api.call("/handles?handle=anna", null, "").optBoolean("available"));
        // The public record comes back as the key owner published it.
        assertEquals(Crypto.fingerprint(identity), Crypto.fingerprint(api.publicProfile("anna", anna.getString("token"))));
        // A second sign-up with a fresh key must fail with status 409 and code HANDLE_TAKEN, which
        // Api.message turns into the localised text.
        try {
            signup("anna", Crypto.newIdentity());
            fail();
        } catch (Api.Failure failure) {
            assertEquals(409, failure.status);
            assertEquals("HANDLE_TAKEN", failure.code);
            assertEquals(I18n.t("Этот ник уже занят"), Api.message(failure));
        }
    }

    @Test public void revokedSessionIsRefusedWith401() throws Exception {
        String token = signup("boris", Crypto.newIdentity()).getString("token");
        JSONArray items = api.call("/sessions", new JSONObject().put("device", "Pixel").put("platform", "Android 15"), token)
                .getJSONArray("items");
        // The only listed session is the caller's own, so revoking it invalidates the token that
        // /me then uses.
        assertTrue(items.getJSONObject(0).optBoolean("current"));
        api.call("/sessions/revoke", new JSONObject().put("id", items.getJSONObject(0).getString("id")), token);
        try {
            api.call("/me", null, token);
            fail();
        } catch (Api.Failure failure) {
            assertEquals(401, failure.status);
        }
    }

    @Test public void pinnedFactoryAcceptsOnlyThePinnedKey() throws Exception {
        byte[] der = Base64.getDecoder().decode(Notices.prefs(context).getString("api_cert", ""));
        // The pin is the hex SHA-256 of the certificate's encoded public key, not of the whole
        // certificate.
        String pin = Crypto.hex(MessageDigest.getInstance("SHA-256").digest(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey().getEncoded()));
        HttpsURLConnection good = (HttpsURLConnection) new URL(server.url() + "/legal/info").openConnection();
        good.setSSLSocketFactory(Api.pinnedFactory("https://127.0.0.1", pin));
        assertEquals(200, good.getResponseCode());
        HttpsURLConnection bad = (HttpsURLConnection) new URL(server.url() + "/legal/info").openConnection();
        // Changing the first hex digit (0 becomes 1, anything else becomes 0) gives a pin that
        // differs in exactly one character, and the handshake must reject it with SSLException.
        bad.setSSLSocketFactory(Api.pinnedFactory("https://127.0.0.1", (pin.charAt(0) == '0' ? "1" : "0") + pin.substring(1)));
        try {
            bad.getResponseCode();
            fail();
        } catch (SSLException expected) {}
    }

    @Test public void twoAccountsFromTheSignUpFormFindEachOtherAndATextArrives() throws Exception {
        ChatService.shared = null;
        MainActivity a = MainActivityTest.home().get();
        // The second phone starts signed out and signs up through the same form.
        ChatService.shared = Vault.guest(context);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.submit(b, "boris_7");
        MainActivityTest.await(() -> b.screen.equals("chats"));
        // Each finds the other by handle through the screen's "find a person" sheet, which pins the keys.
        for (MainActivity phone : new MainActivity[]{b, a}) {
            String other = phone == a ? "boris_7" : "anna_92";
            phone.findPeer();
            ((EditText) PeopleTest.sheet(phone).findViewWithTag("find-peer-input")).setText("@" + other);
            PeopleTest.sheet(phone).findViewWithTag("find-peer-submit").performClick();
            // The wait ends only once the peer is stored in the phone's vault and the sheet shows
            // its Чат entry.
            PeopleTest.await(() -> phone.vault.peer(other) != null && PeopleTest.find(PeopleTest.sheet(phone), "Чат") != null);
        }
        ((View) PeopleTest.find(PeopleTest.sheet(a), "Чат").getParent()).performClick();
        assertEquals("boris_7", a.chat);
        // Anna's phone is online: the composer's text leaves through her delivery service.
        ChatService.shared = a.vault;
        String id = ChatScreenTest.say(a, "Привет, Борис");
        // ChatService runs with Anna's vault current until DeliveryTest.sent sees the message; the
        // service is then destroyed before the test switches to Boris's phone.
        var service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        PeopleTest.await(() -> DeliveryTest.sent(a.vault, id));
        service.destroy();
        // Boris's phone takes the push's event id; the same phone reinstalled restores it from history.
        ChatService.shared = b.vault;
        // The server's most recent push belongs to this message and is addressed to boris_7.
        JSONObject push = server.pushes.get(server.pushes.size() - 1);
        assertEquals("boris_7", push.getString("nick"));
        // Boris's vault lacks the message until the push event is handled, so the next assertion
        // shows that PushDelivery.event brought it in.
        assertFalse(b.vault.has(id));
        assertTrue(PushDelivery.event(context, push.getString("event")));
        assertEquals("Привет, Борис", b.vault.message(id).getString("text"));
        // A new vault with the same handle, token and identity plays the reinstalled phone; after
        // one pass of HistoryRestore, which returns false here, it holds the text.
        Vault restored = Vault.create(context, "boris_7", b.vault.token(), b.vault.identity());
        assertFalse(new HistoryRestore().pass(api, restored, () -> {}));
        assertEquals("Привет, Борис", restored.message(id).getString("text"));
    }
}
