// Stand-in for the Puree logging library (not served): how often a buffered output flushes and how many logs go in one batch.
package com.cookpad.puree.outputs;

public class OutputConfiguration {
    int flushIntervalMillis = 60_000;
    int logsPerRequest = 100;
}
