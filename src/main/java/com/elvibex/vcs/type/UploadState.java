/*
 * Upload progress states, each with a Chinese label and a numeric status from -1 (failed) up to 3
 * (done) that is stored on transactions.
 */
package com.elvibex.vcs.type;

public enum UploadState {
    STATUS_UPLOAD_FAILED("上传失败",-1),//上传失败
    STATUS_UPLOAD_WAITE("等待上传", 0),//等待上传
    STATUS_COMPRESS_VIDEO("正在压缩视频", 1),//正在压缩视频
    STATUS_UPLOAD_VIDEO("正在上传文件", 2),//正在上传视频
    STATUS_UPLOAD_SUCCESS("文件上传完成", 3);//视频上传完成

    private String value;
    private int status;

    UploadState(String value, int status) {
        this.value = value;
        this.status = status;
    }
    public String getValue() {
        return value;
    }
    public int getStatus() {
        return status;
    }
    /**
     * Maps a stored status back to its state; a code outside -1 to 3, such as 7, gives
     * STATUS_UPLOAD_FAILED.
     */
    public static UploadState byStatusToObj(int status){
        for(UploadState val:values()){
            if(val.getStatus()==status){
                return val;
            }
        }
        return STATUS_UPLOAD_FAILED;
    }
}
