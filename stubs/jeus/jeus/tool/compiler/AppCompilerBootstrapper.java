/*
 * Stand-in for the JEUS 5.0 application compiler, which cannot be had here. It compiles nothing:
 * it prints what it was given and fails when the last argument names no existing file.
 */
package jeus.tool.compiler;

import java.io.File;

public class AppCompilerBootstrapper
{
    public static void main(String[] args)
    {
        System.out.println("jeus.home=" + System.getProperty("jeus.home"));
        System.out.println("jeus.server.classpath=" + System.getProperty("jeus.server.classpath"));
        System.out.println("args=" + String.join(" ", args));
        if (args.length == 0 || !new File(args[args.length - 1]).exists())
        {
            System.out.println("No such target to compile");
            System.exit(1);
        }
    }
}
