/*
 * Reads the path given as the agent argument as a properties file, parses every key equal to
 * "target" or starting with "target." as a dump point, and registers one transformer holding them
 * at JVM start. An entry that fails to parse is reported on stderr and skipped. A missing
 * argument, a config with no valid points, or any failure while loading leaves the JVM
 * uninstrumented. The agent.trace system property turns on progress output here and in the
 * transformer.
 */
package com.jetbrains.mcp.debugger.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

/**
 * Java Agent that instruments bytecode to print local variable values
 * at configured dump points.
 */
public class MethodExecutionDumpAgent {

    /**
     * Read once when the class initializes, from -Dagent.trace; the transformer reads this same
     * flag.
     */
    static final boolean TRACE = Boolean.getBoolean("agent.trace");

    public static void premain(String args, Instrumentation inst) {
        if (args == null || args.isEmpty()) {
            System.err.println("[MethodExecutionDumpAgent] No properties file specified");
            return;
        }

        try {
            DumpPointConfig config = loadDumpPoints(args);
            if (config.isEmpty()) {
                System.err.println("[MethodExecutionDumpAgent] No dump points configured");
                return;
            }

            if (TRACE) {
                printLoadedDumpPoints(config);
            }

            // The second argument is false, so no retransformation is requested and classes loaded
            // before this call keep their original bytecode.
            inst.addTransformer(new MethodExecutionDumpTransformer(config), false);

            if (TRACE) {
                System.out.println("[MethodExecutionDumpAgent] Transformer registered");
            }
        } catch (Exception e) {
            // Only the message is printed, so the cause of the failure is lost.
            System.err.println("[MethodExecutionDumpAgent] Failed to initialize: " + e.getMessage());
        }
    }

    private static DumpPointConfig loadDumpPoints(String propertiesPath) throws IOException {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(propertiesPath)) {
            props.load(fis);
        }

        DumpPointConfig config = new DumpPointConfig();

        // stringPropertyNames has no defined order, so points may be added, and later printed, in
        // a different order than in the file.
        for (String key : props.stringPropertyNames()) {
            if (key.equals("target") || key.startsWith("target.")) {
                String value = props.getProperty(key);
                try {
                    DumpPoint dumpPoint = DumpPoint.parse(value);
                    config.add(dumpPoint);
                } catch (IllegalArgumentException e) {
                    System.err.println("[MethodExecutionDumpAgent] Invalid dump point '" + key + "': " + e.getMessage());
                }
            }
        }

        return config;
    }

    private static void printLoadedDumpPoints(DumpPointConfig config) {
        System.out.println("[MethodExecutionDumpAgent] Loaded " + config.getTotalCount() + " dump point(s):");
        for (DumpPoint dp : config.getAllPoints()) {
            String type = dp.isWildcard ? " (wildcard)" : " (exact)";
            System.out.println("[MethodExecutionDumpAgent]   - " + dp + type);
        }
    }
}
