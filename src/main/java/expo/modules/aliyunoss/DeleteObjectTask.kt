/*
 * Deletes one object from the configured bucket as a Runnable, blocking whichever thread runs it
 * on the synchronous OSS call. It then settles the Expo promise with a result map, or rejects it
 * with DELETE_ERROR.
 */
package expo.modules.aliyunoss

import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import expo.modules.kotlin.Promise

class DeleteObjectTask(
    private val config: AliyunOssModule.BucketConfig,
    private val objectKey: String,
    private val client: OSSClient,
    private val promise: Promise, // Expo的Promise类
    private val bucketType: String
) : Runnable {
    
    override fun run() {
        try {
            // 创建删除请求
            val request = DeleteObjectRequest(config.bucket, objectKey)
            
            // 同步删除
            client.deleteObject(request)
            
            // 删除成功
            val result = mapOf(
                "success" to true,
                "objectKey" to objectKey,
                "bucket" to config.bucket,
                "bucketType" to bucketType
            )
            // bucketType is echoed back unchanged so the caller can tell which configured bucket
            // handled the delete.
            promise.resolve(result)
            
        } catch (e: Exception) {
            // 处理删除错误
            promise.reject("DELETE_ERROR", e.message, e)
        }
    }
}
