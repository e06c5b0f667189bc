// Stand-in for the Facebook SDK's Messenger send button: the SDK is not served here and no
// Messenger is installed, so a tap reports that to the registered callback.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class SendButton extends Button {
    private ShareLinkContent shareContent;
    private FacebookCallback<Sharer.Result> callback;

    public SendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onError(new FacebookException("Messenger is not available"));
                }
            }
        });
    }

    public void setShareContent(ShareLinkContent shareContent) {
        this.shareContent = shareContent;
    }

    /**
     * The callback manager is ignored here; the SDK registers the callback with it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }
}
