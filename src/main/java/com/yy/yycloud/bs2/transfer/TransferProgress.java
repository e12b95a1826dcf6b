/*
 * Byte counter for one upload. The total is fixed at construction from the request size, and
 * Upload feeds the transferred count through the package-private setter.
 */
package com.yy.yycloud.bs2.transfer;

/**
 * 上传进度，可在其他线程读取
 */
public class TransferProgress {
    private volatile long bytesTransferred;
    private final long totalBytesToTransfer;

    TransferProgress(long totalBytesToTransfer) {
        this.totalBytesToTransfer = totalBytesToTransfer;
    }

    void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getTotalBytesToTransfer() {
        return totalBytesToTransfer;
    }

    /**
     * @return 0 到 100
     */
    public double getPercentTransferred() {
        // A zero total reads as 100 percent. Otherwise, for example, 30000 of 120000 bytes gives
        // 25.0.
        return totalBytesToTransfer == 0 ? 100 : bytesTransferred * 100.0 / totalBytesToTransfer;
    }
}
