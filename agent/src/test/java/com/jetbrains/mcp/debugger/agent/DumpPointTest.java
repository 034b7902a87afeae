/*
 * Checks how a dump point is parsed from a class:line string, how it matches slash-separated class
 * names and how it prints back, including the values that parsing refuses.
 */
package com.jetbrains.mcp.debugger.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DumpPointTest {

    @Test
    void exactPointSplitsAtTheLastColonAndKeepsTheDollar() {
        DumpPoint point = DumpPoint.parse("a.b.Outer$Inner:42");
        assertEquals("a/b/Outer$Inner", point.className);
        assertEquals(42, point.lineNumber);
        assertTrue(point.matches("a/b/Outer$Inner"));
        assertFalse(point.matches("a/b/Outer$InnerMost"));
        assertEquals("a.b.Outer$Inner:42", point.toString());
        assertEquals("A:B", DumpPoint.parse("A:B:10").className);
    }

    @Test
    void wildcardMatchesByPrefix() {
        DumpPoint point = DumpPoint.parse("a.Foo*:10");
        assertTrue(point.isWildcard);
        assertTrue(point.matches("a/FooBar"));
        // A bare package wildcard also matches classes in subpackages, here a/sub/Deep.
        assertTrue(DumpPoint.parse("a.*:10").matches("a/sub/Deep"));
        assertFalse(point.matches("a/Bar"));
        assertEquals("a.Foo*:10", point.toString());
    }

    @Test
    void badValuesAreRefused() {
        // Covers null, an empty string, a missing or non-numeric line, a star with no prefix and a
        // star that is not at the end.
        for (String value : new String[] {null, "", "a.Foo", "a.Foo:", "a.Foo:ten", "*:10", "a.*.Foo:10"}) {
            assertThrows(IllegalArgumentException.class, () -> DumpPoint.parse(value), value);
        }
    }
}
