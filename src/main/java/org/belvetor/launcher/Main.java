/*
 * Waits a given number of milliseconds, deletes the target file, renames the source onto it, then
 * starts the remaining arguments as a process without waiting for it. A failed delete or rename is
 * retried once after another full delay; a second failure ends through error with exit status 1.
 */
package org.belvetor.launcher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Main {

	public static void main(String[] args) {
		if (args.length < 4) {
			error("Must be specified at least 4 arguments!");
		}
		long delay = Long.parseLong(args[2]);
		try {
			sleepForReal(delay);
		} catch (InterruptedException e) {}
		File target = new File(args[0]);
		File source = new File(args[1]);
		if (!source.exists()) {
			error(source.getAbsolutePath() + " file is not exists");
		}
		// The retry runs only when the target still exists; a missing target counts as deleted.
		if (!target.delete() && target.exists()) {
			System.err.println("Can not delete file " + target.getAbsolutePath() + ", repeat one more time after " + delay + " delay");
			try {
				sleepForReal(delay);
			} catch (InterruptedException e) {}
			if (!target.delete()) {
				error("Can not delete file " + target.getAbsolutePath());
			}
		}
		if (!source.renameTo(target)) {
			System.err.println("Can not rename file, repeat one more time after " + delay + " delay");
			try {
				sleepForReal(delay);
			} catch (InterruptedException e) {}
			if (!source.renameTo(target)) {
				error("Can not rename file");
			}
		}
		System.out.println("Rename is ok. Starting process.");
		// Arguments from index 3 onward form the command, so "a.jar new.jar 500 java -jar a.jar"
		// runs java -jar a.jar.
		List<String> command = Arrays.asList(Arrays.copyOfRange(args, 3, args.length));
		ProcessBuilder pb = new ProcessBuilder(command);
		try {
			pb.start();
		} catch (Exception e) {
			error("Can not start process");
		}
	}
	
	private static final void error(String err) {
		System.err.println(err);
		try {
			FileWriter fw = new FileWriter("updateError.txt");
			fw.write(err);
			fw.close();
		} catch (IOException e) {}
		System.exit(1);
	}
	
	/**
	 * Sleeps until the full time has passed, even if Thread.sleep wakes up early.
	 */
	public static void sleepForReal(long time) throws InterruptedException {
		long end = System.currentTimeMillis() + time;
		long now;
		// Recomputes what remains each pass, so an early wake-up sleeps only the rest.
		while ((now = System.currentTimeMillis()) < end) {
			Thread.sleep(end - now);
		}
	}
	
}
