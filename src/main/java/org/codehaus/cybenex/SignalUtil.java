package org.codehaus.cybenex;

import sun.misc.Signal;

/**
 * Installs handlers for operating system signals through the JDK's {@link Signal}.
 *
 */
public class SignalUtil
{
    /**
     * Called when a registered signal arrives.
     */
    public interface Handler
    {
        void signalReceived( Number number );
    }

    /**
     * The standard signals, named as {@link Signal} takes them and declared in Linux order,
     * so that each number is the position plus one.
     */
    public enum Number
    {
        HUP, INT, QUIT, ILL, TRAP, ABRT, BUS, FPE, KILL, USR1, SEGV, USR2, PIPE, ALRM, TERM, STKFLT,
        CHLD, CONT, STOP, TSTP, TTIN, TTOU, URG, XCPU, XFSZ, VTALRM, PROF, WINCH, IO, PWR, SYS;

        public final int _signo = ordinal() + 1;
    }

    /**
     * Install a handler for a signal.
     * @throws IllegalArgumentException if the JVM or the OS keeps that signal for itself
     */
    public static void register( final Number number, final Handler handler )
    {
        Signal.handle( new Signal( number.name() ), signal -> handler.signalReceived( number ) );
    }
}
