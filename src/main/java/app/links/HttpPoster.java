/*
 * Sends one form-encoded POST and parses the whole reply body as a JSON object. post first lets
 * the httpposter.server system property replace the scheme, host and port. It then joins the
 * params into the body, writes it, reads the reply to its end and parses it. Any IOException or
 * JSONException is logged with the url actually used and becomes an empty JSONObject, so callers
 * always get a non-null result and cannot tell a failure from an empty reply.
 */
package app.links;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs form fields and reads the reply as JSON. The system property "httpposter.server"
 * (scheme, host and port, e.g. http://127.0.0.1:8080) sends every request to that server instead,
 * path and params kept; unset, the given address stands.
 */
public final class HttpPoster {

    public JSONObject post(String url, HashMap<String, String> params) {
        try {
            String server = System.getProperty("httpposter.server");
            if (server != null) {
                url = server + new URL(url).getFile();
            }
            StringBuilder body = new StringBuilder();
            // Pairs are joined in the HashMap's iteration order, which is unspecified; an empty
            // map still sends a POST with an empty body.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws an IOException here for an error status of 400 and above,
            // so such replies also come back as an empty object.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("HttpPoster", url, e);
            return new JSONObject();
        }
    }
}
