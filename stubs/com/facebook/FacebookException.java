// Stand-in for the Facebook SDK, which is not served here: an error of a share.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
