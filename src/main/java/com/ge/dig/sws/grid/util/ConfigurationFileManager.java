package com.ge.dig.sws.grid.util;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class can be imagined as a property file and has methods to read,write and delete from the .properties file.
 *
 */
public class ConfigurationFileManager {

    private File configurationFile;
    private Properties props;
    private final String PROMPT_DELIMITER = ";;";

    /**
     * Constructs the object.
     *
     * @param propertiesFile the properties file used to store the values.
     */
    public ConfigurationFileManager(final File propertiesFile) {
        this.configurationFile = propertiesFile;
        this.props = new Properties();
    }

    /**
     * Writes the value under the given key to the file.
     *
     * @param key
     * @param value
     * @throws IOException
     */
    public void write(final String key, final String value) throws IOException {
        store(key, value, null);
    }

    /**
     * Write method that optionally converts the key into its hash code and writes to file
     *
     * @param key
     * @param convertToHash whether user wants to convert the key into its hash value.
     * @param value
     * @throws IOException
     */
    public void write(final String key, final boolean convertToHash, final Object value) throws IOException {
        final String hashKey = convertToHash ? String.valueOf(key.hashCode()) : key;
        store(hashKey, value, null);
    }

    /**
     * This method is exposed for use in other classes of the fragment, in order to enable a developer to provide a
     * custom prompt when writing a value to the secure storage.
     *
     * @param key
     * @param convertToHash
     * @param value
     * @param prompt
     * @throws IOException
     */
    public void writeWithPrompt(final String key, final boolean convertToHash, final String value, final String prompt)
            throws IOException {
        final String hashKey = convertToHash ? String.valueOf(key.hashCode()) : key;
        store(hashKey, value, prompt);
    }

    /**
     * Method that writes the key and value, with an optional prompt, to the configuration file.
     *
     * @param key
     * @param value
     * @param promptToRead Prompt stored together with the value
     * @throws IOException
     */
    private void store(final String key, final Object value, final String promptToRead) throws IOException {

        FileOutputStream fileOutputStream = null;

        FileInputStream fileInputStream = null;

        final File propsFile = configurationFile;

        if ( !propsFile.exists() ) {
            create();
        }

        try {

            if ( propsFile.exists() ) {

                fileInputStream = new FileInputStream(propsFile);
                props.clear();
                props.load(fileInputStream);

                // If Prompt is provided, then save it as a single String value
                if ( promptToRead != null ) {
                    props.setProperty(key, value + PROMPT_DELIMITER + promptToRead);
                } else {
                    props.setProperty(key, String.valueOf(value));
                }

            }

            fileOutputStream = new FileOutputStream(propsFile);
            props.store(fileOutputStream, "Ixnozo Mobile Configuration");
            fileOutputStream.flush();

        } catch ( final IOException ioe ) {
            final String message = "Unable to open or write " + configurationFile + ". " + ioe.getLocalizedMessage();
            IxnozoSDKLogger.error(getClass().getName(), message);
            throw new IOException(message, ioe);
        } finally {
            try {
                if ( fileInputStream != null ) {
                    fileInputStream.close();
                }
                if ( fileOutputStream != null ) {
                    fileOutputStream.close();
                }
            } catch ( final IOException ioe ) {
                final String message = "Unable to close " + configurationFile + ". " + ioe.getLocalizedMessage();
                IxnozoSDKLogger.error(getClass().getName(), message);
                throw new IOException(message, ioe);
            }
        }

    }

    /**
     * This method reads the value in the file, based on the key provided.
     *
     * @param hashKey
     * @return
     * @throws IOException
     */
    public String read(final String hashKey) throws IOException {

        if ( contains(hashKey) ) {

            // Configuration file exists, so load the properties and read it.
            props = loadFile(configurationFile);
            String value = props.getProperty(hashKey);

            if ( value.contains(PROMPT_DELIMITER) ) {
                // This means Prompt to display was set
                value = value.split(PROMPT_DELIMITER)[0];
            }

            return value;
        } else {
            return null;
        }

    }

    /**
     * Method to remove an entry.
     *
     * @param hashKey
     * @return
     * @throws IOException
     */
    public Object remove(final String hashKey) throws IOException {

        Object value;

        if ( contains(hashKey) ) {
            // Configuration file exists,
            // so load then remove then save it
            props.clear();
            props = loadFile(configurationFile);

            value = props.remove(hashKey);

            savePropertiesToDisk(configurationFile);
        } else {

            value = null;
        }

        return value;

    }

    /**
     * This method returns NULL if Prompt was not set while saving the key.
     *
     * @param promptKey The key for which we want to retrieve the prompt (plain text)
     * @return Returns the prompt if the value is already saved.
     * @throws IOException
     */
    public String readPrompt(final String promptKey, final boolean convertHash) throws IOException {

        final String hashKey = convertHash ? String.valueOf(promptKey.hashCode()) : promptKey;

        if ( contains(hashKey) ) {

            // Configuration file exists, so load the properties and read it.
            props = loadFile(configurationFile);

            final String value = props.getProperty(hashKey);

            if ( value.contains(PROMPT_DELIMITER) ) {
                // Prompt was set, so return that
                return value.split(PROMPT_DELIMITER)[1];
            }

            // No Prompt was set, so return Null
            return null;

        } else {
            return null;
        }
    }

    /**
     * Replaces the prompt of an entry that was saved with a prompt.
     *
     * @param promptToReplace
     * @return true if the prompt was replaced
     * @throws IOException
     */
    public boolean replacePrompt(final String object, final boolean convertHash, final String promptToReplace)
            throws IOException {

        final String hashKey = convertHash ? String.valueOf(object.hashCode()) : object;

        if ( contains(hashKey) ) {

            // Configuration file exists, so load the properties and read it.
            props = loadFile(configurationFile);

            final String value = props.getProperty(hashKey);

            String keyValue = value;
            if ( value.contains(PROMPT_DELIMITER) ) {
                // Prompt was set, so keep the value and store it with the new prompt
                keyValue = value.split(PROMPT_DELIMITER)[0];

                writeWithPrompt(hashKey, false, keyValue, promptToReplace);

                return true;
            }

            return false;

        } else {
            return false;
        }
    }

    /**
     * Deletes the file
     */
    public boolean deleteFile() {

        final File propsFile = configurationFile;

        if ( propsFile.exists() ) {
            return propsFile.delete();

        } else {
            return false;
        }

    }

    /**
     * Deletes the key from the file
     */
    public boolean delete(final String hashKey) {

        boolean retValue = true;

        FileOutputStream fileOutputStream = null;

        try {
            props.clear();
            if ( configurationFile.exists() ) {
                loadFile(configurationFile);
            }
            props.remove(hashKey);
            fileOutputStream = new FileOutputStream(configurationFile);
            props.store(fileOutputStream, null);

        } catch ( final FileNotFoundException fnf ) {

            IxnozoSDKLogger.error(this, "Error while deleting for key: " + hashKey, fnf);

            retValue = false;
        } catch ( final IOException ioe ) {

            IxnozoSDKLogger.error(this, "Error while deleting for key: " + hashKey, ioe);

            retValue = false;

        } finally {
            try {
                if ( fileOutputStream != null ) {
                    fileOutputStream.close();
                }
            } catch ( final IOException ioe ) {
                IxnozoSDKLogger.error(this, ioe.getLocalizedMessage(), ioe);
            }
        }

        return retValue;
    }

    public void deleteAllValues() {

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(configurationFile);
            props.clear();
            props.store(fileOutputStream, null);

        } catch ( final FileNotFoundException fnf ) {
            fnf.printStackTrace();
        } catch ( final IOException ioe ) {
            ioe.printStackTrace();

        } finally {
            try {
                if ( fileOutputStream != null ) {
                    fileOutputStream.close();
                }
            } catch ( final IOException ioe ) {
                IxnozoSDKLogger.error(this, ioe.getLocalizedMessage(), ioe);
            }
        }
    }

    /**
     * Method to create a configuration file.
     *
     * @return true if created successfully.
     * @throws IOException if fails to create configuration file
     *
     */
    public boolean create() throws IOException {

        final File propsFile = configurationFile;
        boolean exists = false;
        try {

            final File parentFile = propsFile.getParentFile();

            if ( parentFile == null || parentFile.exists() || parentFile.mkdirs() ) {

                exists = propsFile.createNewFile();

            }

        } catch ( final IOException ioe ) {
            final String message = "Unable to create " + configurationFile + ". " + ioe.getLocalizedMessage();
            IxnozoSDKLogger.error(getClass().getName(), message);
            throw new IOException(message, ioe);
        }

        return exists;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<String, Object> getAllKeysValues() throws IOException {

        final Map<String, Object> keyValues = new HashMap<String, Object>();

        final Set<Object> keys = getAllKeys();

        for ( final String key : (Set<String>) (Set) keys ) {
            keyValues.put(key, read(key));
        }

        return keyValues;
    }

    public Set<Object> getAllKeys() throws IOException {
        final FileInputStream fileInputStream = new FileInputStream(configurationFile);
        try {
            props.load(fileInputStream);
        } finally {
            fileInputStream.close();
        }

        return props.keySet();
    }

    public boolean exists() {
        return configurationFile.exists();
    }

    /**
     * Check if the hash of the key is present in the saved configuration file
     *
     * @param key hash to check in the configuration file
     *
     * @return true if hash exists in configuration file.
     * @throws IOException if it fails to open configuration file.
     */
    public boolean contains(final String key) throws IOException {

        FileInputStream fileInputStream = null;
        if ( configurationFile != null && configurationFile.exists() ) {

            try {
                fileInputStream = new FileInputStream(configurationFile);
                props.load(fileInputStream);
            } catch ( final IOException ioe ) {
                final String message = "Unable to open " + configurationFile + ". " + ioe.getLocalizedMessage();
                IxnozoSDKLogger.error(getClass().getName(), message);
                throw new IOException(message, ioe);
            } finally {
                if ( fileInputStream != null ) {
                    fileInputStream.close();
                }
            }

            return props.containsKey(key);

        } else {
            // The prefs file does not exist
            return false;
        }
    }

    /**
     * Loads the given file into the properties.
     *
     * @param file
     * @return the loaded properties
     * @throws IOException
     */
    private Properties loadFile(final File file) throws IOException {

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            props.load(fileInputStream);
        } catch ( final IOException ioe ) {
            final String message = ioe.getLocalizedMessage();
            IxnozoSDKLogger.error(getClass().getName(), message);
            throw new IOException(message, ioe);
        } finally {

            if ( fileInputStream != null ) {
                fileInputStream.close();
            }
        }

        return props;

    }

    /**
     * just a simple backed method to persist properties object to disk
     *
     * @param propertiesFile
     * @throws IOException
     */
    private void savePropertiesToDisk(final File propertiesFile) throws IOException {

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(propertiesFile);
            props.store(fileOutputStream, "Ixnozo Mobile Configuration");
        } catch ( final IOException e ) {
            IxnozoSDKLogger.error(this, "Could not save config file, reason:" + e.getLocalizedMessage());
            throw e;
        } finally {
            if ( fileOutputStream != null ) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch ( final IOException e2 ) {
                    IxnozoSDKLogger.warning(this, "Could not flush and close output stream!");
                }
            }
        }
    }

}
