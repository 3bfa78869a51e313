/*
 * Share page whose button opens the share interface aimed at the WeChat friends platform, with
 * title, text, links, image URL and site name taken from string resources. The detach and destroy
 * overrides add nothing beyond their superclass calls.
 */
package com.elvibex.vcs.fragment.usercenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

/**
 * 分享
 */
@BindLayoutById(layoutId = "fragment_share")
public class ShareFragment extends BaseFragment {

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
    }

    @OnClickEvent(ids = {"btnShare"})
    public void onShareClick(View view) {
        // Wechat.NAME is non-empty here, so shareApp sets it as the target platform.
        shareApp(Wechat.NAME);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new share object is built on each click, so no settings carry over from one share to the
     * next.
     */
    private void shareApp(String platformToShare) {
        OnekeyShare oks = new OnekeyShare();

        // An empty or null platform name skips this call and leaves the target platform unset.
        if (!TextUtils.isEmpty(platformToShare)) {
            oks.setPlatform(platformToShare);
        }
//         title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
        oks.setTitle(mActivity.getResources().getString(R.string.label_share_title));
//         titleUrl是标题的网络链接，仅在人人网和QQ空间使用
        oks.setTitleUrl(mActivity.getResources().getString(R.string.share_site_url));
//         text是分享文本，所有平台都需要这个字段
        oks.setText(mActivity.getResources().getString(R.string.label_share_text));
//        url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(mActivity.getResources().getString(R.string.share_site_url));
        oks.setImageUrl(mActivity.getResources().getString(R.string.share_image_url));
//         imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
        oks.setImagePath("");
//         site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(mActivity.getResources().getString(R.string.share_site));
//         siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(mActivity.getResources().getString(R.string.share_site_url));
        // The site name resource doubles as the venue name, just as share_site_url supplies the
        // title link, the page link and the site link.
        oks.setVenueName(mActivity.getResources().getString(R.string.share_site));
        oks.setSilent(true);
//         在自动授权时可以禁用SSO方式
        oks.disableSSOWhenAuthorize();
//         启动分享GUI
        oks.show(mActivity);
    }
}
