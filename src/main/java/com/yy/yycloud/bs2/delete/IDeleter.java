package com.yy.yycloud.bs2.delete;

/**
 * yycloud删除接口
 */
public interface IDeleter {
	/**
	 * 删除一个对象，阻塞到服务端应答。
	 *
	 * @param bucket
	 *            桶名
	 * @param key
	 *            对象名
	 * @param token
	 *            删除凭证
	 * @return 返回码
	 */
	int delete(String bucket, String key, String token);
}
