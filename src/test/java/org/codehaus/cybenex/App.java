package org.codehaus.cybenex;

/**
 * The application the tests launch: prints where its class loader finds each argument as a
 * resource, then runs until its standard input closes.
 */
public class App
{
    public static void main( String[] args )
        throws Exception
    {
        for ( String arg : args )
        {
            System.out.println( arg + " at " + App.class.getClassLoader().getResource( arg ) );
        }
        System.out.println( "running" );
        System.in.read();
    }
}
