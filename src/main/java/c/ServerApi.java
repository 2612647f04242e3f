package c;

import com.google.gson.JsonElement;

import a.ApiRequest;

import android.content.Context;
import android.util.Log;

import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestCommand;

import com.bmob.utils.BmobLog;
import g.ConfigStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call replaces the params, apiRequest and requestCommand fields, so overlapping calls on one
 * instance overwrite each other's fields. The callbacks use only their own captured locals.
 */
public final class ServerApi {
    private JSONObject params;
    private ApiRequest apiRequest;
    private RequestCommand requestCommand;

    /**
     * On success this stores the whole user JSON and its session token. ApiRequest later reads
     * that token for update, delete, find and push requests.
     */
    public final void otherLogin(final Context context, final JSONObject authData, final OtherLoginListener listener) {
        BmobLog.i("otherLogin：" + authData.toString());
        try {
            params = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("authData", authData);
            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("params", params);
        apiRequest = new ApiRequest(context, 1, "api", "/8/login_or_signup", extras);
        requestCommand = RequestCommand.create(context);
        requestCommand.execute(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                new ConfigStore(context).put("user", result.toString());
                //update the sessiontoken
                new ConfigStore(context).put("sessionToken", result.getAsJsonObject().get("sessionToken").getAsString());
                // The listener gets back the authData passed in, not the server result.
                listener.onSuccess(authData);
            }

            @Override
            public void onFailure(int code, String msg) {
                BmobLog.i("onFailure：" + msg);
                listener.onFailure(code, msg);
            }
        });
    }

    public final void requestEmailVerify(final Context context, String email, final EmailVerifyListener listener) {
        try {
            params = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("email", email);
            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("params", params);
        apiRequest = new ApiRequest(context, 1, "api", "/8/email_verify", extras);
        requestCommand = RequestCommand.create(context);
        requestCommand.execute(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }

    /**
     * Unlike requestEmailVerify, this request sends no "c" class key.
     */
    public final void resetPassword(final Context context, String email, final ResetPasswordListener listener) {
        try {
            params = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("email", email);
            params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("params", params);
        apiRequest = new ApiRequest(context, 1, "api", "/8/reset", extras);
        requestCommand = RequestCommand.create(context);
        requestCommand.execute(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }

    /**
     * The params are empty, but ApiRequest still adds appSign, client, v and timestamp. Only the
     * "S" field of the response is forwarded, which is null if absent.
     */
    public final void getTimestamp(final Context context, final XListener listener) {
        params = new JSONObject();
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("params", params);
        apiRequest = new ApiRequest(context, 1, "api", "/8/timestamp", extras);
        requestCommand = RequestCommand.create(context);
        requestCommand.execute(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                listener.onSuccess(result.getAsJsonObject().get("S"));
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }

    /**
     * The request is nested as {"data":{"data":{"alert":...},"where":...}}. "where" is left out
     * when null.
     */
    public final void pushAlert(final Context context, String alert, JSONObject where, final PushListener listener) {
        try {
            params = new JSONObject();
            JSONObject push = new JSONObject();
            push.put("alert", alert);
            JSONObject data = new JSONObject();
            data.put("data", push);
            if (where != null) {
                data.put("where", where);
            }

            params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("params", params);
        // "/8/push" is one of the paths that ApiRequest gives the stored session token.
        apiRequest = new ApiRequest(context, 1, "api", "/8/push", extras);
        requestCommand = RequestCommand.create(context);
        // listener may be null. Success is then ignored and failures are logged under "BmobPush".
        requestCommand.execute(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code, msg);
                } else {
                    Log.e("BmobPush", "Push Message Error: " + msg);
                }
            }
        });
    }

    /**
     * data goes into the same object as where: {"data":{"data":data,"where":where}}. A null data
     * is not added by put.
     */
    public final void pushData(final Context context, JSONObject data, JSONObject where, final PushListener listener) {
        try {
            params = new JSONObject();
            JSONObject push = new JSONObject();
            push.put("data", data);
            if (where != null) {
                push.put("where", where);
            }
            params.put("data", push);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("params", params);
        apiRequest = new ApiRequest(context, 1, "api", "/8/push", extras);
        requestCommand = RequestCommand.create(context);
        requestCommand.execute(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (listener != null) {
                    listener.onFailure(code, msg);
                } else {
                    Log.e("BmobPush", "Push Message Error: " + msg);
                }
            }
        });
    }

}
