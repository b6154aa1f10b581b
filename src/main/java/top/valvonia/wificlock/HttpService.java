/*
 * Sends one form-encoded POST and returns the response body decoded as UTF-8. Parameters arrive as
 * name:value strings and are URL-encoded into a body such as a=1&b=2 before the connection is
 * opened.
 */
package top.valvonia.wificlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP请求
 */
public class HttpService {

    /**
     * 以POST表单发送参数（每个参数写作 名称:值），返回响应内容。
     */
    public static String request(String url, String[] params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (String param : params) {
            // Limit 2 splits at the first colon only, e.g. "t:12:30" gives name t and value 12:30;
            // a parameter with no colon leaves pair[1] missing and throws
            // ArrayIndexOutOfBoundsException.
            String[] pair = param.split(":", 2);
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair[0], "UTF-8")).append('=').append(URLEncoder.encode(pair[1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HttpURLConnection throws an IOException here for error status codes, so callers get
            // an exception rather than an error body.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
