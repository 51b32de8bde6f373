/*
 * Keeps one running instance per pid directory by holding an exclusive lock on its ".lock" file
 * for the whole process. If another process holds that lock, it prints the pid read from the pid
 * file and exits. Otherwise it writes its own pid, adds a shutdown hook that releases the lock and
 * deletes both files, sets logging-only handlers for the signals listed in "ignore.signals", and
 * then passes the same arguments to InnerLauncher.main.
 */
package org.codehaus.cybenex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p>Entry point that guards against a second running instance with a lock file,
 * writes the process id to a pid file, ignores the signals listed in the
 * "ignore.signals" property and then hands over to {@link InnerLauncher}.</p>
 *
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        String runtimeName=  ManagementFactory.getRuntimeMXBean().getName();
        // The pid is the text before the first '@' in the runtime name.
        final  String pid=runtimeName.substring(0,runtimeName.indexOf("@"));
        // The directory falls back to "project.home", then to the current directory.
        File pidDir=new File(System.getProperty("project.pid.path",System.getProperty("project.home",".")));
        final File lockFile=new File(pidDir,".lock");
        // With "project.name" unset, the file is named just ".pid".
        final File pidFile=new File(pidDir,System.getProperty("project.name","")+".pid");
        final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // test process is locked
        try{
            final FileOutputStream lockFos=new FileOutputStream(lockFile);
            // tryLock does not block: it returns null at once when another process holds the lock.
            // The stream stays open, because closing it would drop the lock.
            final FileLock lock=lockFos.getChannel().tryLock();
            if(lock==null){
                if(pidFile.exists()){
                    BufferedReader reader=new BufferedReader(new FileReader(pidFile));
                    String oldPid=reader.readLine();
                    reader.close();
                    System.out.println(pidFile.getName()+"  is locked. please shutdown the old process="+oldPid);
                }else{
                    System.out.println(pidFile.getName()+"  is locked. please shutdown the old process");
                }
                lockFos.close();
                System.exit(0);
                return;
            }
            // The pid file is rewritten only after the lock is won, so a running instance's pid
            // stays readable for the message above.
            final FileOutputStream fos=new FileOutputStream(pidFile);
            final OutputStreamWriter writer=new OutputStreamWriter(fos);
            Runtime.getRuntime().addShutdownHook(new Thread(){
                @Override
                public void run() {
                    if(lock!=null){
                        try {
                            lock.release();
                            lockFos.close();
                            writer.close();
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                    // These deletes run even when closing the streams above throws, because that
                    // exception is swallowed.
                    lockFile.delete();
                    pidFile.delete();
                    System.out.println(" "+dateFormat.format(new Date())+" [INFO] Project Name="+System.getProperty("project.name","")+", PID=" + pid +" , System shutdown ....");
                }
            });
            writer.write(pid);
            writer.flush();
        }catch (IOException e){
               // Any I/O failure here, such as an unwritable directory, ends the JVM with status
               // -1 before anything is launched.
               e.printStackTrace();
               System.exit(-1);
        }

        System.out.println(" "+dateFormat.format(new Date())+" [INFO] Project Name="+System.getProperty("project.name","")+", PID=" + pid +" , starting...");
        //ignore signal
        SignalUtil.Handler IGNORE = new SignalUtil.Handler() {
            @Override
            public void signalReceived(SignalUtil.Number number) {
                System.out.println(" "+dateFormat.format(new Date())+" [INFO] ignore signal:"+ number.name());
            }
        };

        Map<String,SignalUtil.Number> signalMap = new HashMap<String,SignalUtil.Number>();
        for(SignalUtil.Number number : SignalUtil.Number.values()) {
            signalMap.put(number.name(),number);
            // Each signal can be named either by its enum name or by its _signo number written as
            // decimal text.
            signalMap.put(number._signo+"",number);
        }
        String ignores= System.getProperty("ignore.signals");
        if(ignores!=null && ignores.trim().length()>0){
            StringTokenizer tokens=new StringTokenizer(ignores,",");
            while (tokens.hasMoreTokens()){
                // Tokens are trimmed, so "A, B" yields "A" and "B". Unknown tokens are skipped
                // without a message, and a failed registration is only printed.
                String token=tokens.nextToken().trim();
                SignalUtil.Number number=signalMap.get(token);
                if(number!=null){
                    try {
                        SignalUtil.register(number, IGNORE);
                    } catch (Exception e) {
                        System.err.println( e.getMessage());
                    }
                }
            }
        }
        InnerLauncher.main(args);
    }


}
