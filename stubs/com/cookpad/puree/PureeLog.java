// Stand-in for the Puree logging library (not served): a log that Puree.send hands to the outputs registered for its class.
package com.cookpad.puree;

public interface PureeLog {
}
