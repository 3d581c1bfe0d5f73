/*
 * Tests the Ant task that writes module-ref entries for EJB jars and exploded web folders into an
 * ear's META-INF/weblogic-application.xml. One test runs the example build target. The others give
 * a fresh ear in the temporary folder a copy of the example descriptor, configure the task
 * directly, and check the module-uri values written under the nested classloader-structure.
 */
package brariza.framework.build.antsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DirSet;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

public class Weblogic92ApplicationXmlTest extends ExampleBuildTest {

	/**
	 * The prefix does not matter for lookups; JDOM matches on the URI alone.
	 */
	private static final Namespace WLS = Namespace.getNamespace("wls",
			"http://www.bea.com/ns/weblogic/weblogic-application");

	private Weblogic92ApplicationXml createTask() {
		return (Weblogic92ApplicationXml) this.build.getProject().createTask("brariza-weblogic92-application-xml");
	}

	/** The module-uri values under classloader-structure › classloader-structure of an ear's descriptor. */
	private static List moduleUris(File ear) throws Exception {
		// The outer classloader-structure must hold exactly one child, the inner
		// classloader-structure whose module-ref elements are read.
		Element outer = read(new File(ear, "META-INF/weblogic-application.xml")).getRootElement()
				.getChild("classloader-structure", WLS);
		assertEquals(1, outer.getChildren().size());
		List uris = new ArrayList();
		Iterator it = outer.getChild("classloader-structure", WLS).getChildren("module-ref", WLS).iterator();
		while (it.hasNext()) {
			uris.add(((Element) it.next()).getChildText("module-uri", WLS));
		}
		return uris;
	}

	@Test
	public void writesModuleRefsOfEjbJarsAndWebFolders() throws Exception {
		this.build.executeTarget("weblogic-application-xml");
		assertEquals(Arrays.asList("ejb1.jar", "/web.war"), moduleUris(new File(this.out, "weblogic/example.ear")));
	}

	/** A task on a new ear app.ear in the temporary folder, with the web folders *.war of webDir. */
	private Weblogic92ApplicationXml createTask(String earRoot, File webDir) throws Exception {
		// newFolder creates app.ear and app.ear/META-INF and returns the inner one, so
		// getParentFile gives the ear root.
		File ear = this.tmp.newFolder("app.ear", "META-INF").getParentFile();
		Files.copy(new File("example/weblogic-application.xml").toPath(),
				new File(ear, "META-INF/weblogic-application.xml").toPath());
		Weblogic92ApplicationXml task = createTask();
		task.setEarRoot(earRoot);
		// The DirSet needs the project to scan, and the pattern *.war matches only folders
		// directly under webDir.
		DirSet webs = new DirSet();
		webs.setProject(this.build.getProject());
		webs.setDir(webDir);
		webs.setIncludes("*.war");
		task.addWeb(webs);
		return task;
	}

	@Test
	public void refersToAWebFolderOutsideTheEarFromTheFilesystemRoot() throws Exception {
		// The web folder is a sibling of the ear, not inside it, so the task must write a uri that
		// climbs out of the ear.
		File ear = new File(this.tmp.getRoot(), "app.ear");
		File web = this.tmp.newFolder("shared.war", "WEB-INF").getParentFile();
		createTask(ear.getPath(), this.tmp.getRoot()).execute();

		String uri = (String) moduleUris(ear).get(0);
		assertTrue(uri, uri.startsWith("/../../"));
		// Joining the uri to the ear folder and canonicalizing it must land on the web folder.
		assertEquals(web.getCanonicalFile(), new File(ear, uri).getCanonicalFile());
	}

	@Test
	public void takesARelativeEarRootFromTheBasedir() throws Exception {
		File ear = new File(this.tmp.getRoot(), "app.ear");
		// With the basedir set to the temporary root, the relative earRoot "app.ear" resolves to
		// the ear created below.
		this.build.getProject().setBasedir(this.tmp.getRoot().getPath());
		Weblogic92ApplicationXml task = createTask("app.ear", ear);
		// The web folder is made after the task is configured, so it is found only because the
		// DirSet is scanned when execute runs.
		new File(ear, "web.war/WEB-INF").mkdirs();
		task.execute();
		assertEquals(Arrays.asList("/web.war"), moduleUris(ear));
	}

	@Test
	public void needsEarRootAndAWritableDescriptor() throws Exception {
		Weblogic92ApplicationXml task = createTask();
		// The missing earRoot is reported first; with earRoot set to the output folder, which has
		// no META-INF, the descriptor check fails next.
		assertEquals("Must set attribute 'earRoot'", assertThrows(BuildException.class, task::execute).getMessage());
		task.setEarRoot(this.out.getPath());
		assertTrue(assertThrows(BuildException.class, task::execute).getMessage()
				.contains("Must have an weblogic-application.xml in META-INF directory"));
	}
}
