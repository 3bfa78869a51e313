/*
 * Shows stored transactions in a RecyclerView list and runs each row's actions on them: open,
 * export, upload, delete and pull back. onBindViewHolder reads each TransactionBean's state,
 * upload state and sizes, plus its videos, OCR attributes and QR attributes from the repositories,
 * to choose labels, buttons and progress. Each TransactionViewHolder keeps the bean it was last
 * bound to. Its click handlers act on that bean, save changes through the repositories, edit the
 * shared transactionList and then call notifyDataSetChanged. Export zips the transaction JSON with
 * its video and photo files on an IO thread. Upload checks the data locally, asks the server
 * through ApiService, and then hands off to the OnIndexEventListener.
 */
package com.elvibex.vcs.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.dialog.LoadingDialog;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.listener.OnIndexEventListener;
import com.elvibex.vcs.listener.ServiceListener;
import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.service.CheckUploadEnvironmentResult;
import com.elvibex.vcs.service.UploadService;
import com.elvibex.vcs.type.AttrType;
import com.elvibex.vcs.type.DeleteType;
import com.elvibex.vcs.type.OcrType;
import com.elvibex.vcs.type.UploadState;
import com.elvibex.vcs.type.VisibilityType;
import com.elvibex.vcs.utils.AppUtils;
import com.elvibex.vcs.utils.DateUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.utils.ZipUtils;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, not copied, so every removal done by the holders also changes
     * the caller's list. Each removal is followed by notifyDataSetChanged.
     */
    private List<TransactionBean> transactionList;

    private Context mContext;

    private int openIndex = -1;

    public TransactionAdapter(Context context, List<TransactionBean> transactionList) {
        this.mContext = context;
        this.transactionList = transactionList;
    }

    /**
     * Notified through onStopListener when a transaction in state 1 is pulled back or deleted. It
     * may stay null, and both uses check for that.
     */
    private ServiceListener serviceListener;

    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction,
                        parent, false);

        return new TransactionViewHolder(v);
    }

    public void setListener(OnIndexEventListener listener) {
        this.mListener = listener;
    }

    /**
     * Receives open-form and upload requests from the rows. The root tap, the incomplete-export
     * path and the incomplete-upload path call it without a null check, so it must be set before
     * rows can be tapped.
     */
    private OnIndexEventListener mListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Stores the bean on the holder so the click handlers later act on whatever this row shows
        // now, not on what the holder showed when it was created.
        TransactionViewHolder h = (TransactionViewHolder) holder;
        TransactionBean transaction = transactionList.get(position);
        h.mTransactionBean = transaction;

        // A null upload state counts as 0 for the comparisons below. The compress check reads the
        // raw value and checks for null itself.
        int state = transaction.getUploadState() == null ? 0 : transaction.getUploadState();
        // Only state 0 rows can be exported and deleted; every other state hides both buttons. The
        // reject block further down may hide delete again.
        if (transaction.getState() == 0) {
            h.btnExport.setVisibility(View.VISIBLE);
            h.btnDelete.setVisibility(View.VISIBLE);
        } else {
            h.btnExport.setVisibility(View.GONE);
            h.btnDelete.setVisibility(View.GONE);
        }
        // Cleared first because holders are reused. Without this, a state 1 row whose upload state
        // matches no branch would keep text from an earlier row.
        h.tvState.setText("");
        // State 1 means the row is in the upload pipeline, and the upload state picks the label,
        // buttons and progress.
        if (transaction.getState() == 1) {
            h.tvState.setVisibility(View.VISIBLE);

            if (transaction.getUploadState() != null && transaction.getUploadState() == UploadState.STATUS_COMPRESS_VIDEO.getStatus()) {
                h.compressProgressBar.setVisibility(View.VISIBLE);
            } else {
                h.compressProgressBar.setVisibility(View.GONE);
            }

            // Progress starts at 0 and is computed only when the total size is positive, which
            // keeps the division away from zero. Example: 512 uploaded of 2048 gives 25.0, shown
            // as "(25.0%)" before the label.
            double p = 0;
            h.pbUpload.setProgress((int) p);

            if (transaction.getCountSize() != null && transaction.getCountSize() > 0) {
                p = (double) transaction.getUploadedSize() / (double) transaction.getCountSize() * 100;
                h.pbUpload.setProgress((int) p);
            }

            if (state == UploadState.STATUS_UPLOAD_FAILED.getStatus()) {
                h.btnUpload.setText(R.string.btn_continue_upload);
                h.btnUpload.setVisibility(View.VISIBLE);

                h.pbUpload.setVisibility(View.VISIBLE);
                // The percent sign is added outside String.format so it needs no escaping. %.1f
                // rounds to one decimal and uses the default locale's decimal separator.
                h.tvState.setText(String.format("(%.1f", p) + "%)" + mContext.getText(R.string.label_state_upload_fail));
                h.btnFullBack.setVisibility(View.VISIBLE);
            } else if (state == UploadState.STATUS_UPLOAD_WAITE.getStatus()) {
                h.btnUpload.setVisibility(View.VISIBLE);
                h.btnUpload.setText(R.string.btn_upload);
                if (p > 0) {
                    h.pbUpload.setVisibility(View.VISIBLE);
                    h.tvState.setText(String.format("(%.1f", p) + "%)" + mContext.getText(R.string.label_state_upload_wait));
                } else {
                    h.tvState.setText(R.string.label_state_upload_wait);
                }
                h.btnFullBack.setVisibility(View.VISIBLE);
            } else if (state == UploadState.STATUS_COMPRESS_VIDEO.getStatus()) {
                h.tvState.setText(R.string.label_state_compressing);
                h.btnUpload.setVisibility(View.GONE);
                h.pbUpload.setVisibility(View.VISIBLE);
                h.compressProgressBar.setVisibility(View.VISIBLE);
                h.btnFullBack.setVisibility(View.GONE);
            } else if (state == UploadState.STATUS_UPLOAD_VIDEO.getStatus()) {
                h.tvState.setText(String.format("(%.1f", p) + "%)" + mContext.getText(R.string.label_state_uploading));
                h.btnUpload.setVisibility(View.GONE);
                h.pbUpload.setVisibility(View.VISIBLE);
                h.btnFullBack.setVisibility(View.GONE);
            } else if (state == UploadState.STATUS_UPLOAD_SUCCESS.getStatus()) {
                h.tvState.setText(R.string.label_state_upload_success);
                h.btnUpload.setVisibility(View.GONE);
                h.pbUpload.setVisibility(View.GONE);
                h.btnFullBack.setVisibility(View.GONE);
            }

        } else if (transaction.getState() == 2) {
            //转到{0}投保履历
            h.compressProgressBar.setVisibility(View.GONE);
            // State 2 rows show no upload controls, and the status line names the insured person
            // when an OCR name is stored.
            h.btnUpload.setVisibility(View.GONE);
            h.pbUpload.setVisibility(View.GONE);
            h.btnFullBack.setVisibility(View.GONE);
            h.tvState.setVisibility(View.VISIBLE);

            // With no stored OCR name, tvState keeps the empty text set above.
            String name = getByTransactionToName(transaction);
            if (!TextUtils.isEmpty(name)) {
                h.tvState.setText(mContext.getString(R.string.insuranceapply_name, name));
            }
        } else {
            // Reached for any state other than 1 and 2. Only state 0 gets the upload button here;
            // other states hide it together with every status view.
            if (transaction.getState() == 0) {
                h.btnUpload.setVisibility(View.VISIBLE);
                h.btnUpload.setText(R.string.btn_upload);
            } else {
                h.btnUpload.setVisibility(View.GONE);
            }
            h.compressProgressBar.setVisibility(View.GONE);
            h.tvState.setVisibility(View.GONE);
            h.pbUpload.setVisibility(View.GONE);
            h.btnFullBack.setVisibility(View.GONE);
        }

        // A rejected draft (state 0) shows the tag, shows the reject reason in place of the date,
        // and loses its delete button. Rejected rows in other states show the creation date like
        // any other row.
        if (transaction.getReject() != null && transaction.getReject()) {
            if (transaction.getState() == 0) {
                h.tvTag.setVisibility(View.VISIBLE);
                h.btnDelete.setVisibility(View.GONE);

                // Example: if the formatted text is 20 characters long, interceptString keeps the
                // first 15 and adds "...", giving 18 characters in the date slot.
                String text = mContext.getString(R.string.string_reject_info, transaction.getRejectReason());
                text = interceptString(text, 15);
                h.tvTime.setText(text);
            } else {
                h.tvTag.setVisibility(View.GONE);
                h.tvTime.setText(DateUtils.getFormatDate(transaction.getCreateTime()));
            }
        } else {
            h.tvTag.setVisibility(View.GONE);
            h.tvTime.setText(DateUtils.getFormatDate(transaction.getCreateTime()));
        }

        // Only the first ORIGINAL video supplies the thumbnail. When there is none, an empty path
        // is passed so the reused view is still reset for this row.
        List<VideoBean> videoList = VideoRepository.getByTransactionId(transaction.getId(), "ORIGINAL");
        VideoBean mVideo = null;
        if (videoList != null && videoList.size() > 0) {
            mVideo = videoList.get(0);
        }

        VideoUtils.displayThumb(h.ivVideoThumbnail, mVideo != null ? mVideo.getPosterPath() : "");

        h.tvTitle.setText(transaction.getThem());

        // Empty when no usable QR attribute exists. The subtitle is then cleared so a reused
        // holder does not keep another transaction's number.
        String num = getByTransactionToAttr(transaction);
        if (!TextUtils.isEmpty(num)) {
            h.tvSubTitle.setText(mContext.getString(R.string.insuranceapply_no, num));
        } else {
            h.tvSubTitle.setText("");
        }
    }

    /**
     * Returns the value of the first OCR attribute whose key matches OCR_ID_NAME, or an empty
     * string when none matches. Values longer than five characters are cut to five plus "...", so
     * an eight-character name comes back as its first five characters followed by "...".
     */
    private String getByTransactionToName(TransactionBean transactionBean) {
        String value = "";

        List<OcrAttributeBean> beanList = OcrAttrRepository.getByTransactionId(transactionBean.getId());

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < beanList.size(); i++) {
            OcrAttributeBean bean = beanList.get(i);
            if (bean.getKey().equals(OcrType.OCR_ID_NAME.getKey())) {
                value = bean.getValue();
                if (value.length() > 5) {
                    value = interceptString(value, 5);
                }

                sb.append(value);
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Builds the subtitle number from the first QR-type attribute whose value parses to a non-null
     * JSON array. If parsing yields null, the loop moves on to the next QR attribute.
     */
    private String getByTransactionToAttr(TransactionBean transactionBean) {
        String value = "";

        List<TransactionAttributeBean> beanList = TransactionAttributeRepository.getByTransactionId(transactionBean.getId());

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < beanList.size(); i++) {
            TransactionAttributeBean bean = beanList.get(i);
            if (bean.getType().equals(AttrType.ATTR_TYPE_QR.getType())) {
                // the value is a JSON array of scanned numbers
                JSONArray jsonArray = JSONArray.parseArray(bean.getValue());
                if (jsonArray != null) {
                    if (jsonArray.size() > 0) {
                        value = jsonArray.get(0).toString();
                        // A first element longer than 18 characters is cut to 18 plus "..." and
                        // returned at once, so no second "..." is added after it.
                        if (value.length() > 18) {
                            value = interceptString(value, 18);
                            sb.append(value);
                            break;
                        } else {
                            sb.append(value);
                        }
                    }

                    // "..." marks that the array does not hold exactly one element. Examples:
                    // ["123"] gives "123", ["123","456"] gives "123...", and an empty array gives
                    // just "...".
                    if (jsonArray.size() != 1) {
                        sb.append("...");
                    }
                    break;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns "" for null or empty input, the input unchanged when it fits, and otherwise the
     * first count characters followed by "...". Example: "ABCDEFG" with count 5 becomes
     * "ABCDE...", so a result can be up to three characters longer than count.
     */
    private String interceptString(String value, int count) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (value.length() > count) {
            value = value.substring(0, count);
            value += "...";
        }
        return value;
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    /**
     * Passes only when the transaction has at least one video and every video has a non-empty path
     * to an existing file. It stops at the first problem, shows a toast about it and returns
     * false. For an empty path, the message depends on whether the video type is EDITED.
     */
    private boolean checkVideo(long id) {
        List<VideoBean> videoBeanList = VideoRepository.getByTransactionId(id);
        if (videoBeanList == null || videoBeanList.size() == 0) {
            ToastUtils.textToast(mContext, R.string.transaction_tips_not_video, ToastUtils.LENGTH_LONG);
            return false;
        }

        for (int i = 0; i < videoBeanList.size(); i++) {
            String path = videoBeanList.get(i).getVideoPath();
            if (TextUtils.isEmpty(path)) {
                if ("EDITED".equals(videoBeanList.get(i).getType())) {
                    ToastUtils.textToast(mContext, R.string.string_video_clip);
                } else {
                    ToastUtils.textToast(mContext, R.string.string_video_error);
                }
                return false;
            }

            File videoFile = new File(path);
            if (!videoFile.exists()) {
                ToastUtils.textToast(mContext, R.string.string_video_not_exists);
                return false;
            }
        }
        return true;
    }

    /**
     * Binds one row and carries its actions. ViewInjectUtils fills the annotated view fields.
     * mTransactionBean is replaced on every bind, so every handler works on the bean the row shows
     * now.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {

        TransactionViewHolder(View itemView) {
            super(itemView);

            ViewInjectUtils.getInstance(mContext).inject(this, itemView);
        }

        @BindViewById
        public SimpleDraweeView ivVideoThumbnail;

        @BindViewById
        public TextView tvTag;

        @BindViewById
        public TextView tvTitle;

        @BindViewById
        public TextView tvSubTitle;

        @BindViewById
        public TextView tvState;

        @BindViewById
        public TextView tvTime;

        @BindViewById
        public TextView btnExport;

        @BindViewById
        public TextView btnDelete;

        @BindViewById
        private TextView btnUpload;

        @BindViewById
        public ProgressBar pbUpload;

        @BindViewById
        public ProgressBar compressProgressBar;

        @BindViewById
        private TextView btnFullBack;

        /**
         * Shared by the export and server-check requests. Each request creates and shows it in
         * onStart and dismisses it when it ends.
         */
        private Dialog progressDialog;

        /**
         * Set by doUpload and later passed to runUploadTask by the server-check callback. It
         * carries the local check result across the asynchronous request.
         */
        private boolean isCompleted = false;

        public TransactionBean mTransactionBean;

        /**
         * Written by createZip on the IO thread, then read in the export onNext on the main thread
         * to name the file in the success toast.
         */
        public String zipPath;

        /**
         * One handler serves the five listed views and switches on the view id. Tapping a row in
         * state 2 does not open the business form.
         */
        @OnClickEvent(ids = {
                "lnlRootView", "btnExport", "btnUpload", "btnDelete", "btnFullBack"
        })
        public void onClickEvent(View v) {
            switch (v.getId()) {
                case R.id.lnlRootView:
                    if (mTransactionBean.getState() != 2) {
                        mListener.onOpenBusinessForm(mTransactionBean.getId());
                    }
                    break;

                case R.id.btnExport:
                    doExport();
                    break;

                case R.id.btnDelete:
                    doDelete();
                    break;

                case R.id.btnUpload:
                    doUpload();
                    break;
                case R.id.btnFullBack:
                    doFullBack();
                    break;
            }
        }

        /**
         * Pulls a transaction back to draft. Every list entry with the same transactionId, this
         * bean included, is removed, and the bean is saved as state 0, upload waiting, with zero
         * uploaded bytes. The iterator's remove avoids the ConcurrentModificationException that
         * removing inside a for-each loop would throw.
         */
        private void doFullBack() {
            if (transactionList == null || transactionList.size() == 0 || mTransactionBean == null) {
                return;
            }
            Iterator<TransactionBean> iterator = transactionList.iterator();
            while (iterator.hasNext()) {
                TransactionBean t = iterator.next();
                if (t.getTransactionId().equals(mTransactionBean.getTransactionId())){
                    iterator.remove();
                }

            }
            mTransactionBean.setState(0);
            mTransactionBean.setUploadState(UploadState.STATUS_UPLOAD_WAITE.getStatus());
            mTransactionBean.setUploadedSize(0l);
            long rowId = TransactionRepository.insertOrUpdate(mTransactionBean);

            if (mTransactionBean.getState() == 1 && serviceListener != null) {
                serviceListener.onStopListener();
            }

            // The list redraw and the toast happen only when insertOrUpdate returns a positive row
            // id.
            if (rowId > 0) {
                notifyDataSetChanged();
                ToastUtils.textToast(mContext, R.string.string_fullback_msg);
            }
        }

        /**
         * Export needs valid videos, at least one attribute and a value for every required
         * attribute. A missing required value opens the business form instead; otherwise the zip
         * is built off the main thread.
         */
        private void doExport() {
            // A local flag; the holder field of the same name is left to doUpload.
            boolean isCompleted = checkVideo(mTransactionBean.getId());
            if (isCompleted) {
                List<TransactionAttributeBean> attributeBeanList = TransactionAttributeRepository.getByTransactionId(mTransactionBean.getId());
                if (attributeBeanList == null || attributeBeanList.size() == 0) {
                    ToastUtils.textToast(mContext, R.string.transaction_tips_empty_not_export, ToastUtils.LENGTH_LONG);
                } else {
                    if (attributeBeanList.size() > 0) {
                        for (TransactionAttributeBean b : attributeBeanList) {
                            if (b.getRequired() && TextUtils.isEmpty(b.getValue())) {
                                isCompleted = false;
                                ToastUtils.textToast(mContext, R.string.transaction_tips_completed_attr);
                                break;
                            }
                        }
                    }
                    if (!isCompleted) {
                        mListener.onOpenBusinessForm(mTransactionBean.getId());
                    } else {
                        // createZip runs on the IO scheduler, and its result string is delivered
                        // on the main thread, where dialogs and toasts can be shown.
                        Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(Subscriber<? super String> subscriber) {
                                subscriber.onNext(createZip());
                                subscriber.onCompleted();
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<String>() {
                                    @Override
                                    public void onStart() {
                                        // onStart runs on the subscribing thread, here the main
                                        // thread inside the click, before the IO work starts, so
                                        // the dialog is shown first.
                                        progressDialog = LoadingDialog.create(mContext, R.string.tips_export);
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        progressDialog.dismiss();
                                        ToastUtils.textToast(mContext, mContext.getText(R.string.tips_export_fail) + "\n" + e.getMessage());
                                    }

                                    @Override
                                    public void onNext(String s) {
                                        progressDialog.dismiss();
                                        // createZip returns "OK" on success and a message
                                        // otherwise. On success, doDeleteConfirm clears cached
                                        // files, removes the video and photo rows and drops the
                                        // row from the list. The transaction row is kept for this
                                        // delete type and saved as hidden.
                                        if ("OK".endsWith(s)) {
                                            ToastUtils.textToast(mContext, String.format(mContext.getString(R.string.tips_export_success), zipPath));
                                            doDeleteConfirm(DeleteType.DELETE_VIDEO_AND_PHOTO);
                                            transactionVisibility(VisibilityType.VISIBILITY_GONE);
                                        } else {
                                            ToastUtils.textToast(mContext, mContext.getText(R.string.tips_export_fail) + "\n" + s);
                                        }
                                    }
                                });
                    }
                }
            }
        }

        /**
         * Only saves the new visibility on the bean; removing the row from the list is left to the
         * caller.
         */
        private void transactionVisibility(VisibilityType visibilityType) {
            mTransactionBean.setVisibility(visibilityType.getStatus());
            TransactionRepository.insertOrUpdate(mTransactionBean);
        }

        /**
         * Checks run in order: videos on disk, at least one attribute, OCR values for any required
         * OCR attribute, then required values. A missing required value only clears isCompleted
         * and ends the loop. The server check still runs, and runUploadTask then opens the
         * business form instead of uploading.
         */
        private void doUpload() {
            isCompleted = checkVideo(mTransactionBean.getId());
            if (!isCompleted) {
                return;
            }

            List<TransactionAttributeBean> attributeBeanList = TransactionAttributeRepository.getByTransactionId(mTransactionBean.getId());
            if (attributeBeanList == null || attributeBeanList.size() == 0) {
                ToastUtils.textToast(mContext, R.string.transaction_tips_empty_not_upload, ToastUtils.LENGTH_LONG);
                return;
            }

            for (int i = 0; i < attributeBeanList.size(); i++) {
                TransactionAttributeBean b = attributeBeanList.get(i);
                if (b.getRequired()) {
                    if (b.getType().equals(AttrType.ATTR_TYPE_OCR.getType())) {
                        if (!checkOcrAttr()) {
                            return;
                        }
                    }

                    if (TextUtils.isEmpty(b.getValue())) {
                        isCompleted = false;
                        ToastUtils.textToast(mContext, R.string.transaction_tips_completed_attr);
                        break;
                    }
                }
            }

            List<VideoBean> videoList = VideoRepository.getByTransactionId(mTransactionBean.getId());
            if (videoList == null || videoList.size() == 0) {
                ToastUtils.textToast(mContext, R.string.transaction_tips_not_video, ToastUtils.LENGTH_LONG);
                return;
            }

            checkTransaction();
        }

        /**
         * Returns true only when the OCR list exists and every entry has a value; the first empty
         * entry is named in a toast by its description. A missing bean or a null list returns
         * false with no toast.
         */
        private boolean checkOcrAttr() {
            if (mTransactionBean != null) {
                List<OcrAttributeBean> ocrAttributeBeanList = OcrAttrRepository.getByTransactionId(mTransactionBean.getId());
                if (ocrAttributeBeanList != null) {
                    for (int j = 0; j < ocrAttributeBeanList.size(); j++) {
                        OcrAttributeBean ocrAttributeBean = ocrAttributeBeanList.get(j);
                        if (TextUtils.isEmpty(ocrAttributeBean.getValue())) {
                            ToastUtils.textToast(mContext, mContext.getString(R.string.string_transacition_ocr_check, ocrAttributeBean.getDesc()));
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Before upload, the upload environment must report code 0 and the user, token and user
         * name must be present. The transaction, converted by UploadService.createTransaction, is
         * then sent with the token and tenant id for a server check.
         */
        private void checkTransaction() {
            CheckUploadEnvironmentResult res = UploadService.checkEnvironment(mContext);
            if (res.code != 0) {
                ToastUtils.textToast(mContext, res.describe + "\n" + mContext.getString(R.string.tips_create_upload_task_failed));
                return;
            }

            YHSLApplication app = YHSLApplication.getInstance();
            if (app.userBean == null || TextUtils.isEmpty(app.token) || TextUtils.isEmpty(app.userBean.getName())) {
                ToastUtils.textToast(mContext, R.string.tip_user_invalid);
                return;
            }
            String token = app.token;
            String tenantId = app.mBasicConfigBean.tenantId;
            RetrofitManage retrofitManage = RetrofitManage.getInstance();
            ApiService apiService = retrofitManage.create(ApiService.class);

            com.elvibex.vcs.model.transaction.TransactionBean transaction = UploadService.createTransaction(mTransactionBean);

            // Dismissal happens in onCompleted or onError, so the dialog stays up while onNext
            // calls runUploadTask.
            apiService.checkTransaction(token, tenantId, transaction)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpRequestResultBean>() {
                        @Override
                        public void onStart() {
                            progressDialog = LoadingDialog.create(mContext, R.string.reset_pass_tips_submitting);
                            progressDialog.show();
                        }

                        @Override
                        public void onCompleted() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            ToastUtils.textToast(mContext, mContext.getText(R.string.string_request_server_failed));
                        }

                        @Override
                        public void onNext(HttpRequestResultBean httpRequestResultBean) {
                            if (httpRequestResultBean.isSuccess()) {
                                // Passes on the isCompleted field that doUpload set before this
                                // request started.
                                runUploadTask(isCompleted);
                            } else {
                                ToastUtils.textToast(mContext, httpRequestResultBean.message);
                            }
                        }
                    });
        }

        /**
         * The state is read before uploadTransaction is called, so the row leaves this list only
         * if it was a draft (state 0) when the upload was queued. A false result leaves the list
         * unchanged and shows no toast.
         */
        private void runUploadTask(boolean isCompleted) {
            if (!isCompleted) {
                mListener.onOpenBusinessForm(mTransactionBean.getId());
            } else {
                if (mListener != null) {
                    int state = mTransactionBean.getState();
                    boolean result = mListener.uploadTransaction(mTransactionBean.getId(), true);
                    if (result) {
                        ToastUtils.textToast(mContext, R.string.tips_create_upload_task_success);
                        if (state == 0) {
                            transactionList.remove(mTransactionBean);
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Asks for confirmation first. Only the OK button, set in slot 2, deletes the whole
         * transaction through doDeleteConfirm with DELETE_ALL.
         */
        private void doDelete() {
            new BaseDialog(mContext).setTitleText(R.string.tips_title)
                    .setMessage(R.string.transaction_tips_delete)
                    .setButton(0, R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setButton(2, R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doDeleteConfirm(DeleteType.DELETE_ALL);
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Clears cached files first, then removes database rows. The photo and video rows are
         * deleted again after the bit checks, so they are gone in either case. Only DELETE_ALL
         * deletes the transaction row itself. In every case the bean leaves the list and the list
         * is redrawn, and a state 1 transaction also stops the service listener.
         */
        private void doDeleteConfirm(DeleteType deleteType) {
            // result bits tell which cached files were cleared: 0x02 photos, 0x04 videos
            int res = VideoUtils.clearCachedFiles(mTransactionBean.getId(), DeleteType.DELETE_ALL);
            if ((res & VideoUtils.CLEAR_TYPE_PHOTO) > 0) {
                PhotoRepository.deleteByTransactionId(mTransactionBean.getId());
            }
            if ((res & VideoUtils.CLEAR_TYPE_VIDEO) > 0) {
                VideoRepository.deleteByTransactionId(mTransactionBean.getId());
            }

            if (mTransactionBean.getState() == 1 && serviceListener != null) {
                serviceListener.onStopListener();
            }

            switch (deleteType) {
                case DELETE_ALL:
                    TransactionRepository.deleteById(mTransactionBean.getId());
                    break;
            }
            VideoRepository.deleteByTransactionId(mTransactionBean.getId());
            PhotoRepository.deleteByTransactionId(mTransactionBean.getId());
            transactionList.remove(mTransactionBean);

            notifyDataSetChanged();
        }

        /**
         * Runs on the IO thread and returns "OK" or a message instead of throwing. It needs the
         * converted transaction, a user, the basic config and its org. The lowercased org id goes
         * through AppUtils.getMd5, and the result is passed to ZipUtils.compressFiles with the
         * file list.
         */
        private String createZip() {
            String retValue = "导出失败！";
            long id = mTransactionBean.getId();
            com.elvibex.vcs.model.transaction.TransactionBean transaction = UploadService.createTransaction(mTransactionBean);
            if (transaction == null) {
                return retValue;
            }

            YHSLApplication app = YHSLApplication.getInstance();
            if (app.userBean == null) {
                return retValue;
            }

            String tenantId = app.userBean.tenantId;
            if (app.mBasicConfigBean == null) {
                return "基础配置信息异常！";
            }

            if (app.mBasicConfigBean.getOrg() == null) {
                return "机构信息异常！";
            }
            String code = app.mBasicConfigBean.getOrg().id.toLowerCase();

            String json = new Gson().toJson(transaction);

            boolean result = true;
            // The temp attribute file must already exist, and writeTransactionFile then replaces
            // its content with the transaction JSON.
            File tsJsonFile = AppUtils.getAttrbuteTempFile(mContext);
            if (!tsJsonFile.exists()) {
                return "创建文件失败！";
            }
            if (result) {
                result = writeTransactionFile(json, tsJsonFile);
                if (!result) {
                    return "写文件失败！";
                }
            }

            if (result) {
                // The JSON file comes first, then every video path and every photo path in
                // repository order.
                List<String> fileList = new ArrayList<>();
                fileList.add(tsJsonFile.getAbsolutePath());

                List<VideoBean> videoList = VideoRepository.getByTransactionId(id);
                List<PhotoBean> photoList = PhotoRepository.getByTransactionId(id);
                if (videoList != null && videoList.size() > 0) {
                    for (VideoBean b : videoList) {
                        fileList.add(b.getVideoPath());
                    }
                }
                if (photoList != null && photoList.size() > 0) {
                    for (PhotoBean b : photoList) {
                        fileList.add(b.getPhotoPath());
                    }
                }

                // The zip name is the theme, an underscore and a millisecond timestamp. For a
                // theme "A" it is "A_" followed by eight date digits, "_" and nine time digits, so
                // exports made in different milliseconds get different names. A file already at
                // that name is deleted before compressing.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                String fileNameUniqueId = format.format(Calendar.getInstance().getTime());
                zipPath = mTransactionBean.getThem() + "_" + fileNameUniqueId;
                File zipFile = AppUtils.getTransactionZipFile(mContext, zipPath);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                // Any exception while compressing becomes a message returned to onNext, not an
                // onError call.
                try {
                    ZipUtils.compressFiles(fileList, zipFile, AppUtils.getMd5(code));
                } catch (Exception e) {
                    return "压缩失败！";
                }
            }

            return "OK";
        }

        /**
         * FileWriter without the append flag truncates the file, and try-with-resources closes it
         * even when writing fails. Any IOException makes the result false.
         */
        private boolean writeTransactionFile(String json, File file) {
            boolean flag = true;

            try (Writer fileWriter = new FileWriter(file)) {
                fileWriter.append(json);
            } catch (IOException e) {
                flag = false;
            }

            return flag;
        }
    }

}
