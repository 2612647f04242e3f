/*
 * Models a user row in the "_User" table, adding username, password, email, a verification flag
 * and a session token to BmobObject. Sign-up, login and update build a body of the form
 * {"data":..., "c":table} (update also adds "objectId"), wrap it in a map under "params", and send
 * it through RequestCommand to an "/8/..." path. Their success callbacks copy returned fields onto
 * the object and write the user and token to ConfigStore under "user" and "sessionToken". Static
 * helpers link or unlink QQ and Weibo auth data, keep the local copy under "AuthData" in step, and
 * let getCurrentUser and logOut read or clear these cached keys.
 */
package cn.bmob.v3;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

import a.ApiRequest;

import c.ServerApi;

import android.content.Context;
import android.text.TextUtils;

import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.XListener;

import cn.bmob.v3.requestmanager.RequestCommand;

import d.WeiboLogin;

import e.QQLogin;

import com.bmob.utils.BmobLog;
import g.JsonUtils;
import g.ConfigStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**与BaaS结合的功能，所有用户类通过继承此类实现注册、登录等功能。
 * 方式：
 * <pre>
 * 1、extends BmobUser
 * 
 * 2、继承之后，则拥有如下属性字段：
 * username、password、email、emailVerified、sessionToken。
 * </pre>
 *
 */
public class BmobUser extends BmobObject{

	private static final long serialVersionUID = -1589804003600796026L;
	private String username;
	private String password;
	private String email;
	/**
	 * Boxed so it can stay null when unknown; login sets it only when the server reply carries the
	 * field.
	 */
	private Boolean emailVerified;
	/**
	 * Filled from the signUp and login replies; the same token is also cached on its own under the
	 * "sessionToken" key.
	 */
	private String sessionToken;
	/**获取_User表名
	 * @中文含义 获取_User表名
	 */
	@Override
	public String getTableName() {
		// The request builders put this name under "c", so a subclass targets this table unless it
		// overrides the method.
		return "_User";
	}

	/**获取用户名
	 * @return
	 */
	public String getUsername() {
		return username;
	}

	/**设置用户名
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	/**获取密码
	 * @return
	 */
	public String getPassword() {
		return password;
	}
	/**设置密码
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**获取邮箱
	 * @return
	 */
	public String getEmail() {
		return email;
	}
	/**设置邮箱
	 * @param email
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	/**获取邮箱是否已验证
	 * @return
	 */
	public Boolean getEmailVerified() {
		return emailVerified;
	}
	/**设置邮箱是否验证
	 * @param emailVerified
	 */
	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	/**获取sessionToken，默认是null
	 * @return
	 */
	public String getSessionToken() {
		return sessionToken;
	}
	/**设置sessionToken
	 * @param sessionToken
	 */
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	
	
	
	/**注册，成功后获取objectId和sessionToken并缓存当前用户
	 * @param context
	 * @param listener
	 */
	public void signUp(final Context context,final SaveListener listener){
		JSONObject params=new JSONObject();
		try {
			JSONObject args=gjData();
			params.put("data",args);
			params.put("c",getTableName());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// With no context the listener gets code 9012 and no request is sent; a null listener is
		// tolerated only on this path.
		if(context==null){
			if(listener!=null){
				listener.onFailure(9012,"context is null.");
			}
			return;
		}
		HashMap requestParams=new HashMap<String, JSONObject>();
		requestParams.put("params", params);
		// The path "/8/signup" selects the operation; the rest of the request is carried by the
		// "params" map built just above.
		final ApiRequest rt=new ApiRequest(context,1,"api","/8/signup",requestParams);
		RequestCommand.create(context).execute(rt, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				//获取objectId、createdAt、sessionToken
				setObjectId(data.getAsJsonObject().get("objectId").getAsString());
				setCreatedAt(data.getAsJsonObject().get("createdAt").getAsString());
				setSessionToken(data.getAsJsonObject().get("sessionToken").getAsString());
				//进行缓存，以便获取当前用户user
				JSONObject currentUser=gjData();
				//去掉password字段
				currentUser.remove("password");
				// The cached user is this object's own fields with the password stripped; the
				// token is read back from that same JSON, where optString gives an empty string if
				// the key is absent.
				new ConfigStore(context).put("user", currentUser.toString());
				new ConfigStore(context).put("sessionToken", currentUser.optString("sessionToken"));
				// Reached only after both cache writes have run.
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code,final String msg) {
				// Failure, start and finish are passed to the caller's listener unchanged.
				listener.onFailure(code,msg);
			}

			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}


		});
	}
	
	/**登录
	 * @param context
	 * @param listener
	 */
	public void login(final Context context,final SaveListener listener){
		JSONObject params=new JSONObject();
		try {
			// Only the two credentials are sent, not the rest of this object's fields.
			JSONObject args=new JSONObject();
			args.put("username", getUsername());
			args.put("password", getPassword());
			params.put("data",args);
			params.put("c",getTableName());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(context==null){
			if(listener!=null){
				listener.onFailure(9012,"context is null.");
			}
			return;
		}
		HashMap requestParams=new HashMap<String, JSONObject>();
		requestParams.put("params", params);
		final ApiRequest rt=new ApiRequest(context,1,"api","/8/login",requestParams);
		RequestCommand.create(context).execute(rt, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				//获取objectId、createdAt、updatedAt、sessionToken
				setObjectId(data.getAsJsonObject().get("objectId").getAsString());
				setCreatedAt(data.getAsJsonObject().get("createdAt").getAsString());
				setUpdatedAt(data.getAsJsonObject().get("updatedAt").getAsString());
				setSessionToken(data.getAsJsonObject().get("sessionToken").getAsString());
				// The flag is copied only when present, so an earlier value stays when the reply
				// omits it.
				if(data.getAsJsonObject().has("emailVerified")){
					setEmailVerified(data.getAsJsonObject().get("emailVerified").getAsBoolean());
				}
				//进行缓存，以便获取当前用户user
				new ConfigStore(context).put("sessionToken", data.getAsJsonObject().get("sessionToken").getAsString());
				new ConfigStore(context).put("user", data.getAsJsonObject().toString());
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code,final String msg) {
				listener.onFailure(code,msg);
			}

			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}


		});
	}

	/**重写父类的修改操作(修改当前对象objectId对应的记录，并更新缓存的当前用户信息)
	 * @param context 传入一个上下文
	 * @see cn.bmob.v3.BmobObject#update(android.content.Context)
	 */
	@Override
	public void update(Context context) {
		// Passes a null listener; the three-argument form null-checks the listener in every
		// callback.
		update(context, null);
	}
	/**重写父类的修改操作(修改当前对象objectId对应的记录，并更新缓存的当前用户信息)
	 * @param context 传入一个上下文
	 * @param listener
	 * @see cn.bmob.v3.BmobObject#update(android.content.Context, cn.bmob.v3.listener.UpdateListener)
	 */
	@Override
	public void update(Context context, UpdateListener listener) {
		// Targets the record whose objectId this object currently holds.
		update(context, getObjectId(), listener);
	}
	/**修改指定objectId的用户记录，若该记录是当前缓存的用户则同时更新缓存
	 * @param context 传入一个上下文
	 * @param objectId 传入指定的objectId
	 * @param listener
	 * @see cn.bmob.v3.BmobObject#update(android.content.Context, java.lang.String, cn.bmob.v3.listener.UpdateListener)
	 */
	@Override
	public void update(final Context context,final String objectId, final UpdateListener listener) {
		JSONObject params=new JSONObject();
		// Each call keeps its own snapshot for its success callback to merge into the cached user.
		JSONObject snapshot=null;
		try {
			// A full JSON copy of this object, later merged into the cached user, is taken before
			// any field is stripped or increments are cleared.
			snapshot=new JSONObject(JsonUtils.toJson(this));
			// As in signUp, the password is kept out of the cached user.
			snapshot.remove("password");
			JSONObject args=gjData();
			// The target id travels separately under "objectId", so it and the token and
			// timestamps are kept out of the data being written.
			args.remove("objectId");
			args.remove("sessionToken");
			args.remove("createdAt");
			args.remove("updatedAt");
			//包含increment的处理
			if(increments.size()>0){//当中包含incrementArgs
				// Each pending increment names its field under "key"; that key is removed and the
				// rest is stored under the field, e.g. {"key":"score",...} becomes
				// args["score"]={...} without "key".
				for(JSONObject incrementArgs:increments){
					String key=incrementArgs.optString("key");
					incrementArgs.remove("key");//移除key字段
					args.put(key, incrementArgs);
				}
				// Pending increments are consumed while the body is built, before the request is
				// sent, so later calls do not resend them.
				increments.clear();
			}
			params.put("data",args);
			params.put("c",getTableName());
			// May differ from this object's own id, which decides below whether the cache is
			// touched.
			params.put("objectId",objectId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(context==null){
			if(listener!=null){
				listener.onFailure(9012, "context is null.");
			}
			return;
		}
		// Copied into a final local so the anonymous callback can use the snapshot.
		final JSONObject current=snapshot;
		HashMap requestParams=new HashMap<String, JSONObject>();
		requestParams.put("params", params);
		final ApiRequest rt=new ApiRequest(context,1,"api","/8/update",requestParams);
		RequestCommand.create(context).execute(rt, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				//获取updatedAt
				setUpdatedAt(data.getAsJsonObject().get("updatedAt").getAsString());
				try {
					// Snapshot fields overwrite matching keys of the cached user and keys only in
					// the cache are kept: cache {"username":"a","email":"x"} with snapshot
					// {"email":"y","updatedAt":"t"} gives
					// {"username":"a","email":"y","updatedAt":"t"}.
					current.put("updatedAt", data.getAsJsonObject().get("updatedAt").getAsString());
					Map<String,Object> up=JsonUtils.toMap(current.toString());
					String userCurrent=new ConfigStore(context).getValue("user", "");
					if(!TextUtils.isEmpty(userCurrent)){
						Map<String,Object> cu=JsonUtils.toMap(userCurrent);
						// If either map is empty, no merge happens and the cached user is written
						// back as it was.
						if(up.size()>0&&cu.size()>0){
							for(Map.Entry<String, Object> entry:up.entrySet()){
								cu.put(entry.getKey(), up.get(entry.getKey()));
							}
						}
						String applyJson=new Gson().toJson(cu);
						// The cache is rewritten only when the updated id matches the cached
						// current user, so updating another user's record leaves it untouched.
						if(objectId.equals(getCurrentUser(context).getObjectId()))
							new ConfigStore(context).put("user",applyJson);
					}else{
						BmobLog.i("本地没有缓存用户信息");
						// With no cached user, the snapshot itself becomes the cached user, under
						// the same id check.
						if(objectId.equals(getCurrentUser(context).getObjectId()))
							new ConfigStore(context).put("user",current.toString());
					}
				} catch (Exception e) {
					// Any error while merging is only printed; the listener still gets onSuccess
					// because the server update itself succeeded.
					e.printStackTrace();
				}
				if(listener!=null){
					listener.onSuccess();
				}
			}

			@Override
			public void onFailure(int code,final String msg) {
				if(listener!=null){
					listener.onFailure(code,msg);
				}
			}

			@Override
			public void onStart() {
				if(listener!=null){
					listener.onStart();
				}
			}

			@Override
			public void onFinish() {
				if(listener!=null){
					listener.onFinish();
				}
			}


		});
	}
	
	/**新浪微博登录
	 * @param context
	 * @param appkey 新浪微博appkey
	 * @param redirectUrl 新浪微博redirectUrl
	 * @param listener
	 */
	public static void weiboLogin(Context context,String appkey,String redirectUrl,OtherLoginListener listener){
		// Delegates the whole flow and its result to the WeiboLogin object.
		new WeiboLogin(context,appkey,redirectUrl,listener).login();
	}
	
	/**qq登录
	 * @param context
	 * @param qqAppId QQ平台的appId
	 * @param listener
	 */
	public static void qqLogin(Context context,String qqAppId,OtherLoginListener listener){
		// Delegates the whole flow and its result to the QQLogin object.
		new QQLogin(context,qqAppId,listener).login();
	}
	
	
	/**
	 * 关联第三方，比如新浪微博登录后点击绑定到当前用户
	 * @param context
	 * @param user 使用当前用户对象来关联
	 * @param userAuth 传入客户端登录时返回的用户信息，即weibo和qq帐号的返回信息，比如{"weibo":{}}
	 * @param listener
	 */
	public static void associateWithAuthDate(final Context context,BmobUser user,final JSONObject userAuth,final UpdateListener listener){
		JSONObject params=new JSONObject();
		JSONObject dataParams = new JSONObject();
		JSONObject authData = new JSONObject();
		JSONObject current_authData = null;
		// Unparseable cached auth data is only printed and treated as absent.
		String value=new ConfigStore(context).getValue("AuthData","");
		if(!TextUtils.isEmpty(value)){
			try {
				current_authData=new JSONObject(value);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		}
		try {
			// When binding one platform, a cached entry for the other is carried over so the sent
			// authData holds both; if userAuth has both keys, the qq branch wins, and with neither
			// an empty authData is sent.
			if(userAuth.has("qq")){//绑定qq
				if(current_authData!=null&&current_authData.has("weibo")){
					authData.put("weibo", current_authData.getJSONObject("weibo"));
				}
				authData.put("qq", userAuth.getJSONObject("qq"));
			}else if(userAuth.has("weibo")){//绑定weibo
				if(current_authData!=null&&current_authData.has("qq")){
					authData.put("qq", current_authData.getJSONObject("qq"));
				}
				authData.put("weibo", userAuth.getJSONObject("weibo"));
			}
			// JSONObject.put returns the same object, so param is dataParams itself, i.e.
			// {"authData":{...}}.
			JSONObject param=dataParams.put("authData", authData);
			params.put("data",param);
			params.put("c",user.getTableName());
			params.put("objectId",user.getObjectId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HashMap requestParams=new HashMap<String, JSONObject>();
		requestParams.put("params", params);
		final ApiRequest rt=new ApiRequest(context,1,"api","/8/update",requestParams);
		RequestCommand.create(context).execute(rt, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				// The local AuthData is replaced with exactly what was sent, and only after the
				// server accepted it.
				new ConfigStore(context).put("AuthData", authData.toString());
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code,final String msg) {
				listener.onFailure(code,msg);
			}

			@Override
			public void onStart() {
				listener.onStart();
				
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}


		});
	}
	
	/**
	 * 解除qq关联
	 * @param context
	 * @param user
	 * @param listener
	 */
	public static void dissociateQQAuthData(Context context,BmobUser user,UpdateListener listener){
		// The body is built from the cached AuthData before the request runs.
		JSONObject params=qqDissociateParams(context,user);
		dissociateAuthData(context,params,"qq",listener);
	}

	/**
	 * 解除微博关联
	 * @param context
	 * @param user
	 * @param listener
	 */
	public static void dissociateWeiboAuthData(Context context,BmobUser user,UpdateListener listener){
		JSONObject params=weiboDissociateParams(context,user);
		dissociateAuthData(context,params,"weibo",listener);
	}
	
	/**qq解除关联的参数
	 * @param context
	 * @param user
	 * @return
	 */
	private static JSONObject qqDissociateParams(Context context,BmobUser user){
		JSONObject params=new JSONObject();
		try {
			// Gson's JsonObject stores a null added value as JsonNull, so the body serializes as
			// {"authData":{"qq":null}}.
			JsonObject data=new JsonObject();
			JsonObject authData=new JsonObject();
			String value=new ConfigStore(context).getValue("AuthData","");
			if(!TextUtils.isEmpty(value)){
				JSONObject jo=new JSONObject(value);
				// The qq entry is set to null only if the cache has one; otherwise authData is
				// sent empty.
				if(jo.has("qq")){
					authData.add("qq", null);
				}
			}
			data.add("authData", authData);
			// Round-trips through a string to turn the Gson tree into the org.json object the
			// request expects.
			params.put("data",new JSONObject(data.toString()));
			params.put("c",user.getTableName());
			params.put("objectId",user.getObjectId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return params;
	}
	
	/**weibo解除关联的参数
	 * @param context
	 * @param user
	 * @return
	 */
	private static JSONObject weiboDissociateParams(Context context,BmobUser user){
		JSONObject params=new JSONObject();
		try {
			JsonObject data=new JsonObject();
			JsonObject authData=new JsonObject();
			String value=new ConfigStore(context).getValue("AuthData","");
			if(!TextUtils.isEmpty(value)){
				JSONObject jo=new JSONObject(value);
				// Mirrors the qq version: "weibo" is set to null only when the cached AuthData
				// holds a weibo entry.
				if(jo.has("weibo")){
					authData.add("weibo", null);
				}
			}
			data.add("authData", authData);
			params.put("data",new JSONObject(data.toString()));
			params.put("c",user.getTableName());
			params.put("objectId",user.getObjectId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return params;
	}
	/**解除第三方关联
	 * @param context
	 * @param params
	 * @param authType
	 * @param listener
	 */
	private static void dissociateAuthData(final Context context,JSONObject params,final String authType,final UpdateListener listener){
		HashMap requestParams=new HashMap<String, JSONObject>();
		requestParams.put("params", params);
		final ApiRequest rt=new ApiRequest(context,1,"api","/8/update",requestParams);
		RequestCommand.create(context).execute(rt, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				// "all" resets the cache to an empty object; "qq" or "weibo" rebuild it keeping
				// only the other platform.
				if(authType.equals("all")){
					new ConfigStore(context).put("AuthData", new JSONObject().toString());
				}else if(authType.equals("qq")){
					// After unlinking qq, the cache keeps only a weibo entry if one existed, e.g.
					// {"qq":{...},"weibo":{...}} becomes {"weibo":{...}}; errors are swallowed,
					// leaving the old value if they occur before the write.
					try{
						String current_authData=new ConfigStore(context).getValue("AuthData","");
						JSONObject authData=new JSONObject();
						if(!TextUtils.isEmpty(current_authData)){
							JSONObject jo=new JSONObject(current_authData);
							JSONObject weibo=new JSONObject();
							if(jo.has("weibo")){
								weibo=jo.getJSONObject("weibo");
								authData.put("weibo", weibo);
							}
						}
						new ConfigStore(context).put("AuthData", authData.toString());
					}catch (Exception e) {}
					
				}else if(authType.equals("weibo")){
					// Same as the qq branch with the roles swapped, keeping only a cached qq
					// entry.
					try{
						String current_authData=new ConfigStore(context).getValue("AuthData","");
						JSONObject authData=new JSONObject();
						if(!TextUtils.isEmpty(current_authData)){
							JSONObject jo=new JSONObject(current_authData);
							JSONObject qq=new JSONObject();
							if(jo.has("qq")){
								qq=jo.getJSONObject("qq");
								authData.put("qq", qq);
							}
						}
						new ConfigStore(context).put("AuthData", authData.toString());
					}catch (Exception e) {}
				}
				// Called whichever branch ran, including an unrecognized authType that leaves the
				// cache untouched.
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code,final String msg) {
				listener.onFailure(code,msg);
			}

			@Override
			public void onStart() {
				listener.onStart();
				
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}


		});
	}
	
	/**发送邮箱验证邮件
	 * @param context
	 * @param email
	 * @param listener
	 */
	public static void requestEmailVerify(Context context,String email,EmailVerifyListener listener){
		// Passes straight through to ServerApi, which owns the request and the callbacks.
		new ServerApi().requestEmailVerify(context, email,listener);
	} 
	
	/**通过邮箱重设密码
	 * @param context
	 * @param email
	 * @param listener
	 */
	public static void resetPassword(Context context,String email,ResetPasswordListener listener){
		// Passes straight through to ServerApi in the same way as the email verification request.
		new ServerApi().resetPassword(context,email,listener);
	}
	
	/**获取当前缓存的用户对象
	 * @param context
	 * @param clazz
	 * @return
	 */
	public static <T> T getCurrentUser(Context context,Class<T> clazz) {
		// Reads the JSON that signUp, login or update stored under "user" and builds an object of
		// the given class, so a subclass's extra fields are filled only when that subclass is
		// passed.
		return JsonUtils.fromJson(new ConfigStore(context).getValue("user", ""), clazz);
	}
	
	/**获取当前缓存的用户，此方法获取的BmobUser需要强制转换成将要返回的BmobUser对象，比如会员类是Member,那么在使用此方法的时候，需要(Member) BmobUser.getCurrentUser(this);
	 * @param context
	 * @return
	 */
	public static BmobUser getCurrentUser(Context context){
		// Builds the object with BmobUser.class as the target type.
		return getCurrentUser(context,BmobUser.class);
	}
	
	/**退出登录,清除缓存用户对象、sessionToken等
	 * @param context
	 */
	public static void logOut(Context context){
		// Clears all three keys this class writes; each call uses a fresh ConfigStore on the same
		// context.
		new ConfigStore(context).remove("user");
		new ConfigStore(context).remove("sessionToken");
		new ConfigStore(context).remove("AuthData");
	}
}
