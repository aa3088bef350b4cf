/*
 * Runs LaunchApp under JUnitCore so that the Robolectric runner sets up the Android environment,
 * prints each failure's stack trace, and exits with 0 on success or 1 otherwise.
 */
package com.fenvevia.ocean;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Command-line entry of the start: runs LaunchApp (Robolectric-run, not a test) through JUnitCore. */
public final class LaunchMain {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(LaunchApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
