/*
 * Runs the JEUS application compiler in a separate JVM as an Ant task. Ant fills the fields from
 * build-file attributes and nested serverclasspath filesets, then execute works out the JEUS home,
 * builds JVM options and compiler arguments from those fields, and launches the bootstrapper class
 * from lib/system/bootstrap.jar under that home. A nonzero exit code from that process fails the
 * build.
 */
package brariza.framework.build.antsupport.jeus50;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * EJB Compiler Ant Task
 * JEUS 5.0 버전을 위한 것이다.
 */
public class EjbCompiler extends Task
{
    //JEUS Home 디렉토리 기준 bootstrap.jar 상대 경로
    private static final String REL_PATH_JEUS_HOME_LIB_SYSTEM_BOOTSTRAP_JAR = "lib" + File.separator + "system" + File.separator + "bootstrap.jar";

    /**
     * No setter exists for this, so the build file cannot change the main class.
     */
    private String taskClassName = "jeus.tool.compiler.AppCompilerBootstrapper";

    public void execute()
    {
        // The jeusHome attribute takes precedence, and the jeus.home system property is read only
        // when the attribute was not set.
        if (this.jeusHome == null)
        {
            String jeusHome = System.getProperty("jeus.home");
            if (jeusHome == null)
            {
                throw new BuildException("Jeushome : " + jeusHome + " is not valid directory.");
            }
            this.jeusHome = new File(jeusHome);
        }

        if (!jeusHome.isDirectory()) throw new BuildException("Jeushome : " + jeusHome.getPath() + " is not valid directory.");

        String configProperty = "-Djeus.home=" + jeusHome.getAbsolutePath();

        Java task = (Java) getProject().createTask("java");
        task.setTaskName(getTaskName());
        // Forking is required because the jeus.home and classpath JVM arguments only take effect
        // in a new JVM.
        task.setFork(true);

        task.setClassname(this.taskClassName);
        task.createJvmarg().setValue(configProperty);
        if (this.filesets.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for (Iterator it = this.filesets.iterator(); it.hasNext();)
            {
                FileSet fileset = (FileSet) it.next();
                DirectoryScanner ds = fileset.getDirectoryScanner(this.getProject());

                String[] files = ds.getIncludedFiles();
                for (int i = 0; i < files.length; i++)
                {
                    sb.append(ds.getBasedir() + File.separator + files[i]);
                    // A separator follows each file unless it is the last file of the last
                    // fileset; for example, filesets holding a, b and then c give "a:b:c" on Unix.
                    sb.append(it.hasNext() || i < files.length - 1 ? File.pathSeparator : "");
                }
            }
            System.out.println(sb.toString());
            task.createJvmarg().setValue("-Djeus.server.classpath=" + sb.toString());
        }
        if (this.keepGenerated)
        {
            task.createArg().setValue("-keep");
        }

        if (this.ear)
        {
            task.createArg().setValue("-ear");
        }
        if (this.ejbJar != null)
        {
            task.createArg().setValue("-ejb-jar");
            task.createArg().setValue(this.ejbJar.getAbsolutePath());
        }
        if (this.jeusEjbDD != null)
        {
            task.createArg().setValue("-jeus-ejb-dd");
            task.createArg().setValue(this.jeusEjbDD.getAbsolutePath());
        }
        // The target path is always the final argument, after every option, and it is dereferenced
        // without a null check, so the target attribute must be set.
        task.createArg().setValue(this.targetFile.getAbsolutePath());

        // Only this jar, resolved against the chosen JEUS home, goes on the new JVM's classpath.
        File bootstrapPath = new File(jeusHome, REL_PATH_JEUS_HOME_LIB_SYSTEM_BOOTSTRAP_JAR);
        Path classPath = new Path(getProject());
        classPath.setLocation(bootstrapPath);
        task.setClasspath(classPath);
        if (task.executeJava() != 0)
        {
            throw new BuildException("Error Occured");
        }
    }

    private File jeusHome;

    public void setJeusHome(File jeusHome)
    {
        this.jeusHome = jeusHome;
    }

    private boolean keepGenerated;

    public void setKeep(boolean keepGenerated)
    {
        this.keepGenerated = keepGenerated;
    }

    private boolean ear;

    public void setEar(boolean ear)
    {
        this.ear = ear;
    }

    private File ejbJar;

    public void setEjbJar(File ejbJar)
    {
        this.ejbJar = ejbJar;
    }

    private File jeusEjbDD;

    public void setJeusEjbDD(File jeusEjbDD)
    {
        this.jeusEjbDD = jeusEjbDD;
    }

    private File targetFile;

    public void setTarget(File target)
    {
        this.targetFile = target;
    }

    /**
     * Each nested serverclasspath element adds one fileset, and their order sets the order of
     * entries in the classpath property.
     */
    public void addServerclasspath(FileSet fileset)
    {
        this.filesets.add(fileset);
    }

    private Vector filesets = new Vector();
}
