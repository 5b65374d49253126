/*
 * Runs the program as its users do and checks the script it picks, its output, exit code and log.
 */
package cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a separate JVM on the compiled classes and compares its combined output and exit status.
 */
public class SplgGrouperCliTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// The exit code, a space and what the program printed.
	private static String run(String classes, String arguments) throws Exception {
		// The command line is split on single spaces, so each space-separated word becomes one
		// argument.
		Process process = new ProcessBuilder(("java -cp " + classes + " cli.SplgGrouperCli " + arguments).split(" "))
				.redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor() + " " + output;
	}

	private static void check(int exitCode, String script, String arguments) throws Exception {
		// The expected line is the exit code, the canonical path of scm/<script>.scm and the
		// arguments in parentheses.
		String path = new File("scm", script + ".scm").getCanonicalPath();
		assertEquals(exitCode + " " + path + " (" + arguments + ")\n", run("target/classes", arguments));
	}

	@Test
	public void eachModeRunsItsScriptWithEveryArgument() throws Exception {
		String[] modes = { "", "run-grouper", "--analyze-input", "analyze-input", "--convert-files", "convert-files",
				"--check-input", "check-input", "--testcase", "testcase", "--create-testcase-for", "testcase",
				"--service", "run-service" };
		// Entries come in flag and script pairs; for example "--service" in "a --service b" must
		// run run-service.
		for (int index = 0; index < modes.length; index += 2) {
			check(0, modes[index + 1], "a " + modes[index] + " b");
		}
		// The earliest mode flag wins.
		check(0, "run-service", "--service --testcase");
	}

	@Test
	public void scriptResultIsTheExitCode() throws Exception {
		// Running check-input with no further arguments is expected to exit with 1.
		check(1, "check-input", "--check-input");
	}

	@Test
	public void errorIsLoggedAndEndsWithStatusOne() throws Exception {
		// A copy of the classes with no scm/ beside it.
		Path root = temp.getRoot().toPath(), log = root.resolve("last-error.log");
		// Copying into the temporary folder places the classes at root/classes.
		new ProcessBuilder("cp", "-r", "target/classes", root.toString()).start().waitFor();
		String copy = root + "/classes";
		// Existing log text must survive, so the error is expected to be appended after a blank
		// line.
		Files.writeString(log, "earlier\n");
		assertTrue(run(copy, "--output none").startsWith("1 java.io.FileNotFoundException"));
		assertTrue(Files.readString(log).startsWith("earlier\n\n---- CLI ERROR"));
		// With --output-dir the error log is expected in log-general.txt inside that directory
		// instead.
		run(copy, "--output-dir " + root);
		assertTrue(Files.readString(root.resolve("log-general.txt")).contains("---- CLI ERROR"));
	}
}
