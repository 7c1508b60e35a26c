// Stand-in for Chaquopy's Java API (com.chaquo.python.Python). Chaquopy runs CPython through
// Android-only native libraries, which can't run here. A Python module is stood in for by a Java
// class of the same name in stubs/ (pelvotec_android); only the members that the app calls are here.
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

public class Python {
    private static Python instance;

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /** The app and its sync worker may both start it; the first start stays. */
    public static synchronized void start(AndroidPlatform platform) {
        if (instance == null) instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** The module's stand-in class, found by the module's name. */
    public PyObject getModule(String name) {
        try {
            return new PyObject(Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'", e);
        }
    }
}
