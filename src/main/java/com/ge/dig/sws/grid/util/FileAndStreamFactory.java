package com.ge.dig.sws.grid.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * This factory class is responsible for creating and returning
 * File Objects to client classes in order to access files of interest
 */
public class FileAndStreamFactory {
	
	/**
	 * FileAndStreamFactory constructor
	 */
	public FileAndStreamFactory(){
		
	}
	
	/**
	 * Creates a File for the given path
	 */
	public File loadFileFromFileDirectory(String filePath) {
		return new File(filePath);
	}
	
	public File loadFileFromFileDirectory(File containingDirectory, String filePath) {
		return new File(containingDirectory, filePath);
	}
	
	public BufferedReader createBufferedReaderFromFile(File inputFile) throws FileNotFoundException {
		return (new BufferedReader(new FileReader(inputFile)));
	}
	
	public BufferedReader createBufferedReaderFromFile(File containingDirectory, String filePath) throws FileNotFoundException {
		return createBufferedReaderFromFile(loadFileFromFileDirectory(containingDirectory, filePath));
	}

	public PrintWriter createPrintWriter(File file, String charsetName) throws FileNotFoundException, UnsupportedEncodingException {
		return (new PrintWriter(file, charsetName));
	}
}
