/*
 * Builds an immutable configuration whose single setting is a DiskCache rooted at a cache folder.
 * A Builder takes a Context and may point the cache at a named folder under the external cache
 * directory. build() fills in a default folder when none was chosen, then copies the cache into
 * BmobConfiguration.
 */
package com.bmob;

import android.content.Context;

import com.bmob.utils.StorageUtils;

import java.io.File;

import cache.DiskCache;

/**
 * BmobCloud config
 * 
 * @ClassName: BmobConfiguration
 */
public final class BmobConfiguration
{
	/**
	 * 硬盘缓存类
	 */
	public final DiskCache disCache;

	private BmobConfiguration(Builder builder)
	{
		disCache = builder.disCache;
	}

	/**
	 * @param context
	 * @return BmobConfiguration
	 */
	public static BmobConfiguration createDefault(Context context)
	{
		Builder builder = new Builder(context);
		return builder.build();
	}

	public static class Builder
	{

		/**
		 * 硬盘缓存路径
		 */
		private DiskCache disCache = null;

		/**
		 * Holds the application context, not the caller's, and this is what both StorageUtils
		 * lookups receive.
		 */
		private Context appContext;

		public Builder(Context context)
		{
			this.appContext = context.getApplicationContext();
		}

		/**
		 * SDK中会自动配置默认的缓存路径，如果有更高级的用法，则可以参考此处的参数，设置缓存路径
		 * 
		 * @param externalCacheDirectoryName
		 * @return Builder
		 */
		public Builder customExternalCacheDir(String externalCacheDirectoryName)
		{
			// 返回可用的外部SD卡目录
			File externalCacheDir = StorageUtils.getExternalCacheDirectory(appContext);
			File diCache = new File(externalCacheDir, externalCacheDirectoryName);
			// An existing folder is reused as is; otherwise it is created under the external cache
			// directory.
			if (!diCache.exists())
			{
				diCache.mkdir();
			}
			String cacheDirectory = diCache.getAbsolutePath();
			this.disCache = new DiskCache(new File(cacheDirectory));
			return this;

		}

		public BmobConfiguration build()
		{
			// A cache chosen through customExternalCacheDir wins; only when none was set is the
			// default "BmobCache" folder used.
			if (null == this.disCache)
			{
				// 获取缓存根目录
				File externalCacheDir = StorageUtils.getCacheDirectory(
						appContext, false);
				File diCache = new File(externalCacheDir, "BmobCache");
				// 如果创建文件夹失败，则将该路径设置为缓存根目录
				if (!diCache.exists())
				{
					// 创建文件夹操作可能会失败
					if (!diCache.mkdir())
					{
						// If the folder cannot be created, the cache root itself becomes the cache
						// directory, so build() still yields a DiskCache.
						diCache = externalCacheDir;
					}
				}
				String cacheDirectory = diCache.getAbsolutePath();
				this.disCache = new DiskCache(new File(cacheDirectory));

			}
			return new BmobConfiguration(this);
		}

	}

}
