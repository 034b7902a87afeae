/*
 * Runs the fixture application in a child JVM with the agent jar attached and checks its console
 * output. The output covers dumps of this, fields and locals at exact and wildcard lines, trace
 * messages from the agent and transformer, and error reports for bad configuration. Each test
 * writes a properties file into a temporary directory and passes its path as the agent option. run
 * checks the exit code and the final app line before it hands back the output.
 */
package com.jetbrains.mcp.debugger.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fixture.App;

/**
 * Starts fixture.App in a new JVM under the packaged agent jar, as a user would.
 */
class MethodExecutionDumpAgentIT {

    @TempDir
    Path dir;

    /**
     * Standard output and standard error of one child run; only out has its hash codes stripped.
     */
    record Run(String out, String err) {
    }

    /**
     * Builds the command from the current JVM's java launcher, the given JVM options, -javaagent
     * with the jar path from the agent.jar system property plus the option suffix, and a class
     * path of the location holding fixture.App.
     */
    private Run run(String agentOptions, String... jvmOptions) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(List.of(jvmOptions));
        command.add("-javaagent:" + System.getProperty("agent.jar") + agentOptions);
        command.add("-cp");
        command.add(Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        command.add("fixture.App");
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes());
        String err = new String(process.getErrorStream().readAllBytes());
        assertEquals(0, process.waitFor(), err);
        // The application runs to its end whatever the agent did; hash codes are left out.
        assertTrue(out.endsWith("app done\n"), out + err);
        // For example, fixture.App@1f becomes fixture.App@, so the expected strings can use a
        // fixed form.
        return new Run(out.replaceAll("@[0-9a-f]+", "@"), err);
    }

    /**
     * Writes each argument as one line of dump.properties and returns =path, the suffix that run
     * appends after the agent jar path.
     */
    private String properties(String... lines) throws Exception {
        Path file = dir.resolve("dump.properties");
        Files.write(file, List.of(lines));
        return "=" + file;
    }

    @Test
    void dumpsAtExactPoints() throws Exception {
        // These line numbers refer to lines of the fixture source, not of this test.
        String out = run(properties("target.1=fixture.App:10", "target.2=fixture.App$Inner:22",
                "target.3=fixture.App:15", "target.4=fixture.App:3", "target.5=fixture.App:4")).out();
        // Line 3 comes before the implicit constructor's super() call, where this can't be read yet.
        assertTrue(out.contains("[MethodExecutionDump] fixture.App.<init>:3\n[MethodExecutionDump] fixture.App.<init>:4\n"
                + "  this = fixture.App@\n  label = null\n  values = null\n"), out);
        assertTrue(out.contains("[MethodExecutionDump] fixture.App.work:10\n"
                + "  this = fixture.App@\n  label = \"app\"\n  values = [1, 2]\n"
                + "  count = 4\n  name = \"four\"\n  initial = 'w'\n  nested = [[3], null]\n"
                + "work 2.0\n"), out);
        // A static method has no this, so only its parameter is dumped.
        assertTrue(out.contains("[MethodExecutionDump] fixture.App.twice:15\n  value = 21\ntwice 42\n"), out);
        assertTrue(out.contains("[MethodExecutionDump] fixture.App$Inner.step:22\n"
                + "  this = fixture.App$Inner@\n  depth = 2\n  ratio = 0.25\nstep 0.25\n"), out);
    }

    @Test
    void wildcardsMatchPackagesWithSubpackagesAndNamePrefixes() throws Exception {
        String out = run(properties("target.1=fixture.*:5", "target.2=fixture.Foo*:6")).out();
        assertTrue(out.contains("[MethodExecutionDump] fixture.FooBar.hit:5\n"), out);
        assertTrue(out.contains("[MethodExecutionDump] fixture.sub.Deep.hit:5\n"), out);
        assertTrue(out.contains("[MethodExecutionDump] fixture.FooBar.hit:6\n  first = 1\n"), out);
        assertFalse(out.contains("fixture.sub.Deep.hit:6"), out);
    }

    @Test
    void traceTellsWhatWasLoadedAndTransformed() throws Exception {
        // The key target with no suffix is loaded next to target.1, since two points are reported;
        // -Dagent.trace=true turns on the trace lines checked below.
        String out = run(properties("target=fixture.App:15", "target.1=fixture.Foo*:5"), "-Dagent.trace=true").out();
        for (String line : new String[] {
                "[MethodExecutionDumpAgent] Loaded 2 dump point(s):",
                "[MethodExecutionDumpAgent]   - fixture.App:15 (exact)",
                "[MethodExecutionDumpAgent]   - fixture.Foo*:5 (wildcard)",
                "[MethodExecutionDumpAgent] Transformer registered",
                "[MethodExecutionDumpTransformer] Transforming: fixture.App",
                "[MethodExecutionDumpTransformer] Instrumented: fixture.App",
                "[MethodExecutionDumpTransformer] Wildcard match: fixture.Foo*:5 -> fixture.FooBar",
                "[MethodExecutionDumpTransformer] Instrumented: fixture.FooBar"}) {
            assertTrue(out.contains(line + "\n"), line + " missing from:\n" + out);
        }
    }

    @Test
    void badConfigurationIsReportedAndTheApplicationStillRuns() throws Exception {
        // An empty option, a missing file and a file without target keys each produce a message on
        // stderr, yet run still sees exit code 0 and the final app line.
        assertTrue(run("").err().contains("No properties file specified"));
        assertTrue(run("=" + dir.resolve("missing.properties")).err().contains("Failed to initialize"));
        assertTrue(run(properties("other=fixture.App:15")).err().contains("No dump points configured"));

        // The invalid entry is reported by its key and skipped, while the valid one still dumps.
        Run invalid = run(properties("target.bad=fixture.App:fifteen", "target.1=fixture.App:15"));
        assertTrue(invalid.err().contains("Invalid dump point 'target.bad'"), invalid.err());
        assertTrue(invalid.out().contains("[MethodExecutionDump] fixture.App.twice:15\n"), invalid.out());
    }
}
