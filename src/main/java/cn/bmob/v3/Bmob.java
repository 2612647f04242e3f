package cn.bmob.v3;

import com.google.gson.JsonElement;

import android.content.Context;

import c.ServerApi;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.UploadBatchListener;
import cn.bmob.v3.listener.UploadFileListener;
import cn.bmob.v3.listener.XListener;

import com.bmob.BmobPro;

import g.AppInfo;
import g.ConfigStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Bmob {

    /**
     * This is null until initialize has run.
     */
    public static ConfigStore spUtil;

    /**
     * The app key is handed to both AppInfo and BmobPro, so both must be set before requests are
     * made.
     */
    public static void initialize(Context context, String appKey) {
        spUtil = new ConfigStore(context);
        AppInfo.setAppKey(context, appKey);
        BmobPro.getInstance(context).initAppKey(appKey);
    }

    public static void getServerTime(final Context context, final GetServerTimeListener listener) {
        ServerApi api = new ServerApi();
        api.getTimestamp(context, new XListener() {
            @Override
            public void onSuccess(JsonElement result) {
                listener.onSuccess(result.getAsLong());
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }

    public static void uploadBatch(final Context context, String[] filePaths, final UploadBatchListener listener) {
        // A null or empty array reports 9008 and uploads nothing.
        if (filePaths == null || filePaths.length <= 0) {
            listener.onError(9008, "the files does not exist.");
            return;
        }
        final List<BmobFile> fileList = new ArrayList<BmobFile>();
        final List<String> urls = new ArrayList<String>();
        // Files upload one at a time. The next upload starts only from the previous file's
        // onSuccess.
        uploadFrom(context, 0, filePaths, fileList, urls, listener);// 批量上传
    }

    private static void uploadFrom(Context context, int index, String[] paths, final List<BmobFile> resultfiles,
                                   final List<String> urls, final UploadBatchListener listener) {
        final int total = paths.length;
        // last is true only for the final index. With 3 paths, indexes 0 and 1 pass false and
        // index 2 passes true.
        if (index + 1 < total) {
            uploadFile(context, false, total, index, paths, resultfiles, urls, listener);
        } else
            uploadFile(context, true, total, index, paths, resultfiles, urls, listener);
    }

    private static void uploadFile(final Context context, final boolean last, final int total, final int index, final String[] paths,
                                   final List<BmobFile> resultfiles, final List<String> urls, final UploadBatchListener listener) {
        final File file = new File(paths[index]);
        final BmobFile bmobFile = new BmobFile(file);
        bmobFile.uploadblock(context, new UploadFileListener() {
            @Override
            public void onSuccess() {
                String url = bmobFile.getFileUrl(context);
                resultfiles.add(bmobFile);
                urls.add(url);
                // This fires after every file with the lists collected so far, not only once at
                // the end.
                listener.onSuccess(resultfiles, urls);
                if (!last) {
                    uploadFrom(context, index + 1, paths, resultfiles, urls, listener);
                }
            }

            @Override
            public void onProgress(Integer value) {
                // The file number is 1-based. For the second of four files this reports 2 and
                // calcPercent(2, 4).
                listener.onProgress(index + 1, value, total, com.bmob.utils.CommonUtils.calcPercent(index + 1, total));
            }

            @Override
            public void onFailure(int code, String msg) {
                // A failure ends the batch. Later files are never uploaded, while earlier ones
                // have already been reported.
                listener.onError(code, msg);
            }
        });
    }
}
