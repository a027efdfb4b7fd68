package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilenia.murlan.util.crypt.AESCryptingUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the time server with the requests ActivityInappBillUtil sends for a new account.
 */
public class TimeServerTest {

    private static final String ACCOUNT = "0123456789ABCDEF0123456789ABCDEF";

    private final File stringsXml = new File(TimeServer.STRINGS_XML);
    private Map<String, String> strings;
    private AESCryptingUtil aes;
    private TimeServer server;

    @Before
    public void startServer() throws Exception {
        strings = TimeServer.readStrings(stringsXml);
        aes = new AESCryptingUtil(strings.get("aes_crypt_iv"), strings.get("aes_crypt_key"));
        server = new TimeServer(0, stringsXml);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstGrantThenStoredMinutes() throws Exception {
        JSONObject first = post("get_first_time_url", "ti=" + ACCOUNT + "&pa=getTime");
        assertEquals(0, first.getInt("success"));
        assertEquals("getFirstTime", first.getString("action"));
        assertEquals("first_time_N", first.getJSONArray("time_obj").getJSONObject(0).getString("first_done_flag"));
        assertTrue(first.getJSONArray("time_obj").getJSONObject(0).isNull("time"));
        assertEquals("getTime", first.getString("post_action"));

        // The app grants its first minutes, marks the first time done, then uploads them.
        assertEquals("uploadTime", post("upload_first_time_url", "ti=" + ACCOUNT + "&pa=uploadTime").getString("post_action"));
        String t = AESCryptingUtil.bytesToHex(aes.encrypt("time_number_50"));
        assertEquals(0, post("upload_time_url", "ti=" + ACCOUNT + "&t=" + t).getInt("success"));

        JSONObject again = post("get_first_time_url", "ti=" + ACCOUNT + "&pa=getTime");
        assertEquals("first_time_Y", again.getJSONArray("time_obj").getJSONObject(0).getString("first_done_flag"));
        JSONObject time = post("get_time_url", "ti=" + ACCOUNT);
        assertEquals(0, time.getInt("success"));
        assertEquals("time_number_50", time.getJSONArray("time_obj").getJSONObject(0).getString("time"));
    }

    /** Posts the form as the app does, to the path of the url string, and decrypts the answer. */
    private JSONObject post(String urlName, String form) throws Exception {
        URL url = new URL("http", "localhost", server.getPort(), new URL(strings.get(urlName)).getPath());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(new String(aes.decrypt(answer), StandardCharsets.UTF_8));
    }
}
