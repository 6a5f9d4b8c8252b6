package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** The stand-in's own rules: sign-in, the activation gate and the book centre's paging. */
public class ServerStandInTest {

    private static JsonObject post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(ServerStandIn.start() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(ServerStandIn.readAll(c.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String encoded(String name, String pwd) {
        return Base64.getEncoder().encodeToString((name + pwd).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void signInActivationAndPaging() throws Exception {
        assertEquals("1", post("/LoginServlet", "clientid", "c", "username", "student01", "password", encoded("student01", "wrong")).get("state").getAsString());
        JsonObject login = post("/LoginServlet", "clientid", "c", "username", "student01", "password", encoded("student01", "pass5678"));
        assertEquals("0", login.get("state").getAsString());
        JsonObject r = login.getAsJsonObject("result");
        JsonObject session = post("/saas/auth/accessToken.json", "ticket", r.get("ticket").getAsString(), "code", r.get("code").getAsString(),
                "user_id", r.get("userid").getAsString(), "client_id", "k");
        String token = session.getAsJsonObject("dataMap").get("access_token").getAsString();
        // a ticket serves once
        assertNotEquals(110, post("/saas/auth/accessToken.json", "ticket", r.get("ticket").getAsString(), "code", r.get("code").getAsString(),
                "user_id", r.get("userid").getAsString()).get("_APP_RESULT_OPT_CODE").getAsInt());

        // 1001004 needs a code: no download before, a wrong code is refused, the right one unlocks it
        assertEquals(0, post("/saas/tbuser/save.json", "textbookId", "1001004", "access_token", token).get("returnFlag").getAsInt());
        assertEquals(2, post("/saas/textbook/activeBook.json", "book_id", "1001004", "code", "SX1A-7Q2M-K9", "access_token", token).get("errno").getAsInt());
        assertEquals(0, post("/saas/textbook/activeBook.json", "book_id", "1001004", "code", "SX1B-6D3R-M2", "access_token", token).get("errno").getAsInt());
        assertEquals(1, post("/saas/tbuser/save.json", "textbookId", "1001004", "access_token", token).get("returnFlag").getAsInt());
        assertEquals(401, post("/saas/tbuser/save.json", "textbookId", "1001004", "access_token", "forged").get("_APP_RESULT_OPT_CODE").getAsInt());

        JsonObject page1 = post("/saas/textbook/query.json", "rkxd", "2", "pageno", "1", "pagesize", "5").getAsJsonObject("data");
        JsonObject page2 = post("/saas/textbook/query.json", "rkxd", "2", "pageno", "2", "pagesize", "5").getAsJsonObject("data");
        assertEquals(5, page1.getAsJsonArray("list").size());
        assertEquals(page1.get("total").getAsInt() - 5, page2.getAsJsonArray("list").size());
        assertTrue(!page1.getAsJsonArray("list").contains(page2.getAsJsonArray("list").get(0)));
    }
}
