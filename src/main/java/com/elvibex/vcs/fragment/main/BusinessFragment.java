/*
 * Form for entering a business record: the product picker is filled from the application's basic
 * config, and picking a product rebuilds the attribute list shown by the base class's adapter.
 * initBusinessForm builds the picker, preselects the first product and fills its attributes.
 * onProductTypeClick opens the picker dialog and repeats the same rebuild for the chosen key.
 * makeAttrForm writes the base-class fields selectProductBean, productId and attrList, and each
 * other click handler forwards to the base class under this layout's view ids.
 */
package com.elvibex.vcs.fragment.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.model.basicConfig.ProductBean;
import com.elvibex.vcs.mustache.MustacheBase;
import com.elvibex.vcs.mustache.MustacheBean;
import com.elvibex.vcs.mustache.listener.OnMustacheDataPickedListener;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@BindLayoutById(layoutId = "fragment_business")
public class BusinessFragment extends BusinessBaseFragment {

    @BindViewById
    protected TextView tvProductType;
    @BindViewById
    protected TextView tvInsuranceType;

    private List<ProductBean> productList = new ArrayList<>();

    private MustacheBase mustacheBaseProduct;
    private List<MustacheBean> productChooseDataList;

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        super.viewCreated(view, savedInstanceState);
    }

    /**
     * Reads the product list from the application singleton's config. If that list is null or
     * empty, nothing is built, so mustacheBaseProduct stays null and product clicks do nothing.
     * Otherwise each product becomes a picker entry, keyed by its id and labelled with its name,
     * in list order.
     */
    @Override
    public void initBusinessForm() {
        YHSLApplication app = YHSLApplication.getInstance();
        mBasicConfigBean = app.mBasicConfigBean;
        productList = mBasicConfigBean.getProductList();

        if (null != productList && productList.size() != 0) {

            productChooseDataList = new ArrayList<>();
            for (ProductBean item : productList) {
                MustacheBean mustacheBean = new MustacheBean();
                mustacheBean.key = item.getId();
                mustacheBean.desc = item.getName();
                productChooseDataList.add(mustacheBean);
            }

            mustacheBaseProduct = new MustacheBase();
            mustacheBaseProduct.init(mContext, productChooseDataList);
            // Index 0 of productList and of productChooseDataList is the same product, because the
            // entries were built from the products in order.
            selectProductBean = productList.get(0);

            mustacheBaseProduct.selected = productChooseDataList.get(0).key;
            tvProductType.setText(productChooseDataList.get(0).desc);
            makeAttrForm(productChooseDataList.get(0).key);
        }
    }

    @OnClickEvent(ids = "insuranceType")
    public void onInsuranceTypeClick(View view) {
        super.selectInsuranceType(tvInsuranceType);
    }

    @OnClickEvent(ids = "lnlProductType")
    public void onProductTypeClick(View view) {
        // This stays null until initBusinessForm has found at least one product.
        if (mustacheBaseProduct != null) {
            String title = mResources.getString(R.string.business_label_product);
            mustacheBaseProduct.showDataPickDialog(getFragmentManager(),
                    String.format(mResources.getString(R.string.mustache_data_title), title), true, false, new OnMustacheDataPickedListener() {
                        @Override
                        public void onMustacheDataPicked(Set<Map.Entry<String, String>> selectDataSet, String selectKeys, String selectValues) {
                            // makeAttrForm matches selectKeys exactly against each product id. A
                            // key that matches no id leaves the earlier product selected, and its
                            // attributes are rebuilt, while the label still shows the new text.
                            mustacheBaseProduct.selected = selectKeys;
                            tvProductType.setText(selectValues);
                            makeAttrForm(selectKeys);
                        }

                        @Override
                        public void back() {

                        }
                    });
        }
    }

    /**
     * Finds the product whose id equals selectKeys and stores it and its id in the base-class
     * fields. It then replaces attrList with that product's attributes and refreshes the adapter.
     * Example: with products [p1, p2] and key "p2", the list comes from p2's attributes, and the
     * loop stops at the first match.
     */
    private void makeAttrForm(String selectKeys) {
        for (ProductBean item : productList) {
            if (item.getId().equals(selectKeys)) {
                selectProductBean = item;
                productId = item.getId();
                break;
            }
        }

        // This guards the case where no id matched and no earlier product had been stored.
        if (null != selectProductBean) {
            attrList.clear();
            attrList.addAll(selectProductBean.getAttributes());
            mAttrAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The form is reset on every visibility change, whether hidden is true or false.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        reset();
    }

    /**
     * These handlers only forward to the base class, binding its behaviour to this layout's view
     * ids.
     */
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

    @OnClickEvent(ids = "mBtnSave")
    public void onSaveTransaction(View view) {
        super.onSaveTransaction(view);
    }

    @OnClickEvent(ids = "mBtnConfirmUpload")
    public void onConfirmUpload(View view) {
        super.onConfirmUpload(view);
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
