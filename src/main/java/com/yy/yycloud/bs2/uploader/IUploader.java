package com.yy.yycloud.bs2.uploader;

import java.io.InputStream;

/**
 * yycloud上传接口(分片上传)
 *
 */
public interface IUploader {
	/**
	 * 上传过程回调接口
	 */
	interface IUploaderEventListener {
		/**
		 * Runs on the main thread; in UploaderImpl every event call is preceded by onProcess while
		 * an upload exists.
		 */
		void onStart(IUploader sender);
		/**
		 * UploaderImpl passes the download URL it read from the finished upload as result.
		 */
		void onComplete(IUploader sender, String result);
		void onProcess(IUploader sender, float percent, long total_size, long transfered_size);
		/**
		 * UploaderImpl always reports BS2Consts.RES.e_upload_error here.
		 */
		void onError(IUploader sender, int error_code);
	};

	/**
	 * token获取回调接口
	 * 当解析进行授权处理时，返回签名内容到私有云上传
	 */
	interface IUploaderTokenDelegate {
		String getToken(String bucket, String key, String method);
	};

	/**
	 * 上传id回调接口
	 */
	interface IUploaderIdListener {
		/**
		 * Called from the transfer side, not the main thread; the id can be passed to init to
		 * continue that upload.
		 */
		void onUploadId(String uploadId);
	}
	/**
	 * 初始化一个上传对象。
	 *
	 * @param bucket
	 *            桶名
	 * @param key
	 *            对象名
	 * @param input_stream
	 *            上传输入流
	 * @param delegate
	 *            token生成回调函数实例
	 * @return 返回码
	 */
	int init(String bucket, String key, InputStream input_stream, IUploaderTokenDelegate delegate);

	/**
	 * 初始化一个上传对象。
	 *
	 * @param bucket
	 *            桶名
	 * @param key
	 *            对象名
	 * @param input_stream
	 *            上传输入流
	 * @param uploadId
	 *            上传id
	 * @param delegate
	 *            token生成回调函数实例
	 * @return 返回码
	 */
	int init(String bucket, String key, InputStream input_stream, String uploadId, IUploaderTokenDelegate delegate);

	/**
	 * 初始化一个上传对象
	 *
	 * @param bucket
	 *            桶名
	 * @param key
	 *            对象名
	 * @param fileName
	 *            本地文件绝对路径
	 * @param uploadId
	 *            上传id
	 * @param delegate
	 *            token生成回调函数实例
	 * @return 返回码
	 */
	int init(String bucket, String key, String fileName, String uploadId, IUploaderTokenDelegate delegate);

	/*
	 * 设置contenttype类型
	 */
	void setContentType(String contentType);

	/**
	 * 开始上传。
	 *
	 * @return 返回码
	 */
	int start();

	/**
	 * 终止上传任务
	 *
	 * @return 返回码
	 */
	int stop();

	/**
	 * 暂停上传，保存上传状态。
	 *
	 * @return 返回码
	 */
	int pause();

	/**
	 * 恢复上传
	 *
	 * @return 返回码
	 */
	int resume();

	/**
	 * 获取上传文件的下载路径。
	 *
	 * @return 下载路径
	 */
	String getDownloadUrl();

	/**
	 * 添加事件回掉函数
	 *
	 * @param listener
	 *            事件回调函数实例
	 * @return 返回码
	 */
	int addEventListener(IUploaderEventListener listener);

	/**
	 * 删除事件回调函数
	 *
	 * @param listener
	 *            事件回调函数实例
	 * @return 返回码
	 */
	int removeEventListener(IUploaderEventListener listener);

	/**
	 * 添加id回调函数
	 *
	 * @param listener
	 *            事件回调函数实例
	 */
	void addUploadIdListener(IUploaderIdListener listener);

	/**
	 * 设置分片大小
	 *
	 * @param block_size
	 *            分片大小，单位byte
	 * @return 返回码
	 */
	int setUploadBlockSize(long block_size);

}
