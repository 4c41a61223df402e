/*
 * Runs DatabaseConfigUtil in a separate JVM on the test classpath, inside a temporary folder that
 * contains res/raw. It then compares the config file that run writes with the one kept under
 * src/main/res/raw. The generation-date line is stripped from both files first, so only the table
 * descriptions have to match.
 */
package com.midavex.rainbow2;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 21: DatabaseConfigUtil, run as a plain Java program, writes the committed config file. */
public class OrmliteConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Removes the first line that starts with "# generated on", together with its newline.
	 */
	private static String withoutDate(String config) {
		return config.replaceFirst("# generated on [^\n]*\n", "");
	}

	@Test
	public void configUtilRewritesTheCommittedFile() throws Exception {
		File raw = folder.newFolder("res", "raw");
		// The child runs with the temporary root as its working directory, so its relative res/raw
		// path lands in the temporary folder and not in the project.
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.midavex.rainbow2.db.DatabaseConfigUtil")
				.directory(folder.getRoot()).inheritIO().start();
		// A non-zero exit code fails the test; inheritIO sends the generator's output to the test
		// console.
		assertEquals(0, run.waitFor());
		String written = new String(Files.readAllBytes(new File(raw, "ormlite_config.txt").toPath()), "UTF-8");
		// This path is relative to the working directory of the test run, so the run must start at
		// the module root.
		String committed = new String(Files.readAllBytes(Paths.get("src/main/res/raw/ormlite_config.txt")), "UTF-8");
		assertEquals(withoutDate(committed), withoutDate(written));
	}
}
