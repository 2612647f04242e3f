package cn.bmob.v3;

import com.google.gson.JsonElement;

import a.ApiRequest;

import android.content.Context;

import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncCustomEndpoints {

    /**
     * This is static, so all instances share it and every call replaces it.
     */
    private static JSONObject params;

    public void callEndpoint(Context context, String endpoints, final CloudCodeListener listener) {
        callEndpoint(context, endpoints, null, listener);
    }


    /**
     * The caller's keys are copied next to "_e". A key named "_e" in object replaces the endpoint
     * name, because it is put later.
     */
    public void callEndpoint(Context context, String endpoints, JSONObject object, final CloudCodeListener listener) {
        try {
            params = new JSONObject();
            JSONObject postParam = new JSONObject();
            postParam.put("_e", endpoints);
            if (object != null) {
                final Iterator iterator = object.keys();
                while (iterator.hasNext()) {
                    final String key = iterator.next().toString();
                    postParam.put(key, object.get(key));
                }
            }
            params.put("data", postParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The context is checked only after params are built. A null context reports 9012 and
        // sends no request, and it reports nothing when listener is null.
        if (context == null) {
            if (listener != null) {
                listener.onFailure(9012, "context is null.");
            }
            return;
        }
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("params", params);
        ApiRequest apiRequest = new ApiRequest(context, 1, "api", "/8/functions", extras);
        RequestCommand requestCommand = RequestCommand.create(context);
        requestCommand.execute(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                // An object or array result is passed on as JSON text, and a primitive as its
                // string value.
                String resultString = null;
                try {
                    final JsonElement results = result.getAsJsonObject().get("results");
                    if (results.isJsonObject()) {
                        resultString = results.getAsJsonObject().toString();
                    } else if (results.isJsonArray()) {
                        resultString = results.getAsJsonArray().toString();
                    } else {
                        resultString = results.getAsString();
                    }
                } catch (Exception e) {
                    final String resultStr = result.toString();
                    if (resultStr.startsWith("\"")) {
                        resultString = resultStr.substring(0, resultStr.length() - 1).substring(1);
                    } else {
                        resultString = result.toString();
                    }
                }
                listener.onSuccess(resultString);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }
}
