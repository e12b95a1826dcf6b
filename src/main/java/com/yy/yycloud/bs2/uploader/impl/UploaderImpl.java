/*
 * Wraps a TransferManager multipart upload behind the IUploader callbacks, and acts as its own
 * session-credential source by passing token requests to the app's delegate. init stores the
 * target and input stream and builds a main-looper Handler. start builds a PutObjectRequest whose
 * progress listener runs off the UI thread, fetches the download URL on completion and posts each
 * event to that Handler, which passes it to every registered listener. pause and stop cancel the
 * running Upload into a PersistableUpload, and resume turns that back into a new Upload. The input
 * stream is closed and nulled once an upload fails, completes or is stopped, so a fresh init is
 * needed before the next start.
 */
package com.yy.yycloud.bs2.uploader.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2Consts;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.SmartDnsResolver;
import com.yy.yycloud.bs2.event.ProgressEvent;
import com.yy.yycloud.bs2.event.ProgressEventType;
import com.yy.yycloud.bs2.event.UiProgressListener;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;
import com.yy.yycloud.bs2.transfer.IUploadIdCallBack;
import com.yy.yycloud.bs2.transfer.PersistableTransfer;
import com.yy.yycloud.bs2.transfer.PersistableUpload;
import com.yy.yycloud.bs2.transfer.TransferManager;
import com.yy.yycloud.bs2.transfer.TransferProgress;
import com.yy.yycloud.bs2.transfer.Upload;
import com.yy.yycloud.bs2.transfer.model.UploadResult;
import com.yy.yycloud.bs2.uploader.IUploader;
import com.yy.yycloud.bs2.utility.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * yycloud上传接口的实现。
 *
 */
public class UploaderImpl implements IUploader, BS2SessionCredentials {
	private static final String TAG = "UploaderImpl";

	private String m_bucket;
    private String m_file_key;//上传到SS的key
    private InputStream m_input_stream; //上传文件的输入流
	private String m_contentType; //文件类型

	private String mUploadId;

    private Set<IUploaderEventListener> m_uploader_listener_set = new HashSet<IUploaderEventListener>(); // event listener set
    private Set<IUploaderIdListener> mUploaderIdListenerSet = new HashSet<>();
	private Upload m_upload; // upload object
    private PersistableUpload m_persist_upload;
    private TransferManager m_transfer_manager;

    private static Logger log = Logger.getLogger(UploaderImpl.class);
	/**
	 * 1048576 bytes is 1 MiB; start reads this value when it builds the request, so a change after
	 * start applies only to the next start.
	 */
	private long m_block_size = 1048576L; //上传分片大小

	private IUploaderTokenDelegate m_token_delegate; // token generate callback function from app

	private String m_download_url;//文件的下载路径
	private Handler m_handler;
	private Context context;

	/**
	 * 初始化上传引擎.
	 *
	 * @param context
	 *            : 上下文信息
	 */
	public UploaderImpl(Context context) {
		this.context = context;
		// Passing this object as the credential source routes every token request from the manager
		// through getSessionToken to the delegate set by init.
		m_transfer_manager = new TransferManager(this, new SmartDnsResolver());
	}

	@Override
	public int init(String bucket, String key, InputStream input_stream, IUploaderTokenDelegate delegate) {
		// The null upload id is stored by the five-argument init and later handed unchanged to
		// TransferManager.upload by start.
		return init(bucket, key, input_stream, null, delegate);
	}

	@Override
	public int init(String bucket, String key, InputStream input_stream, String uploadId,
					IUploaderTokenDelegate delegate) {
		// Bucket, key, stream and delegate are required; uploadId may be null.
		if (null == bucket || null == key || null == input_stream || null == delegate) {
			return BS2Consts.RES.e_param_error;
		}

		m_bucket = bucket;
        m_file_key = key;
		m_input_stream = input_stream; // this input stream need close
		mUploadId = uploadId;
		// Written under the same lock that getSessionToken reads it under, since token requests
		// arrive from transfer threads.
		synchronized (this) {
			m_token_delegate = delegate;
		}
		// Bound to the main looper, so listener callbacks run on the UI thread whichever thread
		// posts the progress event.
		m_handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {

				ProgressEvent pe = (ProgressEvent) message.obj;
				// The stream is closed before listeners are told, so it is already gone when
				// onComplete or onError runs.
				if (ProgressEventType.TRANSFER_FAILED_EVENT == pe.getEventType()
						|| ProgressEventType.TRANSFER_COMPLETED_EVENT == pe.getEventType()) {
					closeInputStream("1");
				}

				final Iterator<IUploaderEventListener> listener_iterator = m_uploader_listener_set.iterator();
				IUploaderEventListener listener;
				while (listener_iterator.hasNext()) {
					listener = listener_iterator.next();
					// Because the completion and failure cases clear m_upload inside this loop,
					// only the first listener in iteration order gets onProcess for those events.
					if (null != m_upload) {
						TransferProgress progress = m_upload.getProgress();
						listener.onProcess(UploaderImpl.this, (float) progress.getPercentTransferred(), progress.getTotalBytesToTransfer(), progress.getBytesTransferred());
					}
					switch (pe.getEventType()) {
					case TRANSFER_STARTED_EVENT:
						listener.onStart(UploaderImpl.this);
						break;
					case TRANSFER_COMPLETED_EVENT:
						// m_download_url was set by the progress listener before it posted this
						// completion message.
						listener.onComplete(UploaderImpl.this, m_download_url);
						// Clearing both lets start begin a new upload and makes resume refuse
						// until a later pause or stop.
						m_upload = null;
						m_persist_upload = null;
						break;
					case TRANSFER_FAILED_EVENT:
						listener.onError(UploaderImpl.this, BS2Consts.RES.e_upload_error);
						// Cleared like on completion, so init and start can retry the upload.
						m_upload = null;
						break;
					default:
						break;
					}
				}
			}
		};
		return BS2Consts.RES.success;
	}

	@Override
	public int init(String bucket, String key, String fileName, String uploadId, IUploaderTokenDelegate delegate) {
		FileInputStream fs = null;

		try {
			fs = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return BS2Consts.RES.error;
		}

		// On failure the stream is closed here because init did not keep it; on success it belongs
		// to this object and closeInputStream closes it.
		int ret = init(bucket,key,fs,uploadId,delegate);
		if (ret != BS2Consts.RES.success) {
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public void setContentType(String contentType) {
		this.m_contentType = contentType;
	}

	@Override
	public int start() {
		// A second start while an upload is still held does nothing and reports success.
		if (m_upload != null) {
			return BS2Consts.RES.success;
		}
		// The stream is closed once an upload ends; init must give a new one.
		if (null == m_input_stream) {
			return BS2Consts.RES.e_param_error;
		}

		try {
            PutObjectRequest put_request = new PutObjectRequest();
            put_request.withBucketName(m_bucket).withKeyName(m_file_key).withInput(m_input_stream)
                    .withBlockSize(m_block_size).withSize(m_input_stream.available()).withProgressListener(new UiProgressListener() {
						@Override
						public void HandleProgressChanged(ProgressEvent progressEvent) {
							// This runs on a transfer thread; waitForUploadResult blocks it until
							// the result exists, and the URL is stored before the message is
							// posted.
							if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
								if (null != m_upload) {
									try {
										UploadResult result = m_upload.waitForUploadResult(); // block until finished
										m_download_url = result.getDownloadUrl();
									} catch (InterruptedException e) {
										closeInputStream("2");
										// Posted as a failure, so listeners get onError on the UI thread and no onComplete.
										progressEvent = new ProgressEvent(ProgressEventType.TRANSFER_FAILED_EVENT);
									}
								}
							}
							Message msg = m_handler.obtainMessage();
							msg.obj = progressEvent;
							msg.sendToTarget();
						}

						@Override
						public void HandlePersistableTransfer(final PersistableTransfer persistableTransfer) {

						}
					});

			if (m_contentType != null) {
				put_request.setContentType(m_contentType);//设置文件类型
			}

			// The callback forwards the upload id the manager reports to each id listener, on the
			// thread that calls onCall.
			m_upload = m_transfer_manager.upload(put_request, mUploadId, new IUploadIdCallBack() {
				@Override
				public void onCall(String uploadId) {
					Iterator<IUploaderIdListener> iterator = mUploaderIdListenerSet.iterator();
					while (iterator.hasNext()) {
						IUploaderIdListener listener = iterator.next();
						listener.onUploadId(uploadId);
					}
				}
			});

        } catch (IOException e) {
			e.printStackTrace();
			// The IOException here comes from available() on the input stream.
			return BS2Consts.RES.error;
        }
        return BS2Consts.RES.success;
    }

	@Override
	public int stop() {


		if (null == m_upload) {
			Log.e(TAG,"unable to stop,need to start upload first");
			return BS2Consts.RES.e_param_error;
		}

		// Unlike pause, stop closes the input stream first; both keep the PersistableUpload from
		// cancel in m_persist_upload.
		closeInputStream("3");

		m_persist_upload = m_upload.cancel();
		// When cancel returns null, m_upload stays set, so start still returns success without
		// uploading.
		if (null == m_persist_upload) return BS2Consts.RES.error;
		return BS2Consts.RES.success;
	}

	@Override
	public int pause() {

		if (null == m_upload) {
			Log.e(TAG,"unable to pause, need to start upload first");
			return BS2Consts.RES.e_param_error;
		}

		// m_upload stays non-null after pause, so start keeps returning success; resume is the way
		// to continue.
		m_persist_upload = m_upload.cancel();
		if (null == m_persist_upload ) {
			return BS2Consts.RES.error;
		}
		return BS2Consts.RES.success;
	}

	@Override
	public int resume() {
		if (null == m_persist_upload) {
			Log.e(TAG,"unable to resume,need to start upload from a file and cancel");
			return BS2Consts.RES.e_param_error;
		}

    	ResumeUploadRequest rr = new ResumeUploadRequest();
    	rr.withPersistableUpload(m_persist_upload)
    		.withProgressListener(new UiProgressListener() {
				@Override
				public void HandleProgressChanged(ProgressEvent progressEvent) {
					if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
						try {
							// m_upload here is the Upload that resumeUpload returns below.
							m_download_url = m_upload.waitForUploadResult().getDownloadUrl();
						} catch (InterruptedException e) {
							closeInputStream("4");
							progressEvent = new ProgressEvent(ProgressEventType.TRANSFER_FAILED_EVENT);
						}
					}
					Message msg = m_handler.obtainMessage();
					msg.obj = progressEvent;
					msg.sendToTarget();
				}

                @Override
                public void HandlePersistableTransfer(PersistableTransfer persistableTransfer) {

                }
            });

		if (m_contentType != null) {
			rr.setContentType(m_contentType);//设置文件类型
		}

    	// Replacing m_upload and clearing m_persist_upload means a second resume fails until
    	// another pause or stop.
    	m_upload = m_transfer_manager.resumeUpload(rr);
    	m_persist_upload = null;
    	return BS2Consts.RES.success;
	}

	@Override
	public synchronized String getDownloadUrl() {
		return m_download_url;
	}

	@Override
	public int addEventListener(IUploaderEventListener listener) {
		// Backed by a HashSet, so adding the same listener twice returns error and it is still
		// notified once per event.
		if (m_uploader_listener_set.add(listener)) return BS2Consts.RES.success;
		return BS2Consts.RES.error;
	}

	@Override
	public int removeEventListener(IUploaderEventListener listener) {
		if (m_uploader_listener_set.remove(listener)) return BS2Consts.RES.success;
		return BS2Consts.RES.error;
	}

	@Override
	public void addUploadIdListener(IUploaderIdListener listener) {
		// A listener added twice is kept once.
		mUploaderIdListenerSet.add(listener);
	}

	@Override
	public int setUploadBlockSize(long block_size) {

		// Zero or negative sizes are rejected and the previous block size stays.
		if (block_size <= 0) return BS2Consts.RES.e_param_error;
		m_block_size = block_size;

		return BS2Consts.RES.success;
	}

    @Override
    public String getSessionToken(String bucket_name, String key, String method) throws BS2ServiceException, BS2ClientException {

        synchronized (this) {
            if (null != m_token_delegate) {
                return m_token_delegate.getToken(bucket_name, key, method);
            }
        }
        // Null is returned while no delegate has been set, that is before a successful init.
        return null;
    }

    @Override
    public String getSessionToken(String bucket_name, String key, String method, int expires_in_minutes) throws BS2ServiceException, BS2ClientException {

        synchronized (this) {
            if (null != m_token_delegate) {
                return m_token_delegate.getToken(bucket_name, key, method);
            }
        }
        return null;
    }

    /**
     * The field is nulled only after a successful close, which makes later calls no-ops and makes
     * start refuse to run; if close throws, the field stays set.
     */
    private void closeInputStream(String string) {
    	if (m_input_stream != null) {
			try {
				m_input_stream.close();
				m_input_stream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

    }
}
