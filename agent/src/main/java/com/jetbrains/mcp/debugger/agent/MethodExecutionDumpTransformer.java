/*
 * Called by the JVM as classes are defined; it decides which dump points apply to each class and
 * rewrites only those classes. Exact points are looked up by internal class name and wildcard
 * prefixes are scanned, and both sets are merged. The class then goes through the instrumentor
 * with COMPUTE_FRAMES so that stack map frames are rebuilt around the inserted code. Returning
 * null keeps the original bytes. That happens for unnamed or unmatched classes, for classes where
 * no target line was found, and after any exception.
 */
package com.jetbrains.mcp.debugger.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.mcp.capture.org.objectweb.asm.ClassReader;
import org.jetbrains.mcp.capture.org.objectweb.asm.ClassWriter;

/**
 * ClassFileTransformer that instruments target classes to dump local variables
 * at configured line numbers (like debugger breakpoints).
 *
 * Supports both exact class name matching and wildcard patterns.
 */
public class MethodExecutionDumpTransformer implements ClassFileTransformer {

    /**
     * These collections belong to the config and are shared, not copied, so they must not be
     * changed here.
     */
    private final Map<String, List<DumpPoint>> exactDumpPoints;
    private final List<DumpPoint> wildcardDumpPoints;

    public MethodExecutionDumpTransformer(DumpPointConfig config) {
        this.exactDumpPoints = config.getExactPoints();
        this.wildcardDumpPoints = config.getWildcardPoints();
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Without a name there is nothing to match, so the class stays unchanged.
        if (className == null) {
            return null;
        }

        List<DumpPoint> points = exactDumpPoints.get(className);
        List<DumpPoint> wildcardMatches = findWildcardMatches(className);

        // Combine exact and wildcard matches
        if (wildcardMatches != null && !wildcardMatches.isEmpty()) {
            if (points != null && !points.isEmpty()) {
                // The exact list is copied before adding, so the config's shared list for this
                // class is not altered for later lookups.
                points = new ArrayList<>(points);
                points.addAll(wildcardMatches);
            } else {
                points = wildcardMatches;
            }
        }

        if (points == null || points.isEmpty()) {
            return null;
        }

        try {
            if (MethodExecutionDumpAgent.TRACE) {
                System.out.println("[MethodExecutionDumpTransformer] Transforming: " + className.replace('/', '.'));
                if (wildcardMatches != null && !wildcardMatches.isEmpty()) {
                    for (DumpPoint wp : wildcardMatches) {
                        System.out.println("[MethodExecutionDumpTransformer] Wildcard match: " + wp + " -> " + className.replace('/', '.'));
                    }
                }
            }

            ClassReader reader = new ClassReader(classfileBuffer);

            // During COMPUTE_FRAMES, ClassWriter loads classes through getClassLoader to find
            // common superclasses. Returning the defining loader lets application classes resolve.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
                @Override
                protected ClassLoader getClassLoader() {
                    return loader;
                }
            };

            MethodExecutionDumpInstrumentor instrumentor = new MethodExecutionDumpInstrumentor(writer, className, points);
            // EXPAND_FRAMES gives the tree nodes uncompressed frames; the writer recomputes all
            // frames anyway.
            reader.accept(instrumentor, ClassReader.EXPAND_FRAMES);

            // If no method contained a target line, nothing was inserted and the original bytes
            // are kept.
            if (instrumentor.isModified()) {
                if (MethodExecutionDumpAgent.TRACE) {
                    System.out.println("[MethodExecutionDumpTransformer] Instrumented: " + className.replace('/', '.'));
                }
                return writer.toByteArray();
            }
        } catch (Exception e) {
            // Only the message is printed, and null is returned, so the class loads without
            // instrumentation.
            System.err.println("[MethodExecutionDumpTransformer] Error transforming " + className + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Finds all wildcard patterns that match the given class name.
     */
    private List<DumpPoint> findWildcardMatches(String internalClassName) {
        // Null rather than an empty list; the caller checks for both.
        if (wildcardDumpPoints.isEmpty()) {
            return null;
        }

        List<DumpPoint> matches = null;
        for (DumpPoint wildcard : wildcardDumpPoints) {
            if (wildcard.matches(internalClassName)) {
                if (matches == null) {
                    matches = new ArrayList<>();
                }
                matches.add(wildcard);
            }
        }
        return matches;
    }
}
