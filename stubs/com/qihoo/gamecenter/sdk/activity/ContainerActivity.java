// Stand-in for the 360 game-center SDK's screen (not the SDK): Sdk_360 only names it in its Intents.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
