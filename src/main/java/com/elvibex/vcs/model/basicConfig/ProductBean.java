package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the basic config: the form attributes it asks for and the titles (tips) of its
 * edited video clips.
 */
public class ProductBean extends Domain {

    private String id;

    private String name;

    private String desc;

    private List<AttributeBean> attributes;

    private ArrayList<String> tips;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<AttributeBean> getAttributes() {
        return attributes;
    }

    public ArrayList<String> getTips() {
        return tips;
    }
}
