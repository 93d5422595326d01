/*
 * Copies classpath resources out of jar files into a writable directory, and deletes directory
 * trees. getWriteTableCopy looks up a resource. For a jar URL it finds the platform's "files"
 * directory and passes it as the base directory of a new FileUtil. That instance's
 * createWritableCopy maps the entry to a file there through resolveJarFileToLocalFile and fills it
 * with StreamUtils.copyStream. The base directory is fixed at construction, and the no-argument
 * constructor uses the JVM temp directory.
 */
package com.ge.dig.sws.grid.util;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.Logger;
import com.ge.dig.sws.grid.platform.PlatformContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Utility methods for interacting with the underlying 
 * file system.
 */
public class FileUtil {

    private String baseDirectory;

    public FileUtil() {
        this(System.getProperty("java.io.tmpdir"));
    }

    public FileUtil(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * Deletes depth first: children are removed recursively before the directory itself, which is
     * deleted only if it is empty afterwards. A null or unlistable directory is left alone, and
     * failed deletes are not reported.
     */
    public static void deleteDirectory(File directory) {
        if (directory == null) {
            return;
        }
        if (directory.isDirectory()) {
            String[] files = directory.list();
            if (files == null) {
                return;
            } else if (files.length == 0) {
                directory.delete();
            } else {
                files = directory.list();
                if(files == null){
                    return;
                }
                for (String file : files) {
                    deleteDirectory(new File(directory, file));
                }
                if (directory.list() != null
                        && directory.list().length == 0) {
                    directory.delete();
                }
            }
        } else {
            directory.delete();
        }
    }
    
    public String resolveJarFileToLocalFile(URL source) {
        if((!isJarURL(source))) {
            return source.toString();
        }
        // For example, "jar:file:/app/lib.jar!/conf/log.xml" gives getFile
        // "file:/app/lib.jar!/conf/log.xml", whose name is "log.xml", so the target is
        // baseDirectory/log.xml. Entries with the same file name in different folders map to the
        // same target.
        final String jarFileString = source.getFile();
        final File jarFile = new File(jarFileString);
        return new File(baseDirectory, jarFile.getName()).getAbsolutePath();
    }

    public boolean isJarURL(URL source) {
        return source.toString().startsWith("jar:file:");
    }

    public File createWritableCopy(URL source) throws IOException {
        final String outputFileString = this.resolveJarFileToLocalFile(source);
        final File outputFile = new File(outputFileString);
        
        // An existing file is returned unchanged, so a copy made earlier is kept and not refreshed
        // from the jar.
        if(!outputFile.exists()){
            if (!outputFile.createNewFile())
            {
                throw new IOException("Cannot create writable copy of file " + source);
            }
            try {
                new StreamUtils().copyStream(source.openStream(), new FileOutputStream(outputFile));
            } catch (IOException e) {
                // Removes the empty or partial file so that the next call copies again instead of
                // returning it.
                outputFile.delete();
                throw e;
            }
        }
        return outputFile;
    }
    
    private File getFilesDir(File context){
        File ret = context;
        // Walks up from the given directory, itself included, to the nearest one whose name ends
        // with "files".
        while (!ret.getName().endsWith("files"))
        {
            ret = ret.getParentFile();
        }
        return ret;
    }
    
    public File getWriteTableCopy(final String filename, PlatformContext platformContext) {
        URL source = Logger.class.getClassLoader().getResource(filename);
        if(source == null){
            return null;
        }
        // For a non-jar resource this path is returned directly; if the jar copy fails, the error
        // is logged and this value is still returned.
        File outputFile = new File(source.getFile());
        if (new FileUtil().isJarURL(source)) {
            try {
                File filesDir = getFilesDir(platformContext.getFilesDir());
                outputFile = new FileUtil(filesDir.getAbsolutePath())
                        .createWritableCopy(source);
            } catch (IOException e) {
                IxnozoSDKLogger.error(this.getClass().getName(), e.getLocalizedMessage());
            }
        }        
        return outputFile;
    }
}
