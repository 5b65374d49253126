/*
 * Runs a Scheme script chosen by command-line flags, hands it every argument, and uses an integer
 * result as the process exit code. main picks the script, binds its path and argument list in the
 * interpreter, then evaluates the file. Any throwable is printed, appended to a log by
 * persistError, and ends the process with status 1.
 */
package cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import scheme.IntegerMath;
import scheme.Pair;
import scheme.Scheme;
import scheme.Value;

class SplgGrouperCli {

	public static void main(String[] args) throws IOException {

	    // console-aware UTF-8
	    if (System.console() == null) {
	        // Only when no console is attached are stdout and stderr rewrapped as auto-flushing
	        // UTF-8 streams.
	        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
	        System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8));
	    }
	    
	    Scheme scheme = new Scheme();

        String baseDir = ".";
        try {
        	// Finds the directory holding the running code; if this lookup fails, baseDir stays
        	// ".".
        	String path = SplgGrouperCli.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        	baseDir = new File(path).getParent();

        } catch (Exception ignored) {}

        String scriptName = "run-grouper.scm";	
        Object scriptArgs = Value.NIL;
        String outputDir = null;
		// Walking backwards while prepending Pairs leaves scriptArgs in the original order, so
		// ["--service", "x"] becomes ("--service" "x"). Because later flags are seen first, the
		// earliest mode flag wins when several are given.
		for (int index = args.length - 1; index >= 0; index--) {
    		if (args[index].equals("--analyze-input")) {
    			scriptName = "analyze-input.scm";	
    		} else if (args[index].equals("--convert-files")) {
    			scriptName = "convert-files.scm";	
    		} else if (args[index].equals("--check-input")) {
    			scriptName = "check-input.scm";	
    		} else if (args[index].equals("--testcase") || args[index].equals("--create-testcase-for")) {
    			scriptName = "testcase.scm";
    		} else if (args[index].equals("--service")) {
    			scriptName = "run-service.scm";
    		}
    		// The value after the flag also stays in scriptArgs; a trailing flag with no value
    		// leaves outputDir null.
    		if ((args[index].equals("--output-dir") || args[index].equals("--output")) 
    				&& (index + 1) < args.length) {
    			outputDir = args[index + 1];
    		}
			scriptArgs = new Pair(args[index].toCharArray(), scriptArgs);
		}

        File canonicalFile = new File(baseDir + "/../scm/" + scriptName).getCanonicalFile();

        scheme.bind("script-name", canonicalFile.getPath().toCharArray());
        scheme.bind("script-arguments", scriptArgs);

        int exitCode = 0;

		try {
			Object result = scheme.evalFile(canonicalFile);
			// A non-integer result leaves the exit code at 0.
			if (Value.isInteger(result)) {
				exitCode = IntegerMath.toInt(result);
			}
		} catch (Throwable exception) {
			exception.printStackTrace(System.err);
			persistError(exception, outputDir, baseDir);
			System.exit(1);
		}

        if (exitCode != 0) {
			// Output is flushed before System.exit so buffered text is not lost; a zero code just
			// returns from main.
			scheme.flushOutputPorts();
	        System.out.flush();
            System.exit(exitCode);
        }
	}

	private static void persistError(Throwable exception, String outputDir, String baseDir) {
		File logFile;
		// Falls back to last-error.log in baseDir when no output directory exists.
		if (outputDir != null && new File(outputDir).isDirectory()) {
			logFile = new File(outputDir, "log-general.txt");
		} else {
			logFile = new File(baseDir, "last-error.log");
		}
		// Append mode keeps earlier error entries.
		try (FileOutputStream fileStream = new FileOutputStream(logFile, true);
				PrintStream printer = new PrintStream(fileStream, true, StandardCharsets.UTF_8)) {
			printer.println();
			printer.println("---- CLI ERROR " + LocalDateTime.now().format(
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " ----");
			exception.printStackTrace(printer);
		} catch (Exception ignored) {
			// Ohne Log dennoch sauber beenden, der Fehler ist bereits auf der Konsole.
		}
	}
}
