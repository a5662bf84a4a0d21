/*
 * Tests Sys.run on Unix with a command that writes a megabyte to its error stream before printing
 * done.
 */
package com.dalvitor.sync.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class SysTest {

    @Test
    void runReturnsTheOutputOfACommandThatFillsItsErrorStream() {
        Assumptions.assumeTrue(SystemUtils.IS_OS_UNIX);
        // If the error stream went unread, the child would stall once the pipe filled; the
        // preemptive timeout turns such a hang into a failure.
        String output = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> Sys.run("sh", "-c", "head -c 1000000 /dev/zero | tr '\\0' e >&2; echo done"));
        assertEquals("done", output);
    }
}
