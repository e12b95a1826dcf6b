/*
 * Download helpers: a streaming SHA-1 check of a local file against an expected hex string, and
 * the usable byte count of external storage from Android's Environment.
 */
package com.yy.yycloud.bs2.downloader.impl;

import android.os.Environment;

import com.yy.yycloud.bs2.BS2Consts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 下载文件的校验和磁盘空间检查
 */
public class DownloaderVerify {
    /**
     * @param file    本地文件
     * @param sha1hex 期望的SHA-1（十六进制）
     * @return 相同为 success，否则 error
     */
    public int verifySha1(String file, String sha1hex) {
        // The file is read in 8 KiB chunks, so memory use stays constant for large files. A read
        // failure or a missing algorithm yields error instead of throwing.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            // %040x pads to 40 hex digits because BigInteger drops leading zero bytes, so a digest
            // starting 0x00 0x1a still reads "001a…". The comparison ignores case.
            String actual = String.format("%040x", new BigInteger(1, digest.digest()));
            return actual.equalsIgnoreCase(sha1hex) ? BS2Consts.RES.success : BS2Consts.RES.error;
        } catch (IOException | NoSuchAlgorithmException e) {
            return BS2Consts.RES.error;
        }
    }

    /**
     * @return 外部存储可用的字节数
     */
    public long getRomFeeBlockSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
