package org.codehaus.cybenex;

/**
 * An exception to indicate Classpath or ClassLoader modification was unsuccessful.
 *
 */
public class ClassLoaderModifyException
    extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it; keeps the original cause.
     */
    public ClassLoaderModifyException( String msg,
                                       Throwable e )
    {
        super( msg, e );
    }
}
