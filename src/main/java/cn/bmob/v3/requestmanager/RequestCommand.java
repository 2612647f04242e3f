package cn.bmob.v3.requestmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import a.ApiRequest;

import cn.bmob.v3.listener.XListener;

import com.bmob.utils.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import g.ConfigStore;

import i.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends ApiRequests: posts the sealed params to the request's URL on a background thread and
 * answers the listener on the main thread. Replies are {"code":..,"message":..,"data":..};
 * code 200 is success.
 */
public class RequestCommand {

    /**
     * The host that ApiRequest names in the secret URL; the "api" setting, or by default
     * ApiRequest.DEFAULT_BASE, stands in for it.
     */
    private static final String FIXED_HOST = "http://open.bmob.cn";

    /** Code of a request that got no reply. */
    private static final int NETWORK_ERROR = 9010;

    private final Context context;
    /**
     * Every listener call goes through this handler, so all answers arrive on the main thread in
     * posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RequestCommand(Context context) {
        this.context = context;
    }

    public static RequestCommand create(Context context) {
        return new RequestCommand(context);
    }

    /**
     * When no secret key is stored, sends the secret request first, stores the key it brings
     * and seals the request with it; then sends the request.
     */
    public void execute(final ApiRequest request, final XListener listener) {
        // onStart is posted before the thread starts. Posts run in order, so it always comes
        // before any answer.
        mainHandler.post(listener::onStart);
        new Thread(() -> {
            try {
                ConfigStore store = new ConfigStore(context);
                JsonObject reply = null;
                // An empty stored key means no secret has been fetched yet.
                if (store.getValue("secretKey", "").length() == 0) {
                    Map<String, Object> extras = new HashMap<String, Object>();
                    extras.put("params", new JSONObject());
                    // This goes to FIXED_HOST, which post() rewrites to the "api" setting.
                    reply = post(new ApiRequest(context, 1, "api", FIXED_HOST + "/8/secret", extras));
                    // If the secret request fails, its reply goes to the listener, and the
                    // original request is never sent.
                    if (reply.get("code").getAsInt() == 200) {
                        store.put("secretKey", reply.getAsJsonObject("data").get("secretKey").getAsString());
                        // signedParams holds "" (or "&&" and the file name) until now
                        request.signedParams = request.buildSign(context) + request.signedParams;
                        reply = null;
                    }
                }
                if (reply == null) {
                    reply = post(request);
                }
                final JsonObject answer = reply;
                // A reply code other than 200 reaches onFailure with the server's own code and
                // message.
                mainHandler.post(() -> {
                    if (answer.get("code").getAsInt() == 200) {
                        listener.onSuccess(answer.get("data"));
                    } else {
                        listener.onFailure(answer.get("code").getAsInt(), answer.get("message").getAsString());
                    }
                });
            } catch (final Exception e) {
                mainHandler.post(() -> listener.onFailure(NETWORK_ERROR, e.toString()));
            }
            // Posted after the answer, so onFinish comes last on both paths.
            mainHandler.post(listener::onFinish);
        }).start();
    }

    private JsonObject post(ApiRequest request) throws Exception {
        String url = request.url;
        if (url.startsWith(FIXED_HOST)) {
            url = new ConfigStore(context).getValue("api", ApiRequest.DEFAULT_BASE) + url.substring(FIXED_HOST.length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting may take 15 s and each read 30 s before the request fails with 9010.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            // The body is exactly the sealed params, UTF-8 encoded.
            out.write(request.signedParams.getBytes(Constants.CHARSET));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            StreamUtils.copy(in, body);
            in.close();
            return JsonParser.parseString(body.toString(Constants.CHARSET)).getAsJsonObject();
        } finally {
            // Disconnected even when writing or reading throws.
            connection.disconnect();
        }
    }
}
