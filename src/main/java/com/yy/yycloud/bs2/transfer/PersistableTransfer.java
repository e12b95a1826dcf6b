package com.yy.yycloud.bs2.transfer;

/**
 * 暂停的传输保存下来的状态，可据此继续传输
 */
public interface PersistableTransfer {
}
