/*
 * Uploads and downloads files, requests thumbnails over the socket inherited from SocketConnector,
 * and signs file URLs. Each operation first checks local state (file existence, TaskDatabase
 * records, settings in ConfigStore) and may answer the listener at once through the post* helpers.
 * Otherwise it finds or creates a ConfigSettings request in RequestManager and marks it START.
 * Once checkConnection succeeds, it writes the request's bytes to mSocket and attaches a
 * ReceiveHandler for the reply. getInstance must run first, because start sets the context,
 * ConfigStore and RequestManager that every method uses. uploadBatch chains upload calls one file
 * at a time.
 */
package com.bmob;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import g.ConfigStore;

import fileutil.FileChecker;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.ScaleModel;

import request.ConfigSettings;
import request.RequestManager;
import request.RequestState;

import constants.ErrorCode;
import constants.FileType;

import u.SocketConnector;

@TargetApi(9)
public class BmobProFile extends SocketConnector
{
	Context context;
	public ConfigStore spUtil;
	private RequestManager requestManager;


	// 单例初始化
	private static Object lock = new Object();
	private static volatile BmobProFile instance;

	public static BmobProFile getInstance(Context context)
	{
		// start runs only on calls that find no instance before taking the lock; later calls
		// return the existing instance and keep its first context.
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
				{
					instance = new BmobProFile();
				}
				instance.start(context);
			}
		}
		return instance;
	}

	public void start(Context context)
	{
		// Rebinds the context, ConfigStore and RequestManager that every operation below uses.
		this.context = context;
		this.spUtil = new ConfigStore(context);
		this.requestManager = RequestManager.getInstance(this.context);
	}

	/**
	 * 上传文件
	 * 
	 * @param filePath
	 * @param uploadListener
	 * @return BTPFileResponse
	 */
	public BTPFileResponse upload(final String filePath,
			final UploadListener uploadListener)
	{
		// 检查是否存在该文件
		final BTPFileResponse response = FileChecker.checkFile(filePath);
		final boolean isExists = response.isExists();
		// A missing file is reported through postError and the checker's response is returned, so
		// no upload starts.
		if (!isExists)
		{
			int statusCode = ErrorCode.SDK_ERROR_FILE_NOT_EXIST
					.getValue();
			String errorMessage = filePath + ErrorCode
					.getMessage(ErrorCode
							.SDK_ERROR_FILE_NOT_EXIST);
			postError(uploadListener, statusCode, errorMessage);
			return response;
		}

		final Context context = this.context;
		boolean isUploaded = true;
		File localFile = new File(filePath);
		// A path counts as already uploaded only when TaskDatabase has a record for it and the
		// recorded size equals the current length. For example, a record of 2048 bytes against a
		// file now 4096 bytes long forces a fresh upload.
		if (db.TaskDatabase.getInstance(context).isUploaded(filePath))
		{
			long storedSize = db.TaskDatabase.getInstance(context).getUploadSize(filePath);
			long localSize = localFile.length();
			if (storedSize != localSize)
			{
				isUploaded = false;
			}
		}
		else
		{
			isUploaded = false;
		}

		if (isUploaded)
		{
			BmobLog.i("---------------------该文件已经上传过，且文件大小一致-------------------");
			// 如果已经上传过直接返回上传成功
			postUploadSuccess(
					uploadListener,
					db.TaskDatabase.getInstance(this.context)
							.getUploadFileName(filePath),
					db.TaskDatabase.getInstance(this.context).getUploadUrl(filePath));
			// The listener gets the stored name and URL without any network traffic, and the
			// returned response carries SDK_ERROR_FILE_UPLOADED.
			response.setStatusCode(ErrorCode.SDK_ERROR_FILE_UPLOADED.getValue());
		}
		else
		{
			// 检查网络
			checkConnection(this.context, true, new CommonListener()
			{
				@Override
				public void onSuccess()
				{
					// 获取要上传的文件的大小
					File localFile = new File(filePath);

					// The limit is read from the "userFileLimit" setting as a decimal string;
					// while that setting is empty, the limit stays 0.
					long userLimitFileSize = 0L;// 没有的话，默认为0L
					String userFileLimit = spUtil.getValue(
							"userFileLimit", "");
					
					if (!TextUtils.isEmpty(userFileLimit))
					{
						userLimitFileSize = Long.parseLong(userFileLimit);
					}
					BmobLog.i("上传文件的最大限制：" + userLimitFileSize + ",当前大小："
							+ localFile.length());
					// 判断选中的文件的物理大小是否允许上传
					if (localFile.length() > userLimitFileSize)
					{
						// The status is written to the same response object that upload returns.
						response.setStatusCode(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue());
						postError(
								uploadListener,
								ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue(),
								filePath
										+ ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT));
						return;
					}

					// A request found for this path and length is reused; a new one with this
					// listener is created only when none is found.
					ConfigSettings uploadRequest = requestManager.findUploadRequest(filePath, localFile.length()); // 根据文件路径找到对应的request
					if (uploadRequest == null)
					{
						BmobLog.i(BmobProFile.class, "-----------新建upload request---------------------------");
						uploadRequest = requestManager.createUploadRequest(filePath, uploadListener); // 新建request
					}
					else
					{
						BmobLog.i(BmobProFile.class, "-----------已经存在upload request---------------------------");
					}
					uploadRequest.setState(RequestState.START); // 第一次修改request的状态为准备就绪
					ByteBuffer byteBuffer = uploadRequest.toByteBuffer(); // 获取准备就绪request字节码
					int requestStatus = uploadRequest.getState(); // 获取当前request的状态
					
					BmobLog.i(BmobProFile.class,"-----------upload request当前状态：" + requestStatus);
					// Bytes are sent only when the state read back is START or ERROR; RUNNING,
					// FINISHED and any other state send nothing and attach no reply handler.
					switch (requestStatus)
					{
					case RequestState.START:
					case RequestState.ERROR:
						mSocket.write(byteBuffer); /* 发送字节码 */
						// The ReceiveHandler on the shared socket takes the server's reply to the
						// bytes just written.
						mSocket.setReadListener(new k.ReceiveHandler(context, mSocket)); /*准备接收返回信息*/
						break;
					case RequestState.RUNNING:
					case RequestState.FINISHED:
					default:
						break;
					}
				}

				@Override
				public void onError(int statusCode, String errorMessage)
				{
					postError(uploadListener, statusCode, errorMessage);
				}
			});

		}
		return response;
	}

	/**
	 * 批量上传文件
	 * 
	 * @param filePaths
	 * @param listener
	 */
	public void uploadBatch(String[] filePaths, UploadBatchListener listener)
	{

		// A null or empty array goes straight to listener.onError, so the listener itself must be
		// non-null.
		if (filePaths != null && filePaths.length > 0)
		{
			uploadFrom(0, filePaths, new ArrayList<String>(),
					new ArrayList<String>(), listener);
		}
		else
		{
			listener.onError(ErrorCode.SDK_ERROR_FILE_NOT_EXIST
					.getValue(),
					"the filePaths "
							+ ErrorCode
									.getMessage(ErrorCode.SDK_ERROR_FILE_NOT_EXIST));
		}
	}

	private void uploadFrom(final int index, final String[] filePaths,
			final List<String> names, final List<String> urls,
			final UploadBatchListener listener)
	{
		BmobLog.i(BmobProFile.class,"正在上传第" + index + "个文件");
		final int total = filePaths.length;
		// last is true only for the final index; with 3 paths, indexes 0 and 1 pass false and
		// index 2 passes true.
		if (index + 1 < total)
		{
			uploadItem(false, total, index, filePaths, names, urls, listener);
		}
		else
		{
			uploadItem(true, total, index, filePaths, names, urls, listener);
		}
	}

	private void uploadItem(final boolean last, final int total,
			final int index, final String[] filePaths,
			final List<String> names, final List<String> urls,
			final UploadBatchListener listener)
	{
		String filePath = filePaths[index];

		upload(filePath, new UploadListener()
		{

			@Override
			public void onSuccess(String oriName, String uploadUrl)
			{

				names.add(oriName);
				urls.add(uploadUrl);
				// names and urls grow by one per success while the arrays are sized to total.
				// After the first of 3 files, the listener therefore sees {name0, null, null}.
				listener.onSuccess(last, names.toArray(new String[total]),
						urls.toArray(new String[total]));
				if (!last)
				{
					// The next file starts only from this success callback, so files upload one at
					// a time and an error ends the batch.
					uploadFrom(index + 1, filePaths, names, urls, listener);
				}
			}

			@Override
			public void onProgress(int progress)
			{
				// Reports the 1-based file number, the current file's progress, the file count and
				// the share of files reached. For example, the second of 4 files passes 2 and 4 to
				// calcPercent.
				listener.onProgress(index + 1, progress, total,com.bmob.utils.CommonUtils.calcPercent(index + 1, total));
			}

			@Override
			public void onError(int errorcode, String errormsg)
			{
				listener.onError(errorcode, errormsg);
			}
		});
	}

	/**
	 * 下载文件。若文件已下载且本地文件存在，则直接返回本地文件路径，否则向服务器发起下载请求。
	 * 
	 * @param oriName
	 * @param downloadListener
	 * @return BTPFileResponse
	 */
	public BTPFileResponse download(final String oriName, final DownloadListener downloadListener)
	{
		BTPFileResponse response = new BTPFileResponse();
		boolean needDownload = true;
		final Context context = this.context;
		boolean hasDownload = db.TaskDatabase.getInstance(this.context).hasDownload(oriName);
		int downloadStatus = db.TaskDatabase.getInstance(this.context).getDownloadState(oriName);
		String downloadPath = db.TaskDatabase.getInstance(this.context).getDownloadPath(oriName);
		// The stored file is reused only when TaskDatabase has a path, reports a download with a
		// state equal to 1, and the file still exists on disk. Any other case downloads again.
		if (downloadPath != null && hasDownload && downloadStatus == 1)
		{
			File file = new File(downloadPath);
			needDownload = !file.exists();
		}
		if (needDownload)
		{
			ConfigSettings downloadRequest = requestManager.findDownloadRequest(oriName); // 根据文件名找到对应的request
			if (downloadRequest == null)
			{
				BmobLog.i(BmobProFile.class, "-----------新建Download request---------------------------");
				downloadRequest = requestManager.createDownloadRequest(oriName, downloadListener); // 新建request
			}
			else
			{
				BmobLog.i(BmobProFile.class, "-----------已经存在Download request---------------------------");
			}
			// State and bytes are captured before checkConnection, and the callback acts on this
			// snapshot.
			downloadRequest.setState(RequestState.START); // 第一次修改request的状态为准备就绪
			final ByteBuffer byteBuffer = downloadRequest.toByteBuffer(); // 获取准备就绪request字节码
			final int requestStatus = downloadRequest.getState(); // 获取当前request的状态
			
			BmobLog.i(BmobProFile.class, "-----------Download request当前状态："+ requestStatus);

			checkConnection(this.context, false, new CommonListener()
			{
				@Override
				public void onSuccess()
				{
					// As in upload, only START or ERROR send the request; other states leave the
					// socket untouched.
					switch (requestStatus)
					{
					case RequestState.START:
					case RequestState.ERROR:
						mSocket.write(byteBuffer); /* 发送字节码 */
						mSocket.setReadListener(new k.ReceiveHandler(context, mSocket)); /*准备接收返回信息*/
						break;
					case RequestState.RUNNING:
					case RequestState.FINISHED:
					default:
						break;
					}
				}
				
				@Override
				public void onError(int statusCode, String errorMessage)
				{
					postError(downloadListener, statusCode, errorMessage);
				}
			});
		}
		else
		{
			String downloadtPath = db.TaskDatabase.getInstance(this.context).getDownloadPath(oriName);
			// SDK_ERROR_FILE_DOWNLOADED marks a result served from the local file; on the network
			// path the response keeps its default status.
			response.setStatusCode(ErrorCode.SDK_ERROR_FILE_DOWNLOADED
					.getValue());
			postDownloadSuccess(downloadListener, downloadtPath);
		}
		
		return response;
	}

	/**
	 * 提交获取缩略图的任务
	 * 
	 * @param oriName
	 */
	public void submitThumnailTask(final String oriName, final int modelId, final ThumbnailListener listener)
	{

		// A null or empty name fails before any request is created.
		if (TextUtils.isEmpty(oriName))
		{
			postError(listener,
					ErrorCode.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL
							.getValue(),
					ErrorCode
							.getMessage(ErrorCode.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL));
			return;
		}

		//modelId [1,6]
		if(modelId<=0 || modelId>6){
			// Model ids outside 1 to 6 are refused here, for example 0 or 7.
			postError(listener,
					ErrorCode.SDK_ERROR_THUMBNAIL_MODEL_ID_0
							.getValue(),
					ErrorCode
							.getMessage(ErrorCode
									.SDK_ERROR_THUMBNAIL_MODEL_ID_0));
			return;
		}
		
		// Created before the connection check; it is sent only from the success path below.
		final ConfigSettings thumbnailRequest = requestManager.createThumbnailRequest(oriName, modelId, listener);
		checkConnection(context, true, new CommonListener()
		{
			@Override
			public void onSuccess()
			{
				// The model id must be a key of the map built from the "userScaleModels" JSON. A
				// null or empty map yields SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL, and a missing key
				// yields SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.
				String userScaleModels = spUtil.getValue("userScaleModels", "");
				Object json = com.bmob.utils.CommonUtils.parseJson(userScaleModels);
				Map<Integer,ScaleModel> map = com.bmob.utils.CommonUtils.toScaleModels(json);
				if (map != null && map.size() > 0)
				{
					/**modelId是否正确**/
					if(map.containsKey(modelId)){
						// Unlike upload and download, there is no state check: the request is sent
						// as soon as the model id is found.
						thumbnailRequest.setState(RequestState.START); // 第一次修改request的状态为准备就绪
						ByteBuffer byteBuffer = thumbnailRequest.toByteBuffer(); // 获取准备就绪request字节码
						mSocket.write(byteBuffer); /* 发送字节码 */
						mSocket.setReadListener(new k.ReceiveHandler(context, mSocket)); /*准备接收返回信息*/
					}else{
						postError(listener,
								ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST
										.getValue(),
								ErrorCode
										.getMessage(ErrorCode
												.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
					}
				}
				else
				{
					postError(listener,
							ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL
									.getValue(),
							ErrorCode
									.getMessage(ErrorCode
											.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage)
			{
				postError(listener, statusCode, errorMessage);
			}
		});
	}

	/**
	 * 根据提供的路径和模式，返回SDCard中或者服务端请求返回的缩略图
	 * 
	 * @param filePath
	 *            绝对路径
	 * @param modelId
	 *            模式
	 * @param listener
	 *            返回
	 */
	public void getLocalThumbnail(final String filePath, final int modelId,
			final LocalThumbnailListener listener)
	{

		final BTPFileResponse response = FileChecker.checkFile(filePath);
		final boolean isExists = response.isExists();
		// The same existence check as upload; a missing file stops here.
		if (!isExists)
		{
			int statusCode = ErrorCode.SDK_ERROR_FILE_NOT_EXIST
					.getValue();
			String errorMessage = filePath + ErrorCode
					.getMessage(ErrorCode
							.SDK_ERROR_FILE_NOT_EXIST);
			postError(listener, statusCode, errorMessage);
			return;
		}

		//检测图片格式是否正确
		FileType.Info fileType = FileType.fromPath(filePath);
		// A path whose type FileType cannot determine is mapped to code 0 before the image test.
		int extCode = fileType == null ? 0 : fileType.code;
		boolean isTypeCorrect = FileType.isImage(extCode);
		if (!isTypeCorrect)
		{
			postError(
					listener,
					ErrorCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT
							.getValue(),
					ErrorCode
							.getMessage(ErrorCode
									.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT));
			return;
		}

		// 检查网络
		checkConnection(context, true, new CommonListener()
		{
			@Override
			public void onSuccess()
			{
				String userScaleModels = spUtil.getValue("userScaleModels", "");
				Object json = com.bmob.utils.CommonUtils.parseJson(userScaleModels);
				Map<Integer,ScaleModel> map = com.bmob.utils.CommonUtils.toScaleModels(json);
				if (map != null && map.size() > 0)
				{
					/**modelId是否正确**/
					if(map.containsKey(modelId)){
						
						ScaleModel scaleEntity = map.get(modelId);
						// The cache name comes from the path, the model id, the model's width and
						// height and a fixed quality of 100. getThumbnail resolves that name in
						// BmobPro's thumbnail cache.
						String outPath = com.bmob.utils.CommonUtils
								.getThumbnailName(filePath, modelId, scaleEntity.getWidth(),
										scaleEntity.getHeight(), 100);
						File output = BmobPro.getInstance(context).getThumbnail(outPath);
						// 如果sdcard中有该缩略图，则直接返回
						if (output.exists() && output.length() > 0)
						{
							// A cached thumbnail is used only when it exists and is non-empty;
							// otherwise ThumbnailLoader builds it with scaling on.
							postThumbnailSuccess(listener,
									output.getAbsolutePath());
						}
						
						else
						{
							// 创建请求，并请求数据
							cache.ThumbnailLoader
									.create(filePath, listener)
									.setScale(true, modelId, scaleEntity.getWidth(),
											scaleEntity.getHeight()).load(context, outPath, 100);
						}
					}else{
						postError(listener,
								ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST
										.getValue(),
										ErrorCode
										.getMessage(ErrorCode
												.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
					}
				}
				else
				{
					postError(listener,
							ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL
							.getValue(),
							ErrorCode
							.getMessage(ErrorCode
									.SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL));
				}
			}
			
			@Override
			public void onError(int statusCode, String errorMessage)
			{
				postError(listener, statusCode, errorMessage);
			}
		});
	}

	/**
	 * 获取本地或远程服务器的缩略图
	 * 
	 * @param filePath
	 *            本地图片路径
	 * @param modelId
	 *            剪切方式
	 * @param targetWidth
	 *            目标宽度
	 * @param targetHeight
	 *            目标高度
	 * @param listener
	 *            回调
	 */
	public void getLocalThumbnail(final String filePath, final int modelId,
			final int targetWidth, final int targetHeight,
			final LocalThumbnailListener listener)
	{
		// Fills in a quality of 100.
		getLocalThumbnail(filePath, modelId, targetWidth, targetHeight, 100,
				listener);
	}

	public void getLocalThumbnail(final String filePath, final int modelId,
			final int targetWidth, final int targetHeight, final int quality,
			final LocalThumbnailListener listener)
	{
		// This variant skips the network and scale-model checks: the caller's width, height and
		// quality go straight to ThumbnailLoader with scaling off.
		String outPath = com.bmob.utils.CommonUtils.getThumbnailName(filePath, modelId, targetWidth,
				targetHeight, quality);

		// 创建请求，并请求数据
		cache.ThumbnailLoader
				.create(filePath, listener)
				.setScale(false, modelId, targetWidth, targetHeight)
				.load(context, outPath, quality);
	}

	/**
	 * 对文件url进行签名
	 * @param filePath 云端服务器的文件路径，相当于文件名称
	 * @param serverUrl 云端服务器的文件的http访问地址
	 * @param appKey 访问key
	 * @param effectTime 有效期（秒）
	 * @param appSecret 密钥，为空时只附加访问key
	 * @return 签名后的地址
	 */
	@SuppressWarnings("deprecation")
	public String signURL(String filePath, String serverUrl, String appKey, long effectTime, String appSecret) {
        // Any exception during signing is printed, and the URL is returned as this empty string.
        String signUrl = "";
        try {
            String path = "";
            // 带签名地址
            if (TextUtils.isEmpty(appSecret)) {
                // Without a secret, the URL only gains the query string with the key, with no end
                // time or token.
                path = "?t=2&a=" + appKey;
                signUrl = serverUrl + path;
            } else {
                //计算和服务器差值
                long curTime = System.currentTimeMillis() / 1000; // 获取当前时间
                long serverTime = spUtil.getLong("server_interval", 0L);// 获取服务器端时间和客户端时间差值
                // The stored "server_interval" seconds are subtracted from local time before
                // effectTime is added. For example, local 1000, interval 10 and effectTime 600
                // give an end time of 1590.
                serverTime = curTime - serverTime;
                long endTime = serverTime + effectTime;
                // The signed text is "/" + filePath with the query string, key and end time included.
                path = "?t=2&a=" + appKey + "&e=" + endTime;
                String toSign = "/" + filePath + path;
                byte[] signature = ConfigStore
						.sign(toSign, appSecret);
                // The signature is Base64 encoded on a single line; then '+' and '/' become '-'
                // and '_' so the token fits in a URL query.
                String token = new String(Base64.encode(signature, Base64.NO_WRAP), com.bmob.utils.Constants.CHARSET);
                token = token.replace("+", "-").replace("/", "_");
                signUrl = serverUrl + path + "&token=" + token;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signUrl;
	}
}
