// Stand-in for the Puree logging library (not served): how a buffered output reports a batch as sent or failed.
package com.cookpad.puree.async;

public interface AsyncResult {
    void success();

    void fail();
}
