/*
 * Tests the Ant task that converts a web.xml between servlet spec 2.3 and 2.4. Two tests run
 * example build targets and then read the converted file from the per-test output folder with the
 * inherited read method. The third creates the task directly and checks that it refuses bad specs,
 * missing files and spec 2.5, both in the setters and in execute.
 */
package brariza.framework.build.antsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

public class WebXmlTransferTest extends ExampleBuildTest {

	/**
	 * The 2.4 output puts every element in this namespace, so each getChild lookup must pass it,
	 * because JDOM matches children by namespace URI.
	 */
	private static final Namespace J2EE = Namespace.getNamespace("http://java.sun.com/xml/ns/j2ee");

	/**
	 * Collects the local names of the child elements in document order, so the assertions catch
	 * wrong order and lost or added duplicates such as the two taglib entries.
	 */
	private static List names(Element parent) {
		List names = new ArrayList();
		for (Iterator it = parent.getChildren().iterator(); it.hasNext();) {
			names.add(((Element) it.next()).getName());
		}
		return names;
	}

	@Test
	public void transfers23WithDoctypeTo24() throws Exception {
		this.build.executeTarget("webxml-23to24");
		Document doc = read(new File(this.out, "webxml/web-2.4.xml"));
		Element root = doc.getRootElement();
		// After conversion to 2.4 the DOCTYPE is gone; the namespace and the version attribute
		// identify the spec instead.
		assertNull(doc.getDocType());
		assertEquals(J2EE, root.getNamespace());
		assertEquals("2.4", root.getAttributeValue("version"));
		assertEquals(Arrays.asList("display-name", "servlet", "servlet-mapping", "jsp-config", "security-role"),
				names(root));
		// Both 2.3 top-level taglib elements end up inside jsp-config, and the first keeps its
		// taglib-uri.
		assertEquals(Arrays.asList("taglib", "taglib"), names(root.getChild("jsp-config", J2EE)));
		assertEquals("/tags/core", root.getChild("jsp-config", J2EE).getChild("taglib", J2EE)
				.getChildText("taglib-uri", J2EE));
	}

	@Test
	public void transfers24BackTo23() throws Exception {
		this.build.executeTarget("webxml-24to23");
		Document doc = read(new File(this.out, "webxml/web-2.3.xml"));
		Element root = doc.getRootElement();
		assertEquals("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN", doc.getDocType().getPublicID());
		assertEquals(Namespace.NO_NAMESPACE, root.getNamespace());
		// Going back to 2.3 drops the version attribute and all namespace declarations, leaving
		// only the DOCTYPE to name the spec.
		assertTrue(root.getAttributes().isEmpty());
		assertTrue(root.getAdditionalNamespaces().isEmpty());
		assertEquals(Arrays.asList("display-name", "servlet", "servlet-mapping", "taglib", "taglib", "security-role"),
				names(root));
		// The second taglib keeps its own uri, which shows the entries were moved out of
		// jsp-config in their original order.
		assertEquals("/tags/format", ((Element) root.getChildren("taglib").get(1)).getChildText("taglib-uri"));
	}

	@Test
	public void refusesUnknownSpecsUnwritableFilesAndSpec25() throws Exception {
		// The task is created by the name that example/build.xml declares, so it is bound to the
		// configured project.
		WebXmlTransfer task = (WebXmlTransfer) this.build.getProject().createTask("brariza-webxml-transfer");
		// An unknown spec is rejected by the setter itself, before execute runs.
		assertEquals("Attribute spec must have a meaningful value",
				assertThrows(BuildException.class, () -> task.setTospec("3.0")).getMessage());
		File missing = new File(this.out, "missing.xml");
		// setFile checks the file at once, so a path that does not exist fails here with the
		// "cannot be written" message.
		assertEquals("File " + missing + " cannot be written.",
				assertThrows(BuildException.class, () -> task.setFile(missing)).getMessage());

		File web25 = new File(this.out, "web-2.5.xml");
		Files.write(web25.toPath(), "<web-app version=\"2.5\"/>".getBytes(StandardCharsets.UTF_8));
		task.setFile(web25);
		assertTrue(assertThrows(BuildException.class, task::execute).getMessage()
				.contains("Servlet spec 2.5 is not supported currently."));

		File web23 = new File(this.out, "web-2.3.xml");
		Files.copy(new File("example/web.xml").toPath(), web23.toPath());
		task.setFile(web23);
		task.setTospec("2.5");
		// setTospec accepts "2.5", but execute refuses it as a target spec for this 2.3 file.
		assertThrows(BuildException.class, task::execute);
	}
}
