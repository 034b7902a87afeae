package com.jetbrains.mcp.debugger.agent;

/**
 * Represents a single dump point configuration: className:lineNumber
 *
 * Supports wildcard patterns for class names:
 * - Exact match: "com.example.MyClass:42"
 * - Wildcard match: "com.example.*:10" (matches all classes starting with this prefix)
 */
public class DumpPoint {
    final String className;  // Internal format with / separators, or prefix for wildcard
    final int lineNumber;
    final boolean isWildcard;

    public DumpPoint(String className, int lineNumber) {
        this(className, lineNumber, false);
    }

    public DumpPoint(String className, int lineNumber, boolean isWildcard) {
        this.className = className;
        this.lineNumber = lineNumber;
        this.isWildcard = isWildcard;
    }

    /**
     * Checks if this dump point matches the given internal class name.
     */
    public boolean matches(String internalClassName) {
        if (isWildcard) {
            // Prefix match on internal names: "com.example.*" is stored as "com/example/", so it
            // also matches subpackages, and "com.example.Foo*" matches "com/example/FooBar".
            return internalClassName.startsWith(className);
        }
        return internalClassName.equals(className);
    }

    /**
     * Parses a dump point string in format "className:lineNumber".
     * Supports wildcard patterns: "com.example.*:10"
     * The last colon is used as separator to support inner classes (e.g., "com.example.Outer$Inner:42")
     */
    public static DumpPoint parse(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Empty dump point value");
        }

        // Everything after the last colon must be the line number, so a value of "A:B:10" keeps
        // "A:B" as the class part.
        int colonIndex = value.lastIndexOf(':');
        if (colonIndex == -1 || colonIndex == value.length() - 1) {
            throw new IllegalArgumentException(
                "Invalid format, expected className:lineNumber: " + value);
        }

        String classNamePart = value.substring(0, colonIndex);
        boolean isWildcard = false;

        if (classNamePart.endsWith("*")) {
            isWildcard = true;
            classNamePart = classNamePart.substring(0, classNamePart.length() - 1);
            // A bare "*:10" would match every class, so an empty prefix is refused.
            if (classNamePart.isEmpty()) {
                throw new IllegalArgumentException(
                    "Empty class name prefix not allowed: " + value);
            }
        }

        if (classNamePart.contains("*")) {
            throw new IllegalArgumentException(
                "Wildcard * only allowed at end of class name: " + value);
        }

        // Dots become slashes to compare against JVM internal names; "$" is kept, e.g.
        // "a.Outer$Inner:42" becomes "a/Outer$Inner".
        String className = classNamePart.replace('.', '/');
        int lineNumber;
        try {
            // The line number is not range-checked here.
            lineNumber = Integer.parseInt(value.substring(colonIndex + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid line number in: " + value, e);
        }

        return new DumpPoint(className, lineNumber, isWildcard);
    }

    @Override
    public String toString() {
        // Reverses parse: "com/example/" with the wildcard flag prints as "com.example.*:10".
        return className.replace('/', '.') + (isWildcard ? "*" : "") + ":" + lineNumber;
    }
}
