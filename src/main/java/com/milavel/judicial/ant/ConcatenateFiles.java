/*
 * Ant task that loads a properties file, reads its comma-separated concatenateFilesInOrder list,
 * and writes every line of each listed file, in list order, into one output file. All three
 * attributes are checked for being non-empty before any I/O starts. The writer field is opened in
 * execute and shared with concatenateFile, which appends to it for each Scanner in turn.
 */
package com.milavel.judicial.ant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ConcatenateFiles extends Task{

	private String baseDir;
	private String buildPropertyPath;
	private String outputPath;
	private BufferedWriter writer;

	@Override
	public void execute() {
		if (baseDir == null || baseDir.length() == 0) {
			throw new BuildException("baseDir attribute is required for ConcatenateFiles task");
		}
		
		if (buildPropertyPath == null || buildPropertyPath.length() == 0) {
			throw new BuildException("buildPropertyPath attribute is required for ConcatenateFiles task");
		}
		
		if (outputPath == null || outputPath.length() == 0){
			throw new BuildException("outputPath attribute is required for ConcatenateFiles task");
		}
		
		FileInputStream inputStream = null;
		Scanner scanner = null;
		Properties buildProperties = new Properties();
		try {
			inputStream = new FileInputStream(buildPropertyPath);
			buildProperties.load(inputStream);
			String jsonFileList = buildProperties.getProperty("concatenateFilesInOrder");
			// The output is opened before the list is checked, so a properties file without the
			// key still leaves an empty output file.
			writer = new BufferedWriter(new FileWriter(outputPath));
			if (jsonFileList != null){
				// Entries are not trimmed, so 'a.json, b.json' yields ' b.json' with a leading
				// space.
				String[] jsonFileArray = jsonFileList.split(",");
				for (int i = 0; i < jsonFileArray.length; i++) {
					// The base directory is joined by plain concatenation: 'src/' plus 'a.json'
					// gives 'src/a.json'.
					File f = new File(baseDir + jsonFileArray[i]);
					scanner = new Scanner(f);
					concatenateFile(scanner);
					scanner.close();
				}
			}
		} catch (FileNotFoundException e) {
			throw new BuildException(e);
		} catch (IOException e) {
			e.printStackTrace();
			this.log(e, Project.MSG_ERR);
			throw new BuildException(e);
		}
		finally{
			try {
				if (inputStream != null){
					if (writer != null){
						writer.close();
					}
					inputStream.close();
				}
				
				if (scanner != null){
					scanner.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				this.log(e, Project.MSG_WARN);
				throw new BuildException(e);
			}
		}
	}

	/**
	 * Each line is written followed by newLine, so every copied line, including a last line with
	 * no terminator, ends with the platform line separator.
	 */
	private void concatenateFile(Scanner scanner){
		while(scanner.hasNextLine()){
			try {
				String nextLine = scanner.nextLine();
				writer.write(nextLine);
				writer.newLine();
			} catch (IOException e) {
				e.printStackTrace();
				throw new BuildException(e);
			}
		}
	}
	
	public void setBuildPropertyPath(String buildPropertyPath) {
		this.buildPropertyPath = buildPropertyPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
}
