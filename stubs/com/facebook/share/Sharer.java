// Stand-in for the Facebook SDK, which is not served here.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
