// Stand-in for the 360 game-center SDK's callback (not the SDK): the members that Sdk_360 calls.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
