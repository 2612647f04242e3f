/*
 * Handles the first handshake reply, which carries encrypted job server details. On success the
 * payload is AES-decrypted with a 16-byte key taken from the packet, then DES-decrypted with a key
 * built from the server ip and the app key. It is then decompressed into JSON naming a job server.
 * The command connects there, closes the first connection, and sends the second handshake on the
 * new one with a fresh ReceiveHandler. Errors go to the listener's onOneHands.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.utils.BmobLog;
import com.bmob.utils.CommonUtils;
import com.bmob.utils.Constants;

import x.ConnectCallback;
import codec.CryptoUtils;
import codec.Decompressor;
import g.AppInfo;
import w.Connection;
import constant.CipherType;
import constant.CommandType;
import constants.ErrorCode;
import k.ReceiveHandler;
import packet.ResponsePacket;
import request.RequestManager;
import util.ByteUtils;

import java.net.InetSocketAddress;

import model.JobServerInfo;

import org.json.JSONObject;

import request.ConfigSettings;

public class FirstHandshakeCommand extends BaseCommandProcessor {

	private ResponsePacket request;
	private Connection channel;
	private Context context;
	ShakeHandListener listener;

	public FirstHandshakeCommand() {
		super();
	}

	@Override
	public final int getCommandId() {
		return request.getCommandId();
	}

	@Override
	public final CommandType getCommandType() {
		return request.getCommandType();
	}

	@Override
	public final void process(Context context, Connection channel,
			ConfigSettings state) {
		this.context = context;
		request = state.getResponse();
		this.channel = channel;
		listener = (ShakeHandListener) state.getListener();
		try {
			final byte[] body = request.getBody();
			byte[] resultCode = new byte[2];
			for (int i = 0; i < resultCode.length; i++) {
				resultCode[i] = body[i];
			}
			int code = ErrorCode.Success.getValue() + ByteUtils.toInt(resultCode);
			ErrorCode resultCodes = ErrorCode
					.fromValue(code);
			if (resultCodes == ErrorCode.Success) {
				// 返回成功
				byte[] sign = new byte[16];
				for (int i = 0; i < sign.length; i++) {
					sign[i] = body[i + 1 + resultCode.length];
				}
				byte[] secondBody = new byte[body.length - 1 - resultCode.length - sign.length];
				for (int i = 0; i < secondBody.length; i++) {
					secondBody[i] = body[i + 1 + resultCode.length + sign.length];
				}
				String appKey = AppInfo.getAppKey(context);
				String jobServer = CommonUtils
						.getServerHost(true);
				// DES密钥：服务器IP的字节后接appKey的字节，共8字节
				byte[] desKey = new byte[8];
				// Resolves the job server host; the port argument does not affect the address
				// bytes.
				byte[] serverIP = new InetSocketAddress(jobServer, 100)
						.getAddress().getAddress();
				byte[] appKeyBytes = appKey.getBytes(Constants.CHARSET);
				// The key is the ip bytes followed by app key bytes up to 8: an IPv4 address
				// supplies 4 bytes and the app key the next 4, while a 16-byte IPv6 address fills
				// all 8 alone.
				for (int i = 0; i < desKey.length; i++) {
					if (i < serverIP.length) {
						desKey[i] = serverIP[i];
					} else {
						desKey[i] = appKeyBytes[i - serverIP.length];
					}
				}
				// 先以sign为密钥AES解密secondBody
				byte[] des = CryptoUtils
						.decrypt(secondBody, sign, CipherType.AES);
				// 再以desKey为密钥DES解密
				des = CryptoUtils
						.decrypt(des, desKey, CipherType.DES);
				// 解压缩
				des = new Decompressor(des, null, (byte) 1).decompress();
				String json = ByteUtils.bytesToString(des);
				JobServerInfo info = new JobServerInfo(
						new JSONObject(json));
				BmobLog.i("command:One hand解密后得到的真实数据= " + json);
				// The callback's channel parameter is the new connection and shadows the field,
				// which still holds the first one.
				channel.getConnector().connect(info.getHost(), info.getPort(),
						new ConnectCallback() {

							@Override
							public final void onConnected(
									Exception e,
									Connection channel) {
								if(e == null){
									// release closes the first connection before the second
									// handshake goes out.
									FirstHandshakeCommand.this.release();
									BmobLog.i("command:One-->连接Job Server成功:");
									ConfigSettings secondHandRequest = RequestManager.getInstance(context).getSecondHandRequest();
									// An existing second handshake request is reused; otherwise
									// one is built from the job server info and this listener.
									if(secondHandRequest == null){
										secondHandRequest = RequestManager.getInstance(context).createSecondHandRequest(info, listener);
									}
									channel.write(secondHandRequest.toByteBuffer());
									channel.setReadListener(new ReceiveHandler(context, channel));
								}else{
									BmobLog.i("command:One-->连接Job Server失败 = "+e.getMessage());
									if(listener!=null){
										listener.onOneHands(ErrorCode.SDK_ERROR_CONNECT_JOB_SERVER_FAIL.getValue(), ErrorCode.getMessage(ErrorCode.SDK_ERROR_CONNECT_JOB_SERVER_FAIL));
									}
								}
							}
						});
			} else {
				BmobLog.i("command:One hand返回错误：" + code);
				if (listener != null) {
					listener.onOneHands(code, ErrorCode
							.getMessage(resultCodes));
				}
			}
		} catch (Exception e) {
			BmobLog.i("command:One hand：" + e);
			if (listener != null) {
				listener.onOneHands(
						ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(),
						e.getMessage());
			}
		}
	}

	@Override
	public final boolean isFinished() {
		// Always true regardless of outcome.
		return true;
	}

	@Override
	public final void release() {
		channel.close();
	}

	@Override
	public final void clear() {
		// Removes this request by the reply's id and type.
		RequestManager.getInstance(context).removeRequest(
				getCommandId(), getCommandType());
	}

}
