/*
 * Shows one stored transaction in read-only form. newInstance puts the transaction id into the
 * arguments, and viewCreated reads it back, loads the transaction with its attributes, videos and
 * photos from the repositories, and fills the bound views. Attributes of type "OCR" get their OCR
 * sub-values attached before the whole list goes to the attribute adapter. Only ORIGINAL and
 * EDITED videos become disabled item views in the video container, and photos go to a grid
 * adapter. If the id is missing or no transaction matches, every view stays as the layout inflates
 * it.
 */
package com.elvibex.vcs.fragment.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvibex.vcs.adapter.BusinessViewPhotoAdapter;
import com.elvibex.vcs.adapter.BusinessViewerAttrAdapter;
import com.elvibex.vcs.app.BaseFragment;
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
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.widget.VideoListItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务查看页
 */
@BindLayoutById(layoutId = "fragment_business_viewer")
public class BusinessViewerFragment extends BaseFragment {
    @BindViewById
    private GridView mGridView;
    @BindViewById
    private TextView btnPickPicture;
    @BindViewById
    private TextView btnVideoRecord;
    @BindViewById
    private TextView tvProductType; // 产品类型
    @BindViewById
    private LinearLayout lnlVideoContainer;
    @BindViewById
    private TextView tvEmpty;
    @BindViewById
    private View mSaveOrUploadLL;
    @BindViewById
    private ListView mListView;
    @BindViewById
    private TextView tvEmptyData;
    private BusinessViewerAttrAdapter mAttrAdapter;

    /**
     * Argument key for the transaction id; viewCreated reads it with -1 as the "not given"
     * default.
     */
    public static final String ARG_TRANSACTION_ID = "transaction_id";

    @SuppressWarnings("unused")
    public static BusinessViewerFragment newInstance(long transactionId) {
        BusinessViewerFragment mFragment = new BusinessViewerFragment();

        Bundle bundleArgs = new Bundle();
        bundleArgs.putLong(ARG_TRANSACTION_ID, transactionId);
        mFragment.setArguments(bundleArgs);

        return mFragment;
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A missing key yields -1, which skips all loading, so a transaction whose id really
            // is -1 cannot be shown.
            long transactionId = bundle.getLong(ARG_TRANSACTION_ID, -1);

            if (-1 != transactionId) {
                // A null result, meaning no such row, also leaves the page unfilled.
                TransactionBean transactionBean = TransactionRepository.getById(transactionId);

                if (transactionBean != null) {
                    tvProductType.setText(transactionBean.getName());

                    // The picture and video buttons and, further down, the save/upload bar are
                    // hidden only once a transaction has been found.
                    btnPickPicture.setVisibility(View.GONE);
                    btnVideoRecord.setVisibility(View.GONE);

                    // Each stored attribute row is copied field by field into the AttributeBean
                    // the adapter takes, keeping the repository's order.
                    List<TransactionAttributeBean> attrBeanList = TransactionAttributeRepository.getByTransactionId(transactionBean.getId());

                    List<AttributeBean> attrList = new ArrayList<>();

                    for (int i = 0; i < attrBeanList.size(); i++) {
                        TransactionAttributeBean item = attrBeanList.get(i);
                        AttributeBean attribute = new AttributeBean();
                        attribute.setKey(item.getKey());
                        attribute.setDesc(item.getDesc());
                        attribute.setValue(item.getValue());
                        attribute.setId(item.getId());
                        attribute.setType(item.getType());
                        attribute.setArray(item.getArray());

                        // TextUtils.equals is null-safe, so a row with no type is treated as
                        // non-OCR and skips the sub-value lookup.
                        if (TextUtils.equals(attribute.getType(), "OCR")) {
                            // OCR values are keyed by both the transaction id and this attribute
                            // row's id; a null or empty result leaves attrOcr unset on the bean.
                            List<OcrAttributeBean> ocrAttrBeanList = OcrAttrRepository.getByTransactionIdAndTSAId(transactionBean.getId(), item.getId());

                            if (ocrAttrBeanList != null && ocrAttrBeanList.size() > 0) {
                                List<AttrOcrAttr> ocrAttrList = new ArrayList<>();

                                for (OcrAttributeBean attr : ocrAttrBeanList) {
                                    AttrOcrAttr attrOcrAttr = new AttrOcrAttr();
                                    attrOcrAttr.setId(attr.getId());
                                    attrOcrAttr.setDesc(attr.getDesc());
                                    attrOcrAttr.setValue(attr.getValue());
                                    ocrAttrList.add(attrOcrAttr);
                                }

                                attribute.setAttrOcr(ocrAttrList);
                            }
                        }

                        attrList.add(attribute);
                    }

                    // The adapter is created once with the finished list; nothing later in this
                    // class changes that list.
                    mAttrAdapter = new BusinessViewerAttrAdapter(mContext, attrList);
                    mListView.setAdapter(mAttrAdapter);

                    List<VideoBean> tempVideoList = VideoRepository.getByTransactionId(transactionBean.getId());
                    List<VideoBean> videoList = new ArrayList<>();

                    if (tempVideoList != null) {
                        for (int i = 0; i < tempVideoList.size(); i++) {
                            // Any other video type, or a null type, is filtered out. For example,
                            // of three videos typed ORIGINAL, EDITED and something else, two are
                            // shown.
                            if ("ORIGINAL".equals(tempVideoList.get(i).getType()) ||
                                    "EDITED".equals(tempVideoList.get(i).getType())) {
                                videoList.add(tempVideoList.get(i));
                            }
                        }
                    }

                    // With no matching video, tvEmpty stays visible and the container stays empty.
                    if (videoList.size() > 0) {
                        tvEmpty.setVisibility(View.GONE);

                        for (VideoBean videoBean : videoList) {
                            addVideoList(videoBean);
                        }
                    }

                    List<PhotoBean> photoBeanList = PhotoRepository.getByTransactionId(transactionBean.getId());
                    // With no photos, the grid gets no adapter and tvEmptyData stays visible.
                    if (photoBeanList != null && photoBeanList.size() > 0) {
                        tvEmptyData.setVisibility(View.GONE);

                        BusinessViewPhotoAdapter adapter = new BusinessViewPhotoAdapter(mContext, photoBeanList);
                        mGridView.setAdapter(adapter);
                    }

                    mSaveOrUploadLL.setVisibility(View.GONE);
                }
            }
        }
    }

    public BusinessViewerFragment() {
    }

    /**
     * Hides the empty hint itself, so a call from outside viewCreated also leaves the container
     * and hint consistent.
     */
    public void addVideoList(VideoBean videoBean) {
        tvEmpty.setVisibility(View.GONE);
        VideoListItemView itemView = new VideoListItemView(mContext);
        itemView.setDisEnabled(true);
        itemView.setVideoInfo(videoBean);
        // The index is the current time in milliseconds; two items added within the same
        // millisecond get the same index.
        itemView.setIndex(System.currentTimeMillis());
        lnlVideoContainer.addView(itemView);
        // Disabled after it is attached, in addition to setDisEnabled(true) set before the video
        // info.
        itemView.setEnabled(false);
    }

}
