/*
 * Reads a configuration of main and load lines, turns each load entry into a URL, then runs the
 * named class's static main in a URLClassLoader built from those URLs. The main method picks the
 * file, parse reads it line by line and calls back through ConfigurationHandler, and the instance
 * methods store the class name in appMain and each entry in urls. setAppMain with a location and
 * addLoadFile both end in addLoadURL, so urls keeps the order in which the lines appear.
 */
package org.codehaus.cybenex;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the launcher's configuration, builds the classpath from it and starts the
 * application's main class.
 *
 */
public class InnerLauncher
    implements ConfigurationHandler
{
    /**
     * Stays null until a main line is parsed, and a later main line overwrites an earlier one.
     */
    private String appMain;

    private final List<URL> urls = new ArrayList<URL>();

    /**
     * Read the file named by "project.conf", else launcher.conf in "project.home", else in the
     * working directory, and call the main class with the given arguments.
     */
    public static void main( String[] args )
        throws Exception
    {
        String conf = System.getProperty( "project.conf" );
        // For example, with -Dproject.home=/opt/app and no project.conf set, this reads
        // /opt/app/launcher.conf; with neither property set, it reads ./launcher.conf.
        File file = conf != null ? new File( conf )
            : new File( System.getProperty( "project.home", "." ), "launcher.conf" );
        InnerLauncher launcher = new InnerLauncher();
        parse( file, launcher );
        if ( launcher.appMain == null )
        {
            throw new IllegalStateException( "No main line in " + file );
        }
        ClassLoader loader = new URLClassLoader( launcher.urls.toArray( new URL[0] ),
                                                 InnerLauncher.class.getClassLoader() );
        // Set before the invoke so that application code using the context loader sees the
        // configured classpath.
        Thread.currentThread().setContextClassLoader( loader );
        // The (Object) cast passes args as the single String[] parameter instead of spreading it
        // as varargs.
        Class.forName( launcher.appMain, true, loader ).getMethod( "main", String[].class )
            .invoke( null, (Object) args );
    }

    /**
     * Parse a configuration: "main class [location]" and "load path-or-URL" lines; blank lines
     * and lines starting with '#' are skipped.
     */
    static void parse( File file, ConfigurationHandler handler )
        throws IOException
    {
        List<String> lines = Files.readAllLines( file.toPath() );
        for ( int i = 0; i < lines.size(); i++ )
        {
            String line = lines.get( i ).trim();
            if ( line.isEmpty() || line.startsWith( "#" ) )
            {
                continue;
            }
            String[] tokens = line.split( "\\s+" );
            // the keyword with its number of tokens
            switch ( tokens[0] + tokens.length )
            {
                // For example, "main a.B lib" gives main3, while a bare "main" gives main1 and
                // "load x y" gives load3, and both of those fall to default.
                case "main2":
                case "main3":
                    handler.setAppMain( tokens[1], tokens.length > 2 ? tokens[2] : null );
                    break;
                case "load2":
                    try
                    {
                        // Strings with a protocol such as file: or http: become URLs; a plain path
                        // like target/test-classes throws MalformedURLException and is taken as a
                        // file.
                        handler.addLoadURL( new URL( tokens[1] ) );
                    }
                    catch ( MalformedURLException e )
                    {
                        handler.addLoadFile( new File( tokens[1] ) );
                    }
                    break;
                default:
                    // i + 1 makes the reported line number one-based, counting blank and comment
                    // lines.
                    throw new IllegalArgumentException( "Unknown line " + ( i + 1 ) + " in " + file + ": " + line );
            }
        }
    }

    public void setAppMain( String value, String location )
    {
        appMain = value;
        if ( location != null )
        {
            addLoadFile( new File( location ) );
        }
    }

    public void addLoadFile( File file )
    {
        try
        {
            // File.toURI makes a relative path absolute and ends an existing directory with a
            // slash, which URLClassLoader needs to search it as a folder.
            addLoadURL( file.toURI().toURL() );
        }
        catch ( MalformedURLException e )
        {
            throw new ClassLoaderModifyException( "Cannot add " + file + " to the classpath", e );
        }
    }

    public void addLoadURL( URL url )
    {
        urls.add( url );
    }
}
