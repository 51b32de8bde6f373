package org.codehaus.cybenex;

import java.io.File;
import java.net.URL;

/**
 * The interface for parsing the configuration of the Launcher.
 *
 */
public interface ConfigurationHandler
{
    /* Configuration */

    /**
     * Set the class of the entry point for the application.
     * @param value the name of the class containing an public static void main(String[] args) entry
     */
    void setAppMain( String value, String location );

    /* Classpath configuration. */

    /**
     * Add a Classpath addition.
     * @param file a File representing a file or a directory to be added to the classpath
     */
    void addLoadFile( File file );

    /**
     * Add a Classpath addition.
     * @param url the URL to be added to the classpath
     */
    void addLoadURL( URL url );
}
