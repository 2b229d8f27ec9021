/*
 * Declares one hook for restoring a component's state from a Bundle.
 */
package com.bravimex.fmradio;

import android.os.Bundle;

public interface StateRestorable {
    void restoreState(Bundle state);
}
