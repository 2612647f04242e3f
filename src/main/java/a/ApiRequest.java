package a;

import android.content.Context;
import android.os.Build;

import g.AppInfo;
import g.ConfigStore;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the parameters and signature of a request to the Bmob REST API.
 */
public class ApiRequest {

    /** The REST base URL when the "api" setting is not set. */
    public static final String DEFAULT_BASE = "https://open.bmob.cn";

    public int requestType;

    public String url;

    public String prefix;

    public JSONObject params;

    public Map<String, String> headers;

    public String signedParams;

    public Map<String, Object> extras;

    public ApiRequest() {}

    public static byte[] toBytes(String string, String charset) {
        if (string == null) return null;
        try {
            return string.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(charset + ": " + e);
        }
    }

    public ApiRequest(Context context, int requestType, String prefix, String url, Map<String, Object> extras) {
        this.requestType = requestType;
        this.prefix = prefix;
        this.extras = extras;
        ConfigStore spUtil = new ConfigStore(context);
        // Only the "api" and "file" prefixes get the stored base URL. Any other prefix uses the
        // url argument exactly as given.
        if (prefix.equals("api") || prefix.equals("file")) {
            String baseUrl = spUtil.getValue("api", DEFAULT_BASE);
            if (!url.contains("http://"))
                this.url = baseUrl + url;
            else
                this.url = url;

        } else {
            this.url = url;
        }

        // Headers and every check below use the url argument as passed, not the prefixed this.url.
        headers = AppInfo.getHeaders(context, url);
        // extras must hold a JSONObject under "params". Without it the puts below throw
        // NullPointerException, which the JSONException handler does not catch.
        params = (JSONObject) extras.get("params");
        try {
            if (url.equals("http://open.bmob.cn/8/secret")) {
                params.put("appKey", AppInfo.getAppKey(context));
            }

            // Only these four relative paths carry the stored session token. An empty string is
            // sent when none is stored.
            if (url.equals("/8/update") || url.equals("/8/delete") || url.equals("/8/find") || url.equals("/8/push")) {
                params.put("sessionToken", new ConfigStore(context).getValue("sessionToken", ""));
            }
            params.put("appSign", AppInfo.getAppSign(context));
            JSONObject client = new JSONObject();
            client.put("caller", "Android");
            JSONObject ex = new JSONObject();
            ex.put("version", Build.VERSION.RELEASE);// 客户端操作系统的版本号
            ex.put("package", context.getPackageName());
            ex.put("uuid", AppInfo.getInstallationId(context));
            client.put("ex", ex);
            params.put("client", client);
            params.put("v", "v3.3.7");

            // Only the secret and init requests are sent without a timestamp.
            if (!url.equals("http://open.bmob.cn/8/secret") && !url.equals("http://open.bmob.cn/8/init")) {
                params.put("timestamp", AppInfo.getTimeStamp());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The secret request is sealed together with the User-Agent header rather than signed.
        if (url.contains("http://open.bmob.cn/8/secret"))
            signedParams = encryptParams(context, headers.get("User-Agent"));
        else {// 除secret之外都需要签名
            // Upload paths append "&&" and the "file" entry from extras to the signature.
            if (url.contains("/8/files") || url.contains("/8/bput") || url.contains("/8/mkfile")) {
                String fileName = (String) extras.get("file");
                signedParams = buildSign(context) + "&&" + fileName;
            } else
                signedParams = buildSign(context);
        }
    }

    public String buildSign(Context context) {
        return AppInfo.sealParams(params.toString());
    }

    public String encryptParams(Context context, String userAgent) {
        return AppInfo.sealSecretRequest(context, userAgent, params.toString());
    }
}
