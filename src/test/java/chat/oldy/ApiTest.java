package chat.oldy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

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
        server = ChatServer.start().configure(Notices.prefs(context));
        api = new Api(context);
    }

    @After public void stop() { server.stop(); }

    JSONObject signup(String handle, JSONObject identity) throws Exception {
        return api.call("/signup", Crypto.publicProfile(identity).put("handle", handle).put("name", "Анна"), "");
    }

    @Test public void takenHandleIsRefusedWithTheServersError() throws Exception {
        JSONObject identity = Crypto.newIdentity();
        JSONObject anna = signup("anna", identity);
        assertFalse(api.call("/handles?handle=anna", null, "").optBoolean("available"));
        // The public record comes back as the key owner published it.
        assertEquals(Crypto.fingerprint(identity), Crypto.fingerprint(api.publicProfile("anna", anna.getString("token"))));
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
        String pin = Crypto.hex(MessageDigest.getInstance("SHA-256").digest(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)).getPublicKey().getEncoded()));
        HttpsURLConnection good = (HttpsURLConnection) new URL(server.url() + "/legal/info").openConnection();
        good.setSSLSocketFactory(Api.pinnedFactory("https://127.0.0.1", pin));
        assertEquals(200, good.getResponseCode());
        HttpsURLConnection bad = (HttpsURLConnection) new URL(server.url() + "/legal/info").openConnection();
        bad.setSSLSocketFactory(Api.pinnedFactory("https://127.0.0.1", (pin.charAt(0) == '0' ? "1" : "0") + pin.substring(1)));
        try {
            bad.getResponseCode();
            fail();
        } catch (SSLException expected) {}
    }
}
