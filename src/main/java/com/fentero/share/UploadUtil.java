/*
 * Keeps one process-wide OSS client and a reference to the latest upload task. init builds the
 * client from STS credentials and an endpoint. uploadFile then puts a local file at bucket/dir
 * under a timestamped name and reports through UploadProgressListener. Until init has run,
 * uploadFile returns without calling the listener.
 */
package com.fentero.share;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;

public class UploadUtil {

    public static final String TAG = "jj";
    /**
     * Stored so onSuccess can build the object URL; each init call overwrites it.
     */
    String endpoint = "";

    /**
     * The JVM initialises this holder once, on the first getInstance call, so exactly one instance
     * exists.
     */
    private static class SingletonHolder {
        public static UploadUtil instance = new UploadUtil();
    }

    public static UploadUtil getInstance() {
        return SingletonHolder.instance;
    }

    OSS oss;

    public  void init(Context context, String accessKeyId, String accessKeySecret, String securityToken, String endpoint) {
        this.endpoint = endpoint;
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // Allows 15 s to connect and 15 s per socket read, at most 5 requests in flight and 2
        // retries.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        oss = new OSSClient(context, endpoint, credentialProvider, conf);
    }

    /**
     * Replaced by each uploadFile call, so cancelUpload reaches only the newest upload.
     */
    OSSAsyncTask task;

    public void cancelUpload() {
        if (task != null) {
            task.cancel();
        }
    }

    public void uploadFile(String bucket, String dir, String uploadFile, UploadProgressListener uploadListener) {
        // Returns silently, with no listener call, when there is no client or no path.
        if (oss == null || TextUtils.isEmpty(uploadFile)) {
            return;
        }
        //uploadFile 上传文件本地绝对路径
        String fileName = uploadFile.substring(uploadFile.lastIndexOf("/") + 1, uploadFile.length());
        // The timestamp goes after the extension, e.g. "/x/fileCache/a.pdf" becomes
        // "a.pdf_<millis>". With no slash, lastIndexOf gives -1 and the whole path is used.
        fileName += "_" + System.currentTimeMillis();
        // 创建上传请求
        String objectKey=dir + (dir.endsWith("/") ? "" : "/") + fileName;
        // A slash is added only when dir lacks one, so "chat" and "chat/" both give
        // "chat/a.pdf_<millis>".
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectKey, uploadFile);
        // 设置上传进度回调
        putObjectRequest.setProgressCallback((request, currentSize, totalSize) -> {
            uploadListener.progress(currentSize, totalSize);
        });
        // 异步上传
        task = oss.asyncPutObject(putObjectRequest, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.e(TAG, "UploadSuccess>>" + new Gson().toJson(result));
                uploadListener.success(endpoint.replace("http://", "http://" + bucket + ".").replace("https://", "https://" + bucket + ".") + "/" + objectKey);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    Log.e(TAG, "UploadFail>>" + clientExcepion.getMessage());
                    uploadListener.fail(clientExcepion.getMessage());
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e(TAG, serviceException.getErrorCode());
                    Log.e(TAG, "RequestId>>" + serviceException.getRequestId());
                    Log.e(TAG, "HostId>>" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage>>" + serviceException.getRawMessage());
                    uploadListener.fail(serviceException.getRawMessage());
                }
            }
        });
    }

    public interface UploadProgressListener {
        /**
         * Byte counts sent so far and in total, as given by the SDK.
         */
        void progress(long current, long max);

        /**
         * Receives the URL built from endpoint, bucket and object key.
         */
        void success(String url);

        /**
         * Receives the exception message, which may be null.
         */
        void fail(String err);
    }
}
