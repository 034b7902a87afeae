/*
 * Prints one dump: a header line "class.method:line", then one "  name = value" line per variable,
 * built into one string and written to stdout in a single print. Names arrive as one
 * comma-separated string and are paired with values by position. Strings are shown in double
 * quotes and chars in single quotes. Primitive arrays use Arrays.toString and other arrays
 * Arrays.deepToString; anything else uses String.valueOf.
 */
package com.jetbrains.mcp.debugger.agent;

import java.util.Arrays;

/**
 * Prints dump points to STDOUT.
 * Called from instrumented bytecode at configured dump points.
 */
public class MethodExecutionDumpStorage {

    private static final String PREFIX = "[MethodExecutionDump] ";

    public static void dump(String className, String methodName, int line,
                            String varNames, Object[] values) {
        StringBuilder output = new StringBuilder();

        // Print dump point header (only place className is printed)
        output.append(PREFIX)
              .append(className).append(".").append(methodName).append(":").append(line)
              .append("\n");

        // Print variables
        String[] nameArray = varNames.isEmpty() ? new String[0] : varNames.split(",");

        // Pairing stops at the shorter side, so names "a,b" with three values print only a and b.
        for (int i = 0; i < values.length && i < nameArray.length; i++) {
            output.append("  ")
                  .append(nameArray[i])
                  .append(" = ")
                  .append(formatValue(values[i]))
                  .append("\n");
        }

        // Print immediately to STDOUT
        System.out.print(output);
        // Flushed after each dump so the output appears at once, even if it is interleaved with
        // the program's own output.
        System.out.flush();
    }

    private static String formatValue(Object value) {
        if (value == null) {
            return "null";
        }

        Class<?> clazz = value.getClass();

        // Arrays are checked first, since their own toString prints only a type and hash.
        if (clazz.isArray()) {
            return formatArray(value, clazz);
        }

        if (value instanceof String) {
            return "\"" + value + "\"";
        }

        if (value instanceof Character) {
            return "'" + value + "'";
        }

        // Other objects use their own toString, so the dump runs that code inside the instrumented
        // method.
        return String.valueOf(value);
    }

    private static String formatArray(Object array, Class<?> arrayClass) {
        if (arrayClass == byte[].class) {
            return Arrays.toString((byte[]) array);
        } else if (arrayClass == short[].class) {
            return Arrays.toString((short[]) array);
        } else if (arrayClass == int[].class) {
            return Arrays.toString((int[]) array);
        } else if (arrayClass == long[].class) {
            return Arrays.toString((long[]) array);
        } else if (arrayClass == float[].class) {
            return Arrays.toString((float[]) array);
        } else if (arrayClass == double[].class) {
            return Arrays.toString((double[]) array);
        } else if (arrayClass == boolean[].class) {
            return Arrays.toString((boolean[]) array);
        } else if (arrayClass == char[].class) {
            return Arrays.toString((char[]) array);
        } else {
            // Every remaining array class is a reference array, so the cast holds; deepToString
            // also expands nested arrays.
            return Arrays.deepToString((Object[]) array);
        }
    }
}
