/*
 * Holds the process-wide BmobConfiguration and exposes its disk cache: its folders, thumbnail
 * lookup, size, and clearing. getInstance creates one instance and starts it with the first
 * context, so a default configuration exists; later calls return that same instance. initConfig
 * can swap in another configuration, and every cache getter reads whichever one is current.
 * initAppKey separately registers a handler class for each command type with
 * CommandProcessorFactory.
 */
package com.bmob;

import android.content.Context;

import j.BusiDataCommand;
import j.CommandProcessorFactory;
import j.DownloadCommand;
import j.ExtraAddressCommand;
import j.FirstHandshakeCommand;
import j.SecondHandshakeCommand;
import j.UploadCommand;

import java.io.File;
import java.text.DecimalFormat;

import constant.CommandType;

/**
 * 该类用来设置{@link BmobConfiguration},获取缓存文件夹和相关信息的类
 * 
 */
public class BmobPro
{
	public BmobConfiguration configuration;
	private String configNullMessage = "BmobConfiguration can not be initialized with null";

	// 单例初始化
	private static Object lock = new Object();
	/**
	 * Volatile so the unlocked read in getInstance sees an instance only after start has finished.
	 */
	private static volatile BmobPro instance;

	/**
	 * 获取当前类的唯一实例对象
	 * @param context
	 * @return
	 */
	public static BmobPro getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
				{
					// Started before it is published, so no caller sees it without a
					// configuration; later calls keep the first context and configuration.
					BmobPro created = new BmobPro();
					created.start(context);
					instance = created;
				}
			}
		}
		return instance;
	}
	private Context mContext;
	public void start(Context context){
		this.mContext = context;
		// A configuration already supplied through initConfig is kept; the default is built only
		// when none exists.
		if(configuration == null){
			configuration = new BmobConfiguration.Builder(mContext).build();
		}
	}
	
	/**
	 * initialized BmobConfig
	 * 
	 * @param newConfiguration
	 *            BmobConfig
	 */
	public synchronized void initConfig(BmobConfiguration newConfiguration)
	{
		if (newConfiguration == null)
		{
			// Rejecting null leaves the previous configuration in place.
			throw new IllegalArgumentException(configNullMessage);
		}
		configuration = newConfiguration;
	}

	
	public void initAppKey(String appKey){
		// 注册各命令对应的处理类
		CommandProcessorFactory.register(CommandType.ShakeHands_One, FirstHandshakeCommand.class);
		CommandProcessorFactory.register(CommandType.ShakeHands_Two, SecondHandshakeCommand.class);
		CommandProcessorFactory.register(CommandType.UpLoad, UploadCommand.class);
		CommandProcessorFactory.register(CommandType.Download, DownloadCommand.class);
		CommandProcessorFactory.register(CommandType.Extra_Address_Tracker, ExtraAddressCommand.class);
		CommandProcessorFactory.register(CommandType.GetBusiData,BusiDataCommand.class);
    }
	/**
	 * 获取缓存文件夹
	 * 
	 * @return
	 */
	public String getCacheDir()
	{
		// The getters below delegate to the current configuration's DiskCache, so they follow any
		// configuration set later through initConfig.
		return configuration.disCache.getCacheDir();
	}

	/**
	 * 获取下载文件的缓存文件夹
	 * 
	 * @return
	 */
	public String getCacheDownloadDir()
	{
		return configuration.disCache.getCacheDownloadDir();
	}

	/**
	 * 获取缩略图缓存
	 * 
	 * @return
	 */
	public String getCacheThumbnailDir()
	{
		return configuration.disCache.getCacheThumbnailDir();
	}

	/**
	 * 根据文件名获取文件对象
	 * 
	 * @return
	 */
	public File getThumbnail(String fileName)
	{
		return configuration.disCache.getThumbnail(fileName);
	}

	/**
	 * 清空缓存
	 */
	public void clearCache()
	{
		// Download records in TaskDatabase are cleared as well, using the context stored by start.
		configuration.disCache.clearCache();
		// 清空下载列表的记录
		db.TaskDatabase.getInstance(mContext).clearDownloads();
	}

	/**
	 * 获取缓存大小
	 * @return  long
	 */
	public long getCacheFileSize()
	{
		return configuration.disCache.getCacheFileSize();
	}
	
	/**
	 * 获得缓存目录大小
	 * @return
	 */
	public String getCacheFormatSize()
	{
		String sizeString="";
		long size = getCacheFileSize();
		
		DecimalFormat df = new DecimalFormat("#.00");

		// Picks the largest unit the size reaches, dividing by 1024, 1048576 or 1073741824 and
		// formatting with two decimals. For example, 1536 bytes gives 1.5 and "1.50K", while 500
		// gives "500.00B". A size of zero or below gives "0B".
		if (size > 0)
		{
			if (size < 1024)
			{
				sizeString = df.format((double) size) + "B";
			} 
			else if (size < 1048576)
			{
				sizeString = df.format((double) size / 1024) + "K"; 
			} 
			else if (size < 1073741824)
			{
				sizeString = df.format((double) size / 1048576) + "M"; 
			} 
			else{
				sizeString = df.format((double) size / 1073741824) + "G"; 
			}
		}
		else
		{
			sizeString = "0B"; 
		}
		return sizeString;
	}
	
	
}
