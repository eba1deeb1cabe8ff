package com.baidu.idl.face.platform.ui.yl;

/**
 * Stand-in for the Baidu face SDK's answer callback (called on the main looper).
 */
public interface OnResultListener<T> {
    void onResult(T result);

    void onError(FaceException error);
}
