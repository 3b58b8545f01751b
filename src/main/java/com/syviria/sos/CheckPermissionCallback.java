package com.syviria.sos;

/** the answer of FbDataBak.checkPermission: whether external storage may be read and written */
public abstract class CheckPermissionCallback {
    abstract void onResult(boolean isGranted);
}
