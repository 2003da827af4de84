package com.renvilia.jdk.sys;

import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.io.StreamDrainer;

import java.io.IOException;

/**
 * Runs operating system commands.
 */
public class RuntimeUtil {

/**
 * Starts the command (split on whitespace) in the given working directory. The returned drainer
 * collects its standard output and error; getInputStream() waits for the command's output text.
 */
public static StreamDrainer<String> runCommand(String command, Directory workingDir) throws IOException {
	Process p = new ProcessBuilder(command.trim().split("\\s+"))
			.directory(new java.io.File(workingDir.getPath()))
			.start();
	return StreamDrainer.getTextStreamDrainer(p);
}

}
