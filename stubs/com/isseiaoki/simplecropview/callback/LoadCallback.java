// Stand-in for the SimpleCropView fork the project extends (not served): told when loadAsync ends.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
