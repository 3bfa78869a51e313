package com.elvibex.vcs.http;

import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.model.http.RegisterParamBean;
import com.elvibex.vcs.model.transaction.TransactionBean;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Retrofit endpoints, with paths relative to the base URL. Auth calls pass the token in the
 * x-ycore-auth-user-token header. signUp sends the bean as a JSON body by PUT. commitTransaction
 * takes the tenant id twice, once as a header and once as the path segment. uploadFileService uses
 * a long block index in its path. headCompleteStatus returns a Call that the caller must execute,
 * unlike the others, which return Observables; as a HEAD it has no body, so its result is Void and
 * the answer is in the headers. getProFile declares a String result, so the Retrofit instance needs
 * a converter that can yield String.
 */
public interface ApiService {

    //登陆
    @FormUrlEncoded
    @POST("user/_login")
    Observable<HttpRequestResultBean> signIn(@Field("userName") String userName, @Field("password") String password);

    //修改密码
    @FormUrlEncoded
    @POST("user/{name}/_changepwd")
    Observable<HttpRequestResultBean> changePassword(@Header("x-ycore-auth-user-token") String token, @Path("name") String name, @Field("newPassword") String newPassword, @Field("oldPassword") String oldPassword);

    //注册
    @PUT("user/apply")
    @Headers("Content-Type: application/json")
    Observable<HttpRequestResultBean> signUp(@Body RegisterParamBean params);

    //获取配置文件
    @GET("user/basicConfig")
    Observable<HttpRequestResultBean> getBaseConfig(@Header("x-ycore-auth-user-token") String token, @Header("x-ycore-device") String deviceId);

    //检查事物合法性
    @POST("tenant/{tenantId}/transaction")
    Observable<HttpRequestResultBean> checkTransaction(@Header("x-ycore-auth-user-token")String token,@Path("tenantId") String tenantId, @Body TransactionBean transactionBean);

    //提交事物
    @PUT("tenant/{tenantId}/transaction")
    Observable<HttpRequestResultBean> commitTransaction(@Header("x-amz-meta-tenantId") String tenantId, @Header("x-amz-meta-transactionId") String transactionId, @Header("x-ycore-auth-user-token") String token, @Path("tenantId") String path, @Body TransactionBean transactionBean);

    //Merge file 文件与服务器
    @PUT("rbu/{objectId}/blocks")
    Observable<HttpRequestResultBean> mergeFile(@HeaderMap Map<String, String> header, @Path("objectId") String objectId);

    //获取被驳回的事物
    @GET("{uploader}/RejectTransaction")
    Observable<HttpRequestResultBean> getRejectTransactions(@Path("uploader") String uploader, @Header("x-ycore-auth-user-token") String token);

    //分块上传文件
    //@Path作为一个动态path传入，用作替换@POST对应的value值
    @Multipart
    @POST("rbu/{objectId}/block/{index}")
    Observable<ResponseBody> uploadFileService(@HeaderMap Map<String, String> header, @PartMap() Map<String, RequestBody> params, @Path("objectId") String objectId, @Path("index") long index);

    //@head请求文件路径
    @HEAD("rbu/{objectId}/profile")
    Call<Void> headCompleteStatus(@Path("objectId") String objectId);

    //@Get请求文件路径
    @GET("rbu/{objectId}/profile")
    Observable<String> getProFile(@Path("objectId") String objectId);

    //视频转码
    //@Header，加上@Path动态传入Header
    //@FormUrlEncoded表示以表单的形式发送数据给服务器
    @FormUrlEncoded
    @POST("pfop/{bucket}/{objectId}")
    Observable<HttpRequestResultBean> videoTransCoding(
            @Path("bucket") String bucket,
            @Path("objectId") String objectId,
            @FieldMap Map<String, String> map,
            @Header("x-ycore-s3-acc") String uploaderAcc,
            @Header("x-ycore-s3-secret") String uploaderSecret);


}
