package com.jetbrains.mcp.debugger.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration holder for dump points, separating exact and wildcard patterns.
 */
public class DumpPointConfig {

    /**
     * Exact points are keyed by internal class name, so each loaded class needs one lookup.
     * Several lines of one class share a list. Wildcards must be scanned for every class.
     */
    private final Map<String, List<DumpPoint>> exactPoints = new HashMap<>();
    private final List<DumpPoint> wildcardPoints = new ArrayList<>();

    /**
     * Adds a dump point to the configuration.
     */
    public void add(DumpPoint dumpPoint) {
        if (dumpPoint.isWildcard) {
            wildcardPoints.add(dumpPoint);
        } else {
            // Duplicates are not removed and are counted twice. The instrumentor collapses
            // repeated lines into a set.
            exactPoints.computeIfAbsent(dumpPoint.className, k -> new ArrayList<>()).add(dumpPoint);
        }
    }

    /**
     * Returns true if no dump points are configured.
     */
    public boolean isEmpty() {
        return exactPoints.isEmpty() && wildcardPoints.isEmpty();
    }

    /**
     * Returns the map of exact dump points (class name -> dump points).
     */
    public Map<String, List<DumpPoint>> getExactPoints() {
        // Returns the live map, not a copy. The transformer keeps this reference, so later
        // additions are visible to it.
        return exactPoints;
    }

    /**
     * Returns the list of wildcard dump points.
     */
    public List<DumpPoint> getWildcardPoints() {
        return wildcardPoints;
    }

    /**
     * Returns the total count of configured dump points.
     */
    public int getTotalCount() {
        int count = wildcardPoints.size();
        for (List<DumpPoint> points : exactPoints.values()) {
            count += points.size();
        }
        return count;
    }

    /**
     * Returns all dump points (exact and wildcard) as a single list for printing.
     */
    public List<DumpPoint> getAllPoints() {
        List<DumpPoint> all = new ArrayList<>();
        // Exact points come in unspecified HashMap order, followed by wildcards in insertion
        // order.
        for (List<DumpPoint> points : exactPoints.values()) {
            all.addAll(points);
        }
        all.addAll(wildcardPoints);
        return all;
    }
}
