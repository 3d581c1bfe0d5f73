package brariza.framework.build.antsupport;

import java.io.File;

import org.apache.tools.ant.BuildFileRule;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Loads example/build.xml into an Ant project, as a user's build would, with its output folder
 * moved to a temporary one.
 */
public abstract class ExampleBuildTest {

	@Rule
	public BuildFileRule build = new BuildFileRule();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/** The output folder of the example build. */
	protected File out;

	@Before
	public void configureExampleBuild() throws Exception {
		// Maven's basedir system property would otherwise stand in for the build file's basedir.
		System.setProperty("ant.test.basedir.ignore", "true");
		// The out user property is set after configuring; Ant user properties override the build
		// file's own value, and later property tasks cannot change them.
		this.build.configureProject("example/build.xml");
		this.out = this.tmp.newFolder("out");
		this.build.getProject().setUserProperty("out", this.out.getPath());
	}

	/** Reads an XML file without loading its DTD. */
	protected static Document read(File file) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// The 2.3 descriptors carry a DOCTYPE, so this stops the parser from fetching its DTD.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder.build(file);
	}
}
