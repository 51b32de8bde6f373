/*
 * Tests the launcher end to end. Each test writes a launcher.conf into a temporary folder and
 * starts Launcher in a separate JVM, with that folder as project.home and the arguments one.txt
 * and two.txt. It then reads the merged output until an expected text appears. App blocks on
 * standard input, so closing the child's input is how a test lets it end.
 */
package org.codehaus.cybenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Starts the launcher in a child JVM, as a user would, with {@link App} as the application.
 */
public class LauncherTest
{
    private static final String MAIN = "main org.codehaus.cybenex.App\nload target/test-classes\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Ends a test that would otherwise wait forever in expect while the child keeps running
     * without printing the text.
     */
    @Rule
    public Timeout timeout = Timeout.seconds( 60 );

    private Process start( String conf, String... options )
        throws IOException
    {
        Files.writeString( new File( tmp.getRoot(), "launcher.conf" ).toPath(), conf );
        // Only target/classes is on the child's classpath, so App has to be reached through the
        // configuration's load or main location lines.
        List<String> command = new ArrayList<String>( List.of( System.getProperty( "java.home" ) + "/bin/java",
            "-cp", "target/classes", "-Dproject.home=" + tmp.getRoot(), "-Dproject.name=app" ) );
        // The options are added before the class name, so they act as JVM options rather than
        // program arguments.
        command.addAll( List.of( options ) );
        command.addAll( List.of( Launcher.class.getName(), "one.txt", "two.txt" ) );
        return new ProcessBuilder( command ).redirectErrorStream( true ).start();
    }

    /** Reads the process's output until the text appears; fails if it ends first. */
    private static String expect( Process process, String text )
        throws IOException
    {
        String out = "";
        while ( !out.contains( text ) )
        {
            // Reads one byte at a time and casts it to char; -1 means the stream ended, which
            // fails the test with the output read so far.
            int c = process.getInputStream().read();
            assertTrue( out, c >= 0 );
            out += (char) c;
        }
        return out;
    }

    @Test
    public void launchesTheApplicationOnTheConfiguredClasspath()
        throws Exception
    {
        File one = tmp.newFolder( "one" ), two = tmp.newFolder( "two" );
        Files.writeString( new File( one, "one.txt" ).toPath(), "" );
        Files.writeString( new File( two, "two.txt" ).toPath(), "" );
        // Covers both load forms: one is a plain path and two is a file URI, while the main line
        // adds target/test-classes.
        Process process = start( "main org.codehaus.cybenex.App target/test-classes\nload " + one
            + "\nload " + two.toURI() + "\n" );
        process.getOutputStream().close();
        // A directory URI ends in a slash, so adding the name gives the resource URL that App
        // prints.
        expect( process, "one.txt at " + one.toURI() + "one.txt\ntwo.txt at " + two.toURI() + "two.txt" );
    }

    @Test
    public void keepsThePidFileWhileRunning()
        throws Exception
    {
        Process process = start( MAIN );
        expect( process, "running" );
        File pid = new File( tmp.getRoot(), "app.pid" );
        // The pid file must hold exactly the child's process id, with no newline.
        assertEquals( "" + process.pid(), Files.readString( pid.toPath() ) );
        process.getOutputStream().close();
        expect( process, "System shutdown" );
        assertFalse( pid.exists() || new File( tmp.getRoot(), ".lock" ).exists() );
    }

    @Test
    public void refusesASecondInstance()
        throws Exception
    {
        Process first = start( MAIN );
        expect( first, "running" );
        Process second = start( MAIN );
        // The second instance must exit with status 0 and print nothing but the lock message
        // naming the first process.
        assertEquals( 0, second.waitFor() );
        assertEquals( "app.pid  is locked. please shutdown the old process=" + first.pid() + "\n",
                      new String( second.getInputStream().readAllBytes() ) );
        first.getOutputStream().close();
    }

    @Test
    public void ignoresTheListedSignals()
        throws Exception
    {
        // Mixes a name, the number 12 (USR2 in SignalUtil.Number), an unknown name, and KILL,
        // which cannot be handled, so its name must show up in the output.
        Process process = start( MAIN, "-Dignore.signals=HUP,12,NOPE,KILL" );
        assertTrue( expect( process, "running" ).contains( "SIGKILL" ) );
        for ( String signal : new String[] { "HUP", "USR2" } )
        {
            new ProcessBuilder( "kill", "-" + signal, "" + process.pid() ).start().waitFor();
            expect( process, "ignore signal:" + signal );
        }
        process.getOutputStream().close();
        assertEquals( 0, process.waitFor() );
    }

    @Test
    public void stopsOnABadConfiguration()
        throws Exception
    {
        expect( start( "# comment\n\nmain\n" ), "Unknown line 3" );
        // A configuration with load lines but no main line leaves appMain null.
        expect( start( "load x\n" ), "No main line in" );
    }
}
