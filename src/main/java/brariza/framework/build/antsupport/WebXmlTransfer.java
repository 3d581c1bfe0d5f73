/*
 * Rewrites a web.xml in place between the servlet 2.3 form (DOCTYPE, no namespace) and the 2.4
 * form (j2ee schema namespace). setFile and setTospec check and store the file and the target
 * version, which defaults to 2.4. execute parses the file with external entities and external DTD
 * loading turned off and works out its current version. It then hands the JDOM tree to the
 * matching conversion method, which edits it and writes it back through saveDoc. Any conversion
 * that involves 2.5 ends in a BuildException.
 */
package brariza.framework.build.antsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * web.xml 의 명세서를 다른 명세서로 변환하는 Ant Task.
 * 현재는 2.3 <-> 2.4 명세서 변환만 지원한다.
 */
public class WebXmlTransfer extends Task {
	
	/** 2.3을 나타내는 키 집합. */
	private static final String[] SPEC_23_KEYS = new String[] {"2.3", "23"};
	/** 2.4을 나타내는 키 집합. */
	private static final String[] SPEC_24_KEYS = new String[] {"2.4", "24"};
	/** 2.5을 나타내는 키 집합. */
	private static final String[] SPEC_25_KEYS = new String[] {"2.5", "25"};
	/** 2.3 servlet specification. */
	private static final int SPEC_23 = 0;
	/** 2.4 servlet specification. */
	private static final int SPEC_24 = 1;
	/** 2.5 servlet specification. */
	private static final int SPEC_25 = 2;
	
	/** The web.xml file. */
	private File file;
	/** The attribute 'tospec' */
	private int spec = SPEC_24;
	
	/**
	 * Sets the web.xml file to transfer.
	 * @param file The filename of web.xml file.
	 */
	public void setFile(File file) {
		// A missing or read-only file is rejected when the attribute is set, so the build fails
		// before any parsing.
		if (file == null || !file.canWrite()) {
			throw new BuildException("File " + file + " cannot be written.");			
		}
		else {
			this.file = file;
		}
	}
	
	/**
	 * Sets the target servlet specification.
	 * @param spec The servlet specification.
	 */
	public void setTospec(String spec) {
		// Null or empty keeps the current target, SPEC_24 by default. For example "23" and "2.3"
		// both select SPEC_23, while an unknown value such as "3.0" falls through all three loops
		// and throws.
		if (spec == null || "".equals(spec)) {
			return;
		}
		for (int i=0; i<SPEC_23_KEYS.length; i++) {
			if (spec.equals(SPEC_23_KEYS[i])) {
				this.spec = SPEC_23;
				return;
			}
		}
		for (int i=0; i<SPEC_24_KEYS.length; i++) {
			if (spec.equals(SPEC_24_KEYS[i])) {
				this.spec = SPEC_24;
				return;
			}
		}
		for (int i=0; i<SPEC_25_KEYS.length; i++) {
			if (spec.equals(SPEC_25_KEYS[i])) {
				this.spec = SPEC_25;
				return;
			}
		}
		throw new BuildException("Attribute spec must have a meaningful value");
	}

	/**
	 * Executes specification transfer.
	 */
	public void execute() throws BuildException {
		SAXBuilder builder = new SAXBuilder();
		// 외부 엔티티는 읽지 않는다.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		// This initial value is overwritten on every path below.
		int currentDocumentSpec = SPEC_24;
		try {
			doc = builder.build(this.file);
			
			// Only "2.4" and "2.5" are recognised. A missing version attribute, or any other value
			// such as "3.0", is treated as a 2.3 document.
			Attribute versionAttr = doc.getRootElement().getAttribute("version");
			if (versionAttr != null) {
				String version = versionAttr.getValue();
				if ("2.4".equals(version)) {
					currentDocumentSpec = SPEC_24;
				}
				else if ("2.5".equals(version)) {
					currentDocumentSpec = SPEC_25;
				}
				else {
					currentDocumentSpec = SPEC_23;
				}
			}
			else {
				currentDocumentSpec = SPEC_23;
			}
			
			// 현재 문서가 2.3 일 때
			if (currentDocumentSpec == SPEC_23) {
				// The three version blocks are separate ifs, but currentDocumentSpec is not
				// changed inside them, so at most one of them runs.
				if (this.spec == SPEC_24) {
					parse23to24(doc);
				}
				else if (this.spec == SPEC_23) {
					// Same-version cases only print a message, and the file is left untouched
					// because saving happens only inside the conversion methods.
					System.out.println("No need to transfer web.xml specification 2.3 -> 2.3 .");
				}
				else if (this.spec == SPEC_25){
					parse23to25(doc);
				}
				else {
					throw new BuildException("This servlet spec is not supported currently.");
				}
			}
			// 현재 문서가 2.4 일 때
			if (currentDocumentSpec == SPEC_24) {
				if (this.spec == SPEC_23) {
					parse24to23(doc);
				}
				else if (this.spec == SPEC_24) {
					System.out.println("No need to transfer web.xml specification 2.4 -> 2.4 .");
				}
				else if (this.spec == SPEC_25){
					parse24to25(doc);
				}
				else {
					throw new BuildException("This servlet spec is not supported currently.");
				}
			}
			// 현재 문서가 2.5 일 때
			if (currentDocumentSpec == SPEC_25) {
				// A 2.5 source document is rejected whatever the target is.
				throw new BuildException("Servlet spec 2.5 is not supported currently.");
			}
		}
		catch (Exception e) {
			// BuildExceptions thrown above are also caught here, so they reach Ant wrapped in a
			// second BuildException.
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	/**
	 * The file is written back only after all four steps have run on the tree.
	 */
	public void parse23to24(Document doc) {
		Element rootElt = doc.getRootElement();
		
		// 1. DTD 빼기
		doc.setDocType(null);
		
		// 2. Root ElementType 바꾸기
		Namespace ns = Namespace.getNamespace("http://java.sun.com/xml/ns/j2ee");
		rootElt.setNamespace(ns);
		Namespace xsiNs = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		rootElt.addNamespaceDeclaration(
				Namespace.getNamespace("web", "http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd"));
		rootElt.setAttribute("schemaLocation"
				, "http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd"
				, xsiNs);
		rootElt.setAttribute("version", "2.4");
		
		// 3. 모든 Element 네임스페이스 바꾸기
		Iterator it = rootElt.getDescendants();
		// Every descendant must move into the j2ee namespace before step 4, because getChild and
		// getChildren below match taglib by that namespace.
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Element) {
				Element e = (Element) o;
				e.setNamespace(rootElt.getNamespace());
			}
		}
		
		// 4. taglib Element 들을 jsp-config 하위로 옮기기.
		// (1) - 먼저 타깃 위치를 결정.
		Element firstTaglib = rootElt.getChild("taglib", ns);
		// jsp-config is inserted at the index of the first taglib so it takes that position among
		// its siblings. When there is no taglib, no jsp-config is created.
		int idx = rootElt.indexOf(firstTaglib);
		if (idx >= 0) {
			Element jspConfig = new Element("jsp-config", ns);
			rootElt.addContent(idx, jspConfig);
			List taglibs = new ArrayList();
			// The taglibs are copied out of JDOM's live child list so they can be detached without
			// disturbing the iteration.
			taglibs.addAll(rootElt.getChildren("taglib", ns));
			for (int j=0; j<taglibs.size(); j++) {
				Element taglibChild = (Element) taglibs.get(j);
				// Each taglib is detached first, because JDOM will not add an element that still
				// has a parent.
				rootElt.removeContent(taglibChild);
			}
			jspConfig.addContent(taglibs);
		}
		saveDoc(doc, this.file);		
	}

	/**
	 * This reverses parse23to24: it adds the 2.3 DOCTYPE, strips the root's attributes and extra
	 * namespace declarations, drops all namespaces and flattens jsp-config.
	 */
	public void parse24to23(Document doc) {
		// 1. DTD 추가하기
		doc.setDocType(new DocType(
				"web-app",
				"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
				"http://java.sun.com/dtd/web-app_2_3.dtd"));
		
		Element rootElt = doc.getRootElement();
		
		// 2. 먼저 모든 Attribute 삭제.
		List attributes = new ArrayList();
		// The attributes are copied first so that removing them does not modify the list being
		// walked. This also drops version and xsi:schemaLocation.
		attributes.addAll(rootElt.getAttributes());
		for (int j=0; j<attributes.size(); j++) {
			Attribute at = (Attribute) attributes.get(j);
			rootElt.removeAttribute(at);
		}		
		// Extra declarations such as xsi are removed as well, leaving no prefixes in the 2.3
		// output.
		List additionalNamespaces = new ArrayList();
		additionalNamespaces.addAll(rootElt.getAdditionalNamespaces());
		Iterator it = additionalNamespaces.iterator();
		while (it.hasNext()) {
			Namespace n = (Namespace) it.next();
			rootElt.removeNamespaceDeclaration(n);
		}
		
		// 3. 네임스페이스 리셋.
		rootElt.setNamespace(Namespace.NO_NAMESPACE);
		Iterator descendants = rootElt.getDescendants();
		while (descendants.hasNext()) {
			Object o = descendants.next();
			if (o instanceof Element) {
				Element e = (Element) o;
				// Every descendant is set to the root's namespace, which is now NO_NAMESPACE, so
				// the 2.3 getChild lookup below matches without a namespace.
				e.setNamespace(rootElt.getNamespace());
			}
		}
		
		// 4. jsp-config 위치에 있는 Element 모두 Root 하위로 옮기기.
		Element jc = rootElt.getChild("jsp-config");
		if (jc != null) {
			// The index is read before jsp-config is removed, so its children are reinserted in
			// order at the same place. Every child is moved, not only taglib elements.
			int idx = rootElt.indexOf(jc);
			List taglibs = new ArrayList();
			taglibs.addAll(jc.getChildren());
			Iterator taglibIt = taglibs.iterator();
			while (taglibIt.hasNext()) {
				Element e = (Element) taglibIt.next();
				jc.removeContent(e);
			}
			rootElt.removeContent(jc);
			// 순서 보존해서 옮기기.
			rootElt.addContent(idx, taglibs);
		}
		
		saveDoc(doc, this.file);
		
	}

	/**
	 * Both 2.5 conversions throw unconditionally, so execute never writes a 2.5 file.
	 */
	public void parse23to25(Document doc) {
		throw new BuildException("Servlet spec 2.5 is not supported currently.");
	}

	public void parse24to25(Document doc) {
		throw new BuildException("Servlet spec 2.5 is not supported currently.");
	}
	
	/**
	 * Prints the tree pretty-formatted to standard output without changing the file.
	 */
	public void printDoc(Document doc) {
		XMLOutputter xo = new XMLOutputter();
		xo.setFormat(Format.getPrettyFormat());
		try {
			xo.output(doc, System.out);
		}
		catch (IOException e) {
			throw new BuildException("IOException occurred in printing modified document");
		}
	}
	
	/**
	 * The stream opened here is closed in this method, also when writing fails.
	 */
	public void saveDoc(Document doc, File file) {
		OutputStream os;
		try {
			// The input file is overwritten with pretty-printed output, so the original whitespace
			// and layout are not preserved.
			os = new FileOutputStream(file);
			XMLOutputter xo = new XMLOutputter();
			xo.setFormat(Format.getPrettyFormat());
			try {
				xo.output(doc, os);
			}
			finally {
				os.close();
			}
		}
		catch (IOException e) {
			// An IOException from opening, writing or closing the file becomes a BuildException
			// that carries only this message.
			throw new BuildException("IOException occurred in saving modified document");
		}
	}
	
}
