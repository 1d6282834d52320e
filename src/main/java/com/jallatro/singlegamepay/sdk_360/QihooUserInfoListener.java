/*
 * Receives a lookup's result on the main thread; null means it failed.
 */
package com.jallatro.singlegamepay.sdk_360;

public interface QihooUserInfoListener {
    void onGotUserInfo(QihooUserInfo userInfo);
}
