// Stand-in for Chaquopy's AndroidPlatform: the app's context that Python starts with.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
