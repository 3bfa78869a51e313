/*
 * SignupFragment requires its host to implement these, and onSignUpDoneClick receives the
 * submitted registration on success.
 */
package com.elvibex.vcs.listener;

import com.elvibex.vcs.model.http.RegisterParamBean;

public interface OnUserCenterEventListener {
    void onStepToNextClick();
    void onResetPassClick();
    void onSignUpClick();
    void onSignUpDoneClick(RegisterParamBean registerParamBean);
    void onSignInClick();
}
