// Stand-in for the IntSig ID-card scan SDK's ResultData: the fields read off one side of a card.
package com.intsig.idcardscan.sdk;

import java.io.Serializable;

public class ResultData implements Serializable {

    private final boolean front;
    private final String id;
    private final String name;
    private final String sex;
    private final String birthday;
    private final String address;
    private final String national;

    public ResultData(boolean front, String id, String name, String sex, String birthday,
                      String address, String national) {
        this.front = front;
        this.id = id;
        this.name = name;
        this.sex = sex;
        this.birthday = birthday;
        this.address = address;
        this.national = national;
    }

    public boolean isFront() {
        return front;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAddress() {
        return address;
    }

    public String getNational() {
        return national;
    }
}
