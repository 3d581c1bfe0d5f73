/*
 * Tests the task that stores a Subversion repository's latest revision in the version.number
 * property. The svn-version target reads the repository through the server named in the class
 * comment, and the result is checked against the revision that server's repository holds.
 */
package brariza.framework.build.antsupport.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

import brariza.framework.build.antsupport.ExampleBuildTest;

/**
 * Needs the Subversion server that example/svn-server.sh starts.
 */
public class SvnVersionTakerTest extends ExampleBuildTest
{
    @Test
    public void setsTheLatestRevision()
    {
        this.build.executeTarget("svn-version");
        assertEquals("3", this.build.getProject().getProperty("version.number"));
    }

    @Test
    public void failsOnAWrongPasswordOrWithoutUrl()
    {
        // A user property overrides the password given in the build file, so the target's fetch
        // fails and the task wraps the error under this message prefix.
        this.build.getProject().setUserProperty("svn.password", "wrong");
        BuildException e = assertThrows(BuildException.class, () -> this.build.executeTarget("svn-version"));
        assertTrue(e.getMessage().startsWith("Exception has occurred fetching svn repository's latest version"));

        SvnVersionTaker task = (SvnVersionTaker) this.build.getProject().createTask("brariza-svn-version-taker");
        task.setUsername("builder");
        task.setPassword("secret");
        // Credentials alone are not enough; without a url the task fails before contacting any
        // server.
        assertEquals("attribute url must not be null", assertThrows(BuildException.class, task::execute).getMessage());
    }
}
