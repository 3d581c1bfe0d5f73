/*
 * Tests the task that forks a JVM to run the JEUS application compiler. The compiler main prints
 * the jeus.home and jeus.server.classpath properties and its arguments, then exits with status 1
 * when the last argument names no existing file. The tests read those printed lines back from the
 * build log.
 */
package brariza.framework.build.antsupport.jeus50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import brariza.framework.build.antsupport.ExampleBuildTest;

public class EjbCompilerTest extends ExampleBuildTest
{
    private EjbCompiler createTask()
    {
        return (EjbCompiler) this.build.getProject().createTask("brariza-jeus50-ejb-compiler");
    }

    @Test
    public void runsTheCompilerInAForkedJvm()
    {
        this.build.executeTarget("jeus-ejb-compile");
        String log = this.build.getLog();
        assertTrue(log, log.contains("jeus.home=" + new File(this.out, "jeus-home").getAbsolutePath()));

        // The classpath is the text between the two markers; its entries are compared as sets
        // because their order is not fixed.
        String classPath = log.substring(log.indexOf("jeus.server.classpath=") + "jeus.server.classpath=".length(),
                log.indexOf("args="));
        File lib = new File(this.out, "jeus/serverlib");
        assertEquals(new HashSet<>(Arrays.asList(new File(lib, "common.jar").getPath(), new File(lib, "extra.jar").getPath())),
                new HashSet<>(Arrays.asList(classPath.split(File.pathSeparator))));

        // The arguments are -keep, the two descriptor options with absolute paths, and the target
        // jar last.
        assertTrue(log, log.contains("args=-keep -ejb-jar " + new File("example/ejb-jar.xml").getAbsolutePath()
                + " -jeus-ejb-dd " + new File("example/jeus-ejb-dd.xml").getAbsolutePath()
                + " " + new File(this.out, "jeus/hello-ejb.jar").getAbsolutePath()));
    }

    @Test
    public void failsWithoutJeusHomeOrWhenTheCompilerFails()
    {
        EjbCompiler task = createTask();
        File notAHome = new File(this.out, "no-jeus");
        // A home that does not exist fails before anything is forked.
        task.setJeusHome(notAHome);
        assertEquals("Jeushome : " + notAHome.getPath() + " is not valid directory.",
                assertThrows(BuildException.class, task::execute).getMessage());

        this.build.executeTarget("jeus-home");
        task.setJeusHome(new File(this.out, "jeus-home"));
        task.setTarget(new File(this.out, "missing.jar"));
        // With a valid home, a target jar that does not exist makes the forked compiler exit with
        // status 1, which the task reports as this message.
        assertEquals("Error Occured", assertThrows(BuildException.class, task::execute).getMessage());
    }
}
