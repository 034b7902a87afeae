/*
 * Checks that a dump point configuration starts empty, files exact points under their
 * slash-separated class name, keeps wildcard points apart, and counts both kinds in its totals.
 */
package com.jetbrains.mcp.debugger.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DumpPointConfigTest {

    @Test
    void separatesExactAndWildcardPointsAndCountsThem() {
        DumpPointConfig config = new DumpPointConfig();
        assertTrue(config.isEmpty());
        config.add(DumpPoint.parse("a.Foo:1"));
        config.add(DumpPoint.parse("a.Foo:2"));
        config.add(DumpPoint.parse("a.*:3"));
        assertFalse(config.isEmpty());
        // Both a.Foo points share the key a/Foo, which is the dotted name with slashes, so that
        // entry holds two points.
        assertEquals(2, config.getExactPoints().get("a/Foo").size());
        assertEquals(1, config.getWildcardPoints().size());
        assertEquals(3, config.getTotalCount());
        assertEquals(3, config.getAllPoints().size());
    }
}
