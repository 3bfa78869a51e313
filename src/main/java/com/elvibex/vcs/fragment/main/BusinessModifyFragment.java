/*
 * Form for reopening a stored transaction: the id passed through newInstance is looked up in the
 * repositories, and the form is filled with the transaction's product, insurance types, photos,
 * videos and attribute values. viewCreated sets the insurance-type state, productId and photoList
 * before it calls the base viewCreated. After that call it writes the product label,
 * selectProductBean, the video list and the empty-state views. initBusinessForm needs
 * transactionBean to be set. It rebuilds the attribute list from the product config, overlaying
 * each attribute and its OCR sub-fields with the stored rows.
 */
package com.elvibex.vcs.fragment.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.model.basicConfig.ProductBean;
import com.elvibex.vcs.mustache.MustacheBean;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import java.util.ArrayList;
import java.util.List;

@BindLayoutById(layoutId = "fragment_business_modify")
public class BusinessModifyFragment extends BusinessBaseFragment {

    @BindViewById
    protected TextView tvInsuranceType;
    @BindViewById
    private TextView tvProductType;

    @BindViewById
    private View mSaveOrUploadLL;

    private List<MustacheBean> productChooseDataList;

    /**
     * Bundle key for the transaction id; a missing key reads back as -1, which means no
     * transaction.
     */
    public static final String ARG_TRANSACTION_ID = "transaction_id";

    /**
     * The id is stored as a fragment argument, so it is still there when the system recreates the
     * fragment.
     */
    public static BusinessModifyFragment newInstance(long transactionId) {
        BusinessModifyFragment fragment = new BusinessModifyFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_TRANSACTION_ID, transactionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (null != bundle) {
            // A value of -1 leaves transactionBean null, and then nothing below runs, including
            // the base viewCreated.
            long id = bundle.getLong(ARG_TRANSACTION_ID, -1);
            transactionBean = null;
            if (-1 != id) {
                transactionBean = TransactionRepository.getById(id);
            }

            if (transactionBean != null) {


                productId = transactionBean.getProductId();
                photoList = PhotoRepository.getByTransactionId(id);

                String insuranceTypeStr = transactionBean.getInsuranceType();
                // The stored insurance-type string is turned into an id list, which then sets both
                // the chosen ids and the label text.
                ArrayList<String> insuranceTypeIds = insuranceTypeFormat(insuranceTypeStr);

                setInsuranceTypeChooseIds(insuranceTypeIds);
                formatInsuranceType(tvInsuranceType, insuranceTypeIds);

                // This is called only after productId, photoList and the insurance ids are set, so
                // the base setup already sees this transaction's values.
                super.viewCreated(view, bundle);

                tvProductType.setText(transactionBean.getName());


                // A fresh ProductBean is built from the transaction's stored id, name and desc,
                // not looked up in the config. makeAttrForm uses a local of the same name and does
                // not change this field.
                selectProductBean = new ProductBean();
                selectProductBean.setId(transactionBean.getProductId());
                selectProductBean.setName(transactionBean.getName());
                selectProductBean.setDesc(transactionBean.getDesc());


                // Only videos typed ORIGINAL or EDITED are kept, in stored order. The first one
                // kept becomes the adapter's original video path, and with none the path is left
                // unchanged.
                List<VideoBean> tempVideoList = VideoRepository.getByTransactionId(transactionBean.getId());
                videoList.clear();
                if (tempVideoList != null) {
                    for (int i = 0; i < tempVideoList.size(); i++) {
                        if ("ORIGINAL".equals(tempVideoList.get(i).getType()) || "EDITED".equals(tempVideoList.get(i).getType())) {
                            videoList.add(tempVideoList.get(i));
                        }
                    }
                }

                if (mVideoAdapter != null) {
                    if (videoList.size() > 0) {
                        mVideoAdapter.setOriginalVideoPath(videoList.get(0).getVideoPath());
                    }
                    mVideoAdapter.notifyDataSetChanged();
                }

                // The button shows the reselect label when a video exists and the record label
                // otherwise; tvEmpty is hidden in the first case and untouched in the second.
                if (null != videoList && videoList.size() > 0) {
                    btnVideoRecord.setText(R.string.btn_video_reselection);
                    tvEmpty.setVisibility(View.GONE);
                } else {
                    btnVideoRecord.setText(R.string.business_btn_video_record);
                }

                if (null != photoList && photoList.size() > 0) {
                    tvEmptyData.setVisibility(View.GONE);
                } else {
                    tvEmptyData.setVisibility(View.VISIBLE);
                }

                // The data came from storage, so the form starts out marked as saved.
                notSavedForm = false;

                mSaveOrUploadLL.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Precondition: viewCreated must have set transactionBean to a non-null value.
     */
    @Override
    public void initBusinessForm() {
        makeAttrForm(transactionBean.getProductId());
    }

    /**
     * Looks up the config product whose id equals selectKeys and sets productId from it. If no
     * product matches, attrList is left unchanged. Otherwise attrList is rebuilt from that
     * product's attributes, with stored values merged in whenever the transaction has attribute
     * rows.
     */
    private void makeAttrForm(String selectKeys) {

        List<ProductBean> productList = mBasicConfigBean.getProductList();
        // This local shadows the base field, so the field set in viewCreated keeps the
        // transaction's own name and desc.
        ProductBean selectProductBean = null;
        for (ProductBean item : productList) {
            if (item.getId().equals(selectKeys)) {
                selectProductBean = item;
                productId = item.getId();
                break;
            }
        }

        if (null != selectProductBean) {
            attrList.clear();

            List<TransactionAttributeBean> list = TransactionAttributeRepository.getByTransactionId(transactionBean.getId());

            List<AttributeBean> attrs = selectProductBean.getAttributes();

            // When the transaction has no stored rows, the attributes go into attrList as they
            // are, without the clearing below.
            if (null != list && list.size() > 0) {
                for (AttributeBean attr : attrs) {
                    // Cleared first, so an attribute with no stored row shows empty rather than a
                    // value left from earlier, and is saved as a new row rather than over the row
                    // of the transaction opened before.
                    attr.setValue("");
                    attr.setId(null);
                    if (attr.getAttrOcr() != null) {
                        for (AttrOcrAttr ocrAttr : attr.getAttrOcr()) {
                            ocrAttr.setValue("");
                            ocrAttr.setId(null);
                        }
                    }
                    // Matching is by key: the first row with an equal key wins, and the break
                    // skips the rest. Example: an attribute with key A and rows [B, A1, A2] takes
                    // the value and id of A1.
                    for (TransactionAttributeBean item : list) {

                        if (attr.getKey().equals(item.getKey())) {
                            attr.setId(item.getId());
                            attr.setValue(item.getValue());
                            // OCR sub-fields are looked up by transaction id and the row id just
                            // copied onto attr, so this must come after setId.
                            if ("OCR".equals(attr.getType())) {
                                List<OcrAttributeBean> ocrAttributeBeanList = OcrAttrRepository.getByTransactionIdAndTSAId(transactionBean.getId(), attr.getId());
                                if (ocrAttributeBeanList != null && ocrAttributeBeanList.size() > 0) {
                                    // When the config gives no sub-fields, the stored OCR rows
                                    // become the sub-field list as they are, keeping key, value,
                                    // desc and id.
                                    if (attr.getAttrOcr() == null || attr.getAttrOcr().size() == 0) {
                                        List<AttrOcrAttr> ocrAlist = new ArrayList<>();
                                        for (int i = 0; i < ocrAttributeBeanList.size(); i++) {
                                            AttrOcrAttr attrOcrAttr = new AttrOcrAttr();
                                            attrOcrAttr.setKey(ocrAttributeBeanList.get(i).getKey());
                                            attrOcrAttr.setValue(ocrAttributeBeanList.get(i).getValue());
                                            attrOcrAttr.setDesc(ocrAttributeBeanList.get(i).getDesc());
                                            attrOcrAttr.setId(ocrAttributeBeanList.get(i).getId());
                                            ocrAlist.add(attrOcrAttr);
                                        }
                                        attr.setAttrOcr(ocrAlist);
                                    } else {
                                        // Otherwise only config sub-fields whose key matches a
                                        // stored row are filled, and stored rows with no matching
                                        // key are dropped. If two rows share a key, the later one
                                        // wins, because the inner loop does not break.
                                        for (int z = 0; z < attr.getAttrOcr().size(); z++) {
                                            AttrOcrAttr attrOcrAttr = attr.getAttrOcr().get(z);
                                            for (OcrAttributeBean ocrAttributeBean : ocrAttributeBeanList) {
                                                if (TextUtils.equals(attrOcrAttr.getKey(), ocrAttributeBean.getKey())) {
                                                    attr.getAttrOcr().get(z).setValue(ocrAttributeBean.getValue());
                                                    attr.getAttrOcr().get(z).setId(ocrAttributeBean.getId());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // These are appended after the clear above, so attrList holds exactly this product's
            // attributes, in config order.
            attrList.addAll(attrs);
            mAttrAdapter.notifyDataSetChanged();
        }
    }

    /**
     * These handlers forward to the base class under this layout's view ids.
     */
    @OnClickEvent(ids = "mBtnSave")
    public void onSaveTransaction(View view) {
        super.onSaveTransaction(view);
    }

    @OnClickEvent(ids = "mBtnConfirmUpload")
    public void onConfirmUpload(View view) {
        super.onConfirmUpload(view);
    }

    @OnClickEvent(ids = "insuranceType")
    public void onInsuranceTypeClick(View view) {
        selectInsuranceType(tvInsuranceType);
    }

    @OnClickEvent(ids = "btnVideoRecord")
    public void onVideoRecordClick(View view) {
        super.onVideoRecordClick(view);
    }

    @OnClickEvent(ids = "btnPickPicture")
    public void onPickPictureClick(View view) {
        super.onPickPictureClick(view);
    }

    @OnClickEvent(ids = {"btnTakePhoto", "btnChooseAlbum"})
    public void onPickClick(View view) {
        super.onPickClick(view);
    }

    @OnClickEvent(ids = "btnCancel")
    public void onPopupClickEvent(View view) {
        super.onPopupClickEvent(view);
    }

    @OnClickEvent(ids = "flPicturePick")
    public void onPopupClickGroup(View view) {
        super.onPopupClickGroup(view);
    }
}
