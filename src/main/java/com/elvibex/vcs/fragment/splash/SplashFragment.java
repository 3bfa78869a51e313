/*
 * Fills one welcome page from its arguments: the image resource id goes to the logo, and the text
 * resource is split on line breaks into a title and a subtitle.
 */
package com.elvibex.vcs.fragment.splash;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;

/**
 * 欢迎页，单个Fragement
 */
@BindLayoutById(layoutId = "fragment_splash")
public class SplashFragment extends BaseFragment {

    @BindViewById
    private ImageView ivLogo;

    @BindViewById
    private TextView tvTitle;

    @BindViewById
    private TextView tvSubTitle;

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        // Both keys are read without a default, so a missing key gives 0.
        int guideImageRes = getArguments().getInt("args_image");
        int guideTextRes = getArguments().getInt("args_text");

        ivLogo.setImageResource(guideImageRes);
        String guideText = mResources.getString(guideTextRes);

        // The text must contain a line break: "Hello\nWorld" gives the title "Hello" and the
        // subtitle "World"; with no break, index 1 does not exist and the split throws.
        tvTitle.setText(guideText.split("\n")[0]);
        tvSubTitle.setText(guideText.split("\n")[1]);
    }
}
