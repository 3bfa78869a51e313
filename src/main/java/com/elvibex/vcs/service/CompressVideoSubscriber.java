/*
 * Handles the outcome of one video compression for UploadService, reading and changing its
 * package-private fields directly. Subscribing marks the transaction as compressing and broadcasts
 * that state. A true result stores the compressed copy as a new video, links the source video to
 * it, grows the service's list, file count and total size, and then picks the next step. A false
 * result or an error queues MS_ERROR. The service's needCompressVideo must be set before a result
 * arrives, and it is cleared after each result.
 */
package com.elvibex.vcs.service;

import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.type.UploadState;
import com.elvibex.vcs.utils.VideoUtils;

import java.io.File;
import java.util.Calendar;

import rx.Subscriber;

class CompressVideoSubscriber extends Subscriber<Boolean> {
    final UploadService uploadService;

    CompressVideoSubscriber(UploadService uploadService) {
        super();
        this.uploadService = uploadService;
    }

    @Override
    public void onStart() {
        uploadService.transactionBean.setUploadState(UploadState.STATUS_COMPRESS_VIDEO.getStatus());
        uploadService.updateTransactionState();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        uploadService.sendMessage(UploadService.MS.MS_ERROR, "\u538b\u7f29\u5931\u8d25\uff01");
    }

    @Override
    public void onNext(Boolean success) {
        if (success) {
            String type;
            // A copy of an ORIGINAL video gets type ORIGINAL_COMPRESS and any other source gets
            // EDITED_COMPRESS; that type later selects its storage target and bucket in
            // UploadService.
            if ("ORIGINAL".equals(uploadService.needCompressVideo.getType()))
                type = "ORIGINAL_COMPRESS";
            else
                type = "EDITED_COMPRESS";
            VideoBean compressedVideo = new VideoBean();
            compressedVideo.setType(type);
            compressedVideo.setTransactionId(uploadService.needCompressVideo.getTransactionId());
            compressedVideo.setState(0);
            compressedVideo.setDuration(uploadService.needCompressVideo.getDuration());
            compressedVideo.setVideoPath(VideoUtils.compressedFilepath);
            compressedVideo.setDesc(uploadService.needCompressVideo.getDesc() + "\uFF08\u538B\u7F29\uFF09");
            compressedVideo.setCreateTime(Calendar.getInstance().getTime());
            // The copy is stored first so that its generated id can be set on the copy and written
            // into the source's compressId before the source is saved again.
            long id = VideoRepository.insertOrUpdate(compressedVideo);
            compressedVideo.setId(id);
            uploadService.needCompressVideo.setCompressId(id);
            VideoRepository.insertOrUpdate(uploadService.needCompressVideo);
            // Videos come before photos in the service's combined index, so appending here and
            // raising fileCount together keeps each photo's position (fileIndex minus the video
            // count) in line with the total.
            uploadService.videoList.add(compressedVideo);
            ++uploadService.fileCount;
            uploadService.transactionBean.setCountSize(uploadService.transactionBean.getCountSize()
                    + new File(compressedVideo.getVideoPath()).length());
            if (uploadService.compressIndex < uploadService.videoList.size())
                uploadService.sendMessage(UploadService.MS.MS_COMPRESS_VIDEO, null);
            else
            {
                uploadService.transactionBean.setUploadState(UploadState.STATUS_UPLOAD_WAITE.getStatus());
                uploadService.updateTransactionState();
                uploadService.sendMessage(UploadService.MS.MS_UPLOAD_FILE, null);
            }
        } else
        {
            uploadService.sendMessage(UploadService.MS.MS_ERROR, "\u538b\u7f29\u5931\u8d25\uff01");
        }
        uploadService.needCompressVideo = null;
    }
}
