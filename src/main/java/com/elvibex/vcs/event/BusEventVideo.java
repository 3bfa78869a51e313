/*
 * Event object carrying one VideoBean, held in the public field mVideoBean and also reachable
 * through the getter and setter.
 */
package com.elvibex.vcs.event;

import com.elvibex.vcs.bean.VideoBean;

public class BusEventVideo {
    public VideoBean mVideoBean;
    public BusEventVideo(VideoBean videoBean) {
        this.mVideoBean = videoBean;
    }
    public VideoBean getVideoBean() {
        return mVideoBean;
    }
    public void setVideoBean(VideoBean videoBean) {
        this.mVideoBean = videoBean;
    }
}
