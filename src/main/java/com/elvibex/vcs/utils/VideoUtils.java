/*
 * Storage, ffmpeg and thumbnail helpers for the app's video files. Paths are built under the root
 * from getSDPath, in per-purpose folders below Android/data/<package>/video (compress, temp, block
 * and thumb), and the folders are created as needed. Clipping and ffmpeg compression run FFmpegKit
 * with an argument array split on spaces, and set FFmpegKit.isWork for the length of each run.
 * makeCompressedFile stores its result in the static compressedFilepath, which compressVideoFfmpeg
 * then reads, so that call must come first. clearCachedFiles deletes the video and photo files
 * that the repositories list for a transaction and, for DELETE_ALL, its attribute and OCR rows.
 */
package com.elvibex.vcs.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.ffmpeg.FFmpegKit;
import com.elvibex.vcs.type.DeleteType;
import com.elvibex.vcs.video.MediaController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoUtils {
    /**
     * Set on each makeCompressedFile call and read by compressVideoFfmpeg as its output path. It
     * is empty until the first such call.
     */
    public static String compressedFilepath = "";

    // clearCachedFiles 返回值所用的标志
    public static final int CLEAR_TYPE_NONE = 1;
    /**
     * CLEAR_TYPE_NONE is the base value; each deleted photo adds 2 and each deleted video adds 4,
     * so the result is a running sum rather than a set of bits.
     */
    public static final int CLEAR_TYPE_PHOTO = 2;
    public static final int CLEAR_TYPE_VIDEO = 4;

    /**
     * 获取SD卡路径
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            // When external storage is mounted, its root is used.
            sdDir = Environment.getExternalStorageDirectory();
        } else {
            // Without a mounted card the files go to the app's own storage.
            sdDir = YHSLApplication.getInstance().getFilesDir();
        }
        return sdDir.toString();
    }

    /**
     * @return long unused space of sd card
     */
    public static long getSDFreeSize() {
        // 取得sd卡文件路径
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        // Stays 0 when external storage is not mounted.
        long freeSize = 0L;
        if (sdCardExist) {

            File path = Environment.getExternalStorageDirectory();
            // 获取单个数据块的大小(Byte)
            StatFs sf = new StatFs(path.getPath());
            long blockSize = sf.getBlockSize();
            // 空闲的数据块的数量
            long freeBlocks = sf.getAvailableBlocks();
            // 返回sd卡空闲大小
            freeSize = freeBlocks * blockSize;// 单位Byte
        }
        return freeSize;
    }

    /**
     * ffmpeg 截取视频
     *
     * @param videoPath 要截取的路径
     * @param dstVideoPath 截取成功视频路径
     */
    public static boolean clipVideo(String videoPath, String dstVideoPath, double clipStartTime, double clipEndTime) {

        boolean isSuccessful = false;

        // The streams are copied without re-encoding, keeping the span from -ss to -to in seconds;
        // start 2.5 and end 10.0 keep 7.5 s. The string is split on spaces, so a path containing a
        // space would become two arguments.
        String cmdStr = "ffmpeg -i " + videoPath + " " + "-vcodec copy -acodec copy -ss " + clipStartTime + " " + "-to " + clipEndTime + " " + dstVideoPath;

        String[] argv = cmdStr.split(" ");
        FFmpegKit fFmpegKit = new FFmpegKit();
        // Marks an ffmpeg run as in progress for the length of ffmpegCommand and clears the mark
        // afterwards.
        FFmpegKit.isWork = true;
        int ret = fFmpegKit.ffmpegCommand(argv.length, argv);
        // Only exit code 0 counts as success.
        if (ret == 0) {
            isSuccessful = true;
        }
        FFmpegKit.isWork = false;
        return isSuccessful;
    }


    /**
     * 使用ffmpeg 来压缩视频
     */
    public static boolean compressVideoFfmpeg(String videoPath) {
        // The timestamp runs to milliseconds, so calls more than a millisecond apart get different
        // file names.
        String fileNameUniqueId = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(Calendar.getInstance().getTime());
        // This call must come before cmd is built, because it sets compressedFilepath, which is
        // the output path.
        makeCompressedFile(fileNameUniqueId,true);
        boolean isSuccessful = false;
        // The output is scaled to 244x140 with the ultrafast preset.
        String cmd = "ffmpeg -i " + videoPath + " -s 244x140 -preset ultrafast "
                + compressedFilepath;

        String crf = " -crf  28 ";//数值越小，画质越好，压缩的结果也越大
        String bitrate = getBitrateVelocity();
        String compressSize = getCompressSize();
        String cmd_string = String.format("ffmpeg -i  %s    %s  %s   %s    %s  ",videoPath,crf,bitrate,compressSize,compressedFilepath);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>压缩命令：" + cmd_string );
        String[] argv = cmd.split(" ");
        FFmpegKit fFmpegKit = new FFmpegKit();
        FFmpegKit.isWork = true;
        int ret = fFmpegKit.ffmpegCommand(argv.length, argv);
        if (ret == 0) {
            isSuccessful = true;
        }
        FFmpegKit.isWork = false;
        return isSuccessful;
    }

    private static String getCompressSize() {
        return "  -s 244x140 ";
    }

    private static String getBitrateVelocity() {
        return " -preset ultrafast ";
    }

    /**
     * 使用MediaCodec压缩视频
     * @param videoPath    源视频
     */
    public static boolean compressVideo(String videoPath) {
        // The name has only second resolution and is used for a copy in the temp folder.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        String tmpFile = makeTempFile(fileName, true);
        // Compression works on this copy, so the source file itself is never passed to
        // convertVideo.
        org.kymjs.kjframe.utils.FileUtils.copyFile(new File(videoPath), new File(tmpFile));
        return MediaController.getInstance().convertVideo(tmpFile);
    }



    /**
     * 压缩视频文件
     *
     * @return 文件对象
     */
    public static File makeCompressedFile(String uniqueId, boolean final_path) {
        // Every name has the form YC-VCS_<uniqueId>.mp4.
        String fileName = "YC-VCS_" + uniqueId + ".mp4";
        String path = VideoUtils.getSDPath() +
                "/Android/data/" + YHSLApplication.getInstance().getPackageName() + "/video/compress";
        // When final_path is false, only the path is built and the folder is not created.
        if (final_path) {
            File dir = new File(path);
            // 检查文件是否可写
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        // The path is stored in compressedFilepath as well as returned as a File.
        compressedFilepath = path+"/"+fileName;
        return new File(compressedFilepath);
    }

    /**
     * 临时文件
     */
    public static String makeTempFile(String uniqueId, boolean final_path) {
        String fileName = "YC-VCS_" + uniqueId + ".mp4";
        String path = VideoUtils.getSDPath() +
                "/Android/data/" + YHSLApplication.getInstance().getPackageName() + "/video/temp";
        if (final_path) {
            File dir = new File(path);
            // 检查文件是否可写
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        // Unlike makeCompressedFile, this returns a String and leaves compressedFilepath
        // unchanged.
        return path+"/"+fileName;
    }

    /**
     * 视频分块文件
     * @param uniqueId c728431ad686dc46b5f355957bed1e66.avi => c728431ad686dc46b5f355957bed1e66_1.avi
     * @param index 分块序号
     */
    public static String makeBlockFile(String uniqueId, long index) {
        // 插入索引
        int dotIndex = uniqueId.lastIndexOf(".");
        // The index goes before the last dot, so "v.avi" with index 12 gives "v_12.avi". The block
        // folder is always created, with no flag to turn that off.
        String blockFileName = uniqueId.substring(0, dotIndex)
                + "_" + index
                + uniqueId.substring(dotIndex, uniqueId.length());
        String path = VideoUtils.getSDPath() +
                "/Android/data/" + YHSLApplication.getInstance().getPackageName() + "/video/block";
        File dir = new File(path);
        // 检查文件是否可写
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return path+"/"+blockFileName;
    }

    public static String saveThumb(Bitmap bmp, String fileName)
    {
        String thumbName;
        String path = getSDPath() + "/Android/data/" + YHSLApplication.getInstance().getPackageName() + "/video/thumb";
        File dir = new File(path);
        // 检查文件是否可写
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        // ".jpg" is appended unless it is already there, so "a.mp4" becomes "a.mp4.jpg".
        if (fileName.endsWith(".jpg"))
        {
            thumbName = fileName;
        }
        else
        {
            thumbName = fileName + ".jpg";
        }

        File file = new File(path, thumbName);
        // Any existing thumbnail with that name is removed before writing.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file); //Creates a file output stream to write to the file
            // Written as JPEG at quality 90. A write error gives null, as when there is no
            // thumbnail.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos); //Writes compressed data from the specified bitmap to this stream.
            fos.flush(); //Flushes this stream
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // The stream is closed in the finally block on both success and failure. A close error
            // is only printed, and on success the path is still returned.
            if (fos != null) try
            {
                fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    public static void displayThumb(SimpleDraweeView mSimpleDraweeView,String path){
        Uri mUri = Uri.parse("file://"+path);
        GenericDraweeHierarchy hierarchy = mSimpleDraweeView.getHierarchy();

        // An existing hierarchy is reused; otherwise a new one is built from the view's resources.
        // Either way the fade lasts 300 ms.
        if (hierarchy == null) {
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(mSimpleDraweeView.getResources());
            hierarchy = builder.setFadeDuration(300).build();
        } else {
            hierarchy.setFadeDuration(300);
        }
        mSimpleDraweeView.setHierarchy(hierarchy);
        mSimpleDraweeView.setImageURI(mUri.toString());
    }
    
        

    // 清除交易相关联的缓存文件：
    // 1. 交易的视频文件
    // 2. 交易的照片文件
    // DELETE_ALL 时还删除交易属性和图片对应的ocr属性
    // 返回值从CLEAR_TYPE_NONE(1)开始，每删除一个视频加CLEAR_TYPE_VIDEO，每删除一张照片加CLEAR_TYPE_PHOTO
    // 返回值只有CLEAR_TYPE_NONE时，则说明没有删除任何的视频和照片文件
    public static int clearCachedFiles(long transactionId, DeleteType deleteType) {
        // Starts at 1, so a result of 1 means no file was deleted.
        int flag = CLEAR_TYPE_NONE;

        List<VideoBean> videoBeanList = VideoRepository.getByTransactionId(transactionId);
        if (videoBeanList != null && videoBeanList.size() > 0) {
            for (VideoBean v : videoBeanList) {
                if (!TextUtils.isEmpty(v.getVideoPath())) {
                    File f = new File(v.getVideoPath());
                    if (f.exists()) {
                        // A file is counted only if it exists when checked. One video and two
                        // photos give 1 + 4 + 2 + 2 = 9.
                        flag += CLEAR_TYPE_VIDEO;
                        f.delete();
                    }
                }
            }
        }

        List<PhotoBean> photoBeanList = PhotoRepository.getByTransactionId(transactionId);
        if (photoBeanList != null && photoBeanList.size() > 0) {
            for (PhotoBean photo : photoBeanList) {
                if (!TextUtils.isEmpty(photo.getPhotoPath())) {
                    File f = new File(photo.getPhotoPath());
                    if (f.exists()) {
                        flag += CLEAR_TYPE_PHOTO;
                        f.delete();
                    }
                }
            }
        }

        // 删除交易属性和ocr属性
        switch (deleteType) {
            // Database rows are removed after the files, and only for DELETE_ALL; any other type
            // leaves them in place.
            case DELETE_ALL:
                TransactionAttributeRepository.deleteByTransactionId(transactionId);
                OcrAttrRepository.deleteByTransactionId(transactionId);
                break;
        }

        return flag;
    }


}
