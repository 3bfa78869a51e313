/*
 * Serializable data holder for basic configuration: encryption flag, frame size, tenant id,
 * organization, product list and subtitles. Most fields are public and also have plain getters and
 * setters, so callers may read them either way.
 */
package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

import java.util.ArrayList;
import java.util.List;

/**
 * describe : 基础配置 数据实体
 */

public class BasicConfigBean extends Domain {

    public boolean encrypt;

    public String framesize;

    public String tenantId;

    //用户企业实体
    public OrgBean org;

    //产品类型
    public List<ProductBean> productList;

    /**
     * Unlike the other fields, subtitle is private and reachable only through its accessors.
     */
    private  List<Subtitle> subtitle;

    public List<Subtitle> getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(List<Subtitle> subtitle) {
        this.subtitle = subtitle;
    }



    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public String getFramesize() {
        return framesize;
    }

    public void setFramesize(String framesize) {
        this.framesize = framesize;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public OrgBean getOrg() {
        return org;
    }

    public void setOrg(OrgBean org) {
        this.org = org;
    }

    /**
     * Replaces a null productList with an empty list and keeps it, so callers can iterate or add
     * without a null check; after setProductList(null), the next read brings back an empty list.
     */
    public List<ProductBean> getProductList() {
        if(productList==null){
            productList=new ArrayList<>();
        }
        return productList;
    }

    public void setProductList(List<ProductBean> productList) {
        this.productList = productList;
    }
}
