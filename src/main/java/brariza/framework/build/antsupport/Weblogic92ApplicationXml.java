package brariza.framework.build.antsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * weblogic-application.xml에 classloader-structure를
 * 설정해주는 Ant Task.<br><br>
 * 
 * Example:
 * <pre>
 * &lt;target name="web-app-xml-transfer"&gt;
 *    &lt;brariza-weblogic92-application-xml 
 *          earRoot="${deploy.dir}/${ear.module.name}.ear"
 *       &gt;
 *       &lt;web 
 *                     dir="${ear.dir}"
 *              includes="*.war"
 *       /&gt;
 *       &lt;ejb
 *                     dir="${ear.dir}"
 *              includes="*.jar"
 *       /&gt;
 *    &lt;/brariza-weblogic92-application-xml&gt;
 * &lt;/target&gt;
 * </pre>
 */
public class Weblogic92ApplicationXml extends Task {

	/** The ejb set. */
	private Vector ejbs = new Vector();
	/** The war directories. */
	private Vector webs = new Vector();
	/** Root directory for the ear package. */
	private String earRoot = null;
	
	/**
	 * Sets the ejb set, which include all the ejb-jar file names.
	 * @param ejbFiles The ejb set.
	 */
	public void addEjb(FileSet ejbFiles) {
		this.ejbs.add(ejbFiles);
	}
	
	/**
	 * Adds a set of packed directories containing the web contents.
	 * @param webDirs The web dir set.
	 */
	public void addWeb(DirSet webDirs) { 
		this.webs.add(webDirs);
	}

	/**
	 * Sets the directory containing ear contents. 
	 * @param earRoot The ear root directory.
	 */
	public void setEarRoot(String earRoot) {
		this.earRoot = earRoot;
	}

	/**
	 * Writes the classloader-structure into weblogic-application.xml.
	 */
	public void execute() throws BuildException {
		// earRoot is required, because both the descriptor path and the module-uri values are
		// resolved against it.
		if (this.earRoot == null) {
			throw new BuildException(
					"Must set attribute 'earRoot'");
		}
		// A relative earRoot is taken from the project's basedir, as the fileset dirs are.
		this.earRoot = getProject().resolveFile(this.earRoot).getPath();
		
		List ejbFiles = new ArrayList();
		List webDirs = new ArrayList();
		
		try {
			// 1. ejb file들 구하기.
			Iterator ejbIt = this.ejbs.iterator();
			while (ejbIt.hasNext()) {
				FileSet ejbFileSet = (FileSet) ejbIt.next();
				DirectoryScanner ds = ejbFileSet.getDirectoryScanner(getProject());
				String[] fileNames = ds.getIncludedFiles();
				if (fileNames != null) {
					for (int i=0; i<fileNames.length; i++) {
						File file = new File(ejbFileSet.getDir(getProject()).getPath()
								+ "/" + fileNames[i]);
						// Only regular files whose jar holds META-INF/ejb-jar.xml count as EJB
						// modules. A file that cannot be opened as a jar fails the whole task.
						if (file.isFile()) {
							if (isEjb(file)) {
								ejbFiles.add(file);
							}
						}
					}
				}
			}
			
			// 2. war directory들 구하기.
			Iterator webIt = this.webs.iterator();
			while (webIt.hasNext()) {
				DirSet webDirSet = (DirSet) webIt.next();
				DirectoryScanner ds = webDirSet.getDirectoryScanner(getProject());
				String[] dirNames = ds.getIncludedDirectories();
				if (dirNames != null) {
					for (int i=0; i<dirNames.length; i++) {
						File dir = new File(webDirSet.getDir(getProject()).getPath()
								+ "/" + dirNames[i]);
						// Only directories with a direct WEB-INF subdirectory count as web
						// modules.
						if (dir.isDirectory()) {
							if (isWeb(dir)) {
								webDirs.add(dir);
							}
						}
					}
				}
			}
			
			SAXBuilder builder = new SAXBuilder();
			// 외부 엔티티는 읽지 않는다.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = null;
			
			// 3. weblogic-application.xml 읽기.
			File weblogicApplicationXmlFile = new File(this.earRoot + "/META-INF/weblogic-application.xml");
			// The descriptor has to exist and be writable, since it is overwritten in place.
			if (weblogicApplicationXmlFile.canWrite()) {
				doc = builder.build(weblogicApplicationXmlFile);
			}
			else {
				throw new BuildException(
						"Must have an weblogic-application.xml in META-INF directory");
			}
			
			// The namespace is looked up by the "wls" prefix declared on the root element.
			Namespace ns = doc.getRootElement().getNamespace("wls"); 
			
			// 4. weblogic-application.xml에 classloader-structure 붙이기.
			Element rootCls = doc.getRootElement().getChild("classloader-structure", ns);
			if (rootCls == null) {
				rootCls = new Element("classloader-structure", ns);
				doc.getRootElement().addContent(rootCls);
			}
			// Any existing classloader-structure content is thrown away and replaced by one nested
			// classloader-structure element.
			rootCls.removeContent();
			Element secondCls = new Element("classloader-structure", ns);
			rootCls.addContent(secondCls);
			
			// The module-ref elements are collected into moduleList, EJB modules first, and then
			// appended to the nested structure element.
			List moduleList = new ArrayList();
			
			Iterator ejbFileIt = ejbFiles.iterator();
			while (ejbFileIt.hasNext()) {
				File ejbFile = (File) ejbFileIt.next();
				addEjbModuleElement(ejbFile, moduleList, ns);
			}
			
			Iterator webDirIt = webDirs.iterator();
			while (webDirIt.hasNext()) {
				File webDir = (File) webDirIt.next();
				moduleList.add(getNewWebModuleElement(webDir, ns));
			}
			secondCls.addContent(moduleList);
			
			OutputStream os = new FileOutputStream(weblogicApplicationXmlFile);
			XMLOutputter xo = new XMLOutputter();
			xo.setFormat(Format.getPrettyFormat());
			try {
				xo.output(doc, os);
			}
			finally {
				os.close();
			}
		}
		catch (Exception e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Checks the file is a valid ejb jar.
	 * @param file The ejb-jar file.
	 * @return true if it is ejb-jar, false if not.
	 */
	private boolean isEjb(File file) throws IOException {
		JarFile jarFile = new JarFile(file);
		boolean hasEjbJarXml = jarFile.getJarEntry("META-INF/ejb-jar.xml") != null;
		jarFile.close();
		return hasEjbJarXml;
	}

	/**
	 * Checks the dir has a valid WEB-INF directory.
	 * @param dir The directory containing WEB-INF.
	 */
	private boolean isWeb(File dir) {
		File[] subFiles = dir.listFiles();
		if (subFiles != null) {
			for (int i=0; i<subFiles.length; i++) {
				if (subFiles[i].isDirectory()) {
					if (subFiles[i].getName().equals("WEB-INF")) {
						return true;
					}
				}
			}
			return false;
		}
		else { // If the sub-files cannot be listed, it cannot have a WEB-INF directory.
			return false;
		}
	}

	/**
	 * Adds a newly created module Element in the moduleList.
	 * @param file The ejb-jar file.
	 * @param moduleList The module list.
	 * @param ns The namespace.
	 */
	private void addEjbModuleElement(File file, List moduleList, Namespace ns) {
		Element newEjbElt = new Element("module-ref", ns);
		newEjbElt.addContent(new Element("module-uri", ns).setText(file.getName()));
		moduleList.add(newEjbElt);
	}

	/**
	 * Creates a newly created module Element.
	 * @param dir The directory containing WEB-INF.
	 * @param ns The namespace.
	 * @return The newly created Element.
	 */
	private Element getNewWebModuleElement(File dir
			, Namespace ns) throws IOException {
		Element newModuleElt = new Element("module-ref", ns);
		File earRoot = new File(this.earRoot);
		File p = dir;
		String webUri = null;
		// 1. Ear Root 에 포함되는 warDir 인지 테스트한다.
		while (p.getParentFile() != null) {
			p = p.getParentFile();
			if (p.equals(earRoot)) {
				break;
			}
		}
		// 2. 이 경로를 module-uri 로 쓴다.
		if (!p.equals(earRoot)) {
			// For a dir outside earRoot, the uri climbs with one "../" per ancestor of earRoot and
			// then descends the path of dir from the filesystem root. For example, earRoot
			// /a/b.ear and dir /x/w give "/../../" plus "x/w", so "/../../x/w".
			p = dir;
			File q = earRoot;
			String backPath = "/";
			while (p.getParentFile() != null) {
				p = p.getParentFile();
			}
			while (q.getParentFile() != null) {
				q = q.getParentFile();
				backPath += "../";
			}
			// Both paths have to share a filesystem root. With different roots, such as other
			// Windows drives, no relative uri is possible and the method throws.
			if (p.equals(q)) {
				webUri = backPath + dir.getCanonicalPath().substring(q.getCanonicalPath().length());
				webUri = webUri.replace('\\', '/');
			}
			else {
				throw new RuntimeException(
						"Could not find a path from a given directory " + dir + " to the earRoot" + earRoot);
			}
		}
		else {
			// For a dir inside earRoot, the module-uri is the canonical path relative to earRoot,
			// with a leading slash. For example, /e.ear/web.war gives "/web.war". Backslashes
			// become '/' on Windows.
			webUri = dir.getCanonicalPath().substring(earRoot.getCanonicalPath().length());
			webUri = webUri.replace('\\', '/');
		}
		newModuleElt.addContent(new Element("module-uri", ns).setText(webUri));
		return newModuleElt;
	}
}
