package com.yy.yycloud.bs2.downloader;

/**
 * yycloud下载接口(断点续传)
 *
 */
public interface IDownloader {
	/**
	 * 下载过程回调接口，在主线程上调用
	 */
	interface IDownloaderEventListener {
		void onStart(IDownloader sender);
		void onProcess(IDownloader sender, float percent, long total_size, long transfered_size);
		/**
		 * @param file_name 下载完成的本地文件
		 */
		void onComplete(IDownloader sender, String file_name);
		/**
		 * @param error_code BS2Consts.RES 中的错误码，暂停和停止也在这里报告
		 */
		void onError(IDownloader sender, int error_code);
	}

	/**
	 * 初始化一个下载对象。
	 *
	 * @param bucket
	 *            桶名
	 * @param key
	 *            对象名
	 * @param file_name
	 *            本地文件绝对路径，下载时先写入 file_name + ".tmp"
	 * @param token
	 *            下载凭证
	 * @return 返回码
	 */
	int init(String bucket, String key, String file_name, String token);

	/**
	 * 开始下载，暂停后再调用则从临时文件处继续。
	 *
	 * @return 返回码
	 */
	int start();

	/**
	 * 暂停下载，保留临时文件。
	 *
	 * @return 返回码
	 */
	int pause();

	/**
	 * 终止下载，删除临时文件。
	 *
	 * @return 返回码
	 */
	int stop();

	/**
	 * 添加事件回掉函数
	 *
	 * @param listener
	 *            事件回调函数实例
	 * @return 返回码
	 */
	int addEventListener(IDownloaderEventListener listener);
}
