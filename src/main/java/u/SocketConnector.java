/*
 * Keeps one shared socket connection for its subclasses. It connects to a host and port read from
 * stored config, writes a settings payload as the first handshake, and hands replies to a
 * ReceiveHandler. checkConnection is the entry point: it checks whether the shared socket is still
 * open, reconnects when needed and, when needConfig is set, fetches configuration after the second
 * handshake succeeds. Two flags, connected and configLoaded, carry state between calls, and the
 * close listener clears connected. The post helpers deliver results to listeners on the Android
 * main thread.
 */
package u;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import g.ConfigStore;

import java.util.concurrent.atomic.AtomicBoolean;

import k.ReceiveHandler;

import l.RegistryProxy;

import request.ConfigSettings;
import request.RequestManager;

import constants.ErrorCode;

import w.Connection;
import w.SocketClient;

import x.ConnectCallback;
import x.SocketCloseListener;

/**
 * socket连接基类
 *
 */
public abstract class SocketConnector {
    //是否已获取全局配置
    final AtomicBoolean configLoaded = new AtomicBoolean(false);
    //是否已连接
    final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Static, so every instance and subclass shares one socket. It is assigned only when the
     * second handshake reports the success code, and it is read by checkConnection and the close
     * listener.
     */
    public static volatile Connection mSocket;

    //关闭socket连接的回调
    SocketCloseListener socketCloseListener = new SocketCloseListener() {
        @Override
        public void onSocketClosed() {
            BmobLog.i("----socket连接已关闭------");
            connected.set(false);
            // Clearing connected makes the next checkConnection call reconnect. The registry entry
            // is released by the closed socket's remote address.
            RegistryProxy.getInstance().release(mSocket.getRemoteAddress());
        }
    };

    /**
     * 开启连接
     *
     * @param context
     * @param listener
     */
    private void connect(final Context context, final CommandListener listener) {

        //二次握手回调
        final ShakeHandListener handShakeListener = new ShakeHandListener() {

            @Override
            public void onOneHands(int statuscode, String msg) {
                // A first-handshake failure goes straight to the caller, and the stored address is
                // left in place.
                listener.onError(statuscode, msg);
            }

            @Override
            public void onTwoHands(Connection result, int statuscode, String msg) {
                if (statuscode == ErrorCode.Success.getValue()) {//验签成功
                    mSocket = result;
                    result.setCloseListener(socketCloseListener);
                    listener.onSuccess(result);
                } else {//验签失败
                    ConfigStore cs = new ConfigStore(context);
                    cs.remove("extra_ip");
                    cs.remove("extra_port");
                    listener.onError(statuscode, msg);
                }
            }
        };

        //读取socket服务器地址和端口
        ConfigStore cs = new ConfigStore(context);
        String ip = cs.getValue("extra_ip", "socket.example");
        // The port is stored as a string and parsed on the next line, so a non-numeric stored
        // value makes parseInt throw.
        String port = cs.getValue("extra_port", String.valueOf(20007));
        SocketClient.getInstance().connect(ip, Integer.parseInt(port), new ConnectCallback() {

            @Override
            public void onConnected(Exception ex, Connection connection) {

                if (ex == null) {//连接成功
                    // Cached settings are reused when present. handShakeListener is passed only to
                    // load, so it is supplied only when nothing is cached.
                    ConfigSettings configsetting = RequestManager.getInstance(context).getCached();

                    if (configsetting == null) {// 一次握手
                        configsetting = RequestManager.getInstance(context).load(handShakeListener);
                    }
                    // The payload is written before the read listener is installed on the same
                    // connection.
                    connection.write(configsetting.toByteBuffer());

                    // Replies on this connection are handled by ReceiveHandler.
                    connection.setReadListener(new ReceiveHandler(context, connection));
                } else {
                    // The socket-connect failure code is reported together with the exception's
                    // message.
                    listener.onError(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), ex.getMessage());
                }
            }
        });

    }

    /**
     * 检测连接，若已建立连接且已获取过config配置信息则直接回调成功
     *
     * @param globalContext
     * @param needConfig   是否需要获取config配置信息
     * @param listener
     */
    public void checkConnection(final Context globalContext, final boolean needConfig, final CommonListener listener) {

        // The flag is trusted only after checking the socket itself. A closed or missing socket
        // resets it, so the branches below reconnect.
        if (connected.get()) {//已建立socket连接
            if (mSocket == null || !mSocket.isOpen()) {//socket连接已关闭
                BmobLog.i("----socket连接未建立---");
                connected.set(false);
            } else {
                BmobLog.i("----socket连接存在---");
                connected.set(true);
            }
        }

        if (needConfig) {//需要获取config配置信息

            // A live socket is not enough here: if configuration was never loaded, a fresh
            // connection and handshake are made. For example, connected is true and the socket is
            // open but configLoaded is false; connect runs, onSuccess fetches, configLoaded
            // becomes true and listener.onSuccess fires.
            if (!connected.get() || !configLoaded.get()) {
                BmobLog.i("---未建立socket连接或未获取过最新的基础配置信息---");
                connect(globalContext, new CommandListener() {

                    @Override
                    public void onSuccess(final Object obj) {
                        BmobLog.i("---二次握手成功--");
                        connected.set(true);
                        // Configuration is fetched over the Connection returned by the second
                        // handshake, not through mSocket.
                        RequestManager.getInstance(globalContext).fetch((Connection) obj, new CommonListener() {

                            @Override
                            public void onSuccess() {
                                BmobLog.i("---getdata0成功---");
                                // configLoaded is set only after a successful fetch. Later
                                // needConfig calls on an open socket then skip straight to
                                // success.
                                configLoaded.set(true);
                                if (listener != null)
                                    listener.onSuccess();
                            }

                            @Override
                            public void onError(int statuscode, String msg) {
                                if (listener != null)
                                    listener.onError(statuscode, msg);
                            }
                        });
                    }

                    @Override
                    public void onError(int statuscode, String msg) {
                        if (listener != null)
                            listener.onError(statuscode, msg);
                    }
                });
            } else {
                BmobLog.i("---socket连接可用且已经获取过基础配置信息---");
                if (listener != null)
                    listener.onSuccess();
            }
        } else {//不需要获取客户端配置信息

            // Without needConfig, only the connection matters, and configLoaded is neither checked
            // nor changed.
            if (!connected.get()) {//socket连接已断开
                BmobLog.i("---socket连接不可用---");
                connect(globalContext, new CommandListener() {

                    @Override
                    public void onSuccess(final Object result) {
                        // connected is set here without any fetch, so configLoaded stays as it
                        // was.
                        connected.set(true);
                        if (listener != null)
                            listener.onSuccess();
                    }

                    @Override
                    public void onError(int statuscode, String msg) {
                        if (listener != null)
                            listener.onError(statuscode, msg);
                    }
                });
            } else {
                BmobLog.i("---socket连接可用---");
                if (listener != null)
                    listener.onSuccess();
            }
        }
    }

    /**
     * runOnUiThread
     *
     * @param runnable
     */
    public void postResponse(Runnable runnable) {
        // A new main-looper Handler is made on each call. The runnable runs later on the UI
        // thread, never inline.
        Handler mUiHandler = new Handler(Looper.getMainLooper());
        mUiHandler.post(runnable);
    }

    /**
     * @param listener
     * @param statuscode
     * @param errormsg
     */
    public void postError(final BaseListener listener, final int statuscode, final String errormsg) {
        // The listener is checked for null inside the runnable, so callers may pass null.
        postResponse(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(statuscode, errormsg);
                }
            }
        });
    }

    public void postUploadSuccess(final UploadListener listener, final String fileName, final String fileUrl) {
        postResponse(new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    // Progress 100 is delivered before onSuccess.
                    listener.onProgress(100);
                    listener.onSuccess(fileName, fileUrl);
                }
            }
        });
    }

    public void postDownloadSuccess(final DownloadListener listener, final String fullPath) {
        postResponse(new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    // Here onSuccess comes before progress 100, the reverse of the upload order.
                    listener.onSuccess(fullPath);
                    listener.onProgress(fullPath, 100);
                }
            }
        });

    }

    public void postThumbnailSuccess(final LocalThumbnailListener listener, final String thumbnailPath) {
        postResponse(new Runnable() {
            @Override
            public void run() {
                // Only the thumbnail path is passed, with no progress call.
                if (listener != null) {
                    listener.onSuccess(thumbnailPath);
                }
            }
        });
    }
}
