// Stand-in for ShareSDK's OnekeyShare share sheet: show() hands the title, text and link on to
// Android's ACTION_SEND chooser.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Only the title, text, url and titleUrl reach the chooser; platform, image, site, venue, silent
 * and SSO settings are stored but never read, unlike ShareSDK, where they pick the target and
 * attach the image.
 */
public class OnekeyShare {

    private String platform;
    private String title;
    private String titleUrl;
    private String text;
    private String url;
    private String imageUrl;
    private String imagePath;
    private String site;
    private String siteUrl;
    private String venueName;
    private boolean silent;
    private boolean disableSSO;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void disableSSOWhenAuthorize() {
        disableSSO = true;
    }

    /**
     * The text is followed by the link (url, else titleUrl) on a new line.
     */
    public void show(Context context) {
        String link = !TextUtils.isEmpty(url) ? url : titleUrl;
        StringBuilder body = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            body.append(text);
        }
        if (!TextUtils.isEmpty(link)) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(link);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
