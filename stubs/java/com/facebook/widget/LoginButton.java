// Stand-in for the Facebook SDK 3.x sign-in service (not served from any registry):
// the login button a layout inflates. A tap signs in the account given by Session.useAccount
// (none given: the session fails and the user-info callback gets null).
package com.facebook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (TextUtils.isEmpty(getText())) {
            setText("Hyr me Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GraphUser user = Session.signInGivenAccount();
                UserInfoChangedCallback callback = userInfoChangedCallback;
                if (callback != null) {
                    callback.onUserInfoFetched(user);
                }
            }
        });
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        this.userInfoChangedCallback = callback;
    }
}
