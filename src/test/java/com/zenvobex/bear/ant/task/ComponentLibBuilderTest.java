/*
 * Runs the componentLib Ant task over JavaScript files written into a temporary folder, then
 * checks the Component elements it writes to an XML file. Each test writes its input files, runs
 * the task through AntBuild, and reads the output back as DOM elements.
 */
package com.zenvobex.bear.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class ComponentLibBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesIntegratedComponentsWithClass() throws Exception {
		File src = new File(tmp.getRoot(), "src");
		AntBuild.write(new File(src, "Grid.js"), "/**\n * A grid.\n * @integrated true\n * @class a.Grid\n"
				+ " * @configClass a.GridConfig\n * @componentPath ui/grid\n */\nvar x;\n");
		AntBuild.write(new File(src, "form/Field.js"), "/**\n * @integrated TRUE\n * @class a.Field\n */\n");
		AntBuild.write(new File(src, "Old.js"), "/**\n * @integrated false\n * @class a.Old\n */\n");
		AntBuild.write(new File(src, "NoClass.js"), "/**\n * @integrated true\n */\n");
		AntBuild.write(new File(src, "Late.js"), "/**\n * none\n */\n/**\n * @integrated true\n * @class a.Late\n */\n");
		AntBuild.write(new File(src, "Text.txt"), "/**\n * @integrated true\n * @class a.Text\n */\n");

		AntBuild.run(tmp.getRoot(), "<componentLib srcDir='${basedir}/src' dstPath='${basedir}/out.xml'/>");

		Map<String, String> found = new TreeMap<String, String>();
		// Absent attributes read back as empty strings, so Field's value is "TRUE||", and the tag
		// keeps the case it was written in.
		for (Element e : AntBuild.elements(new File(tmp.getRoot(), "out.xml"), "Component")) {
			found.put(e.getAttribute("className"), e.getAttribute("integrated") + "|"
					+ e.getAttribute("configClass") + "|" + e.getAttribute("componentPath"));
		}
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("a.Grid", "true|a.GridConfig|ui/grid");
		expected.put("a.Field", "TRUE||");
		assertEquals(expected, found);
	}

	@Test
	public void missingSrcDirGivesEmptyRootAndUnwritableDstFails() throws Exception {
		// The source folder does not exist, yet the task still writes a file holding one empty
		// Components root.
		AntBuild.run(tmp.getRoot(), "<componentLib srcDir='${basedir}/none' dstPath='${basedir}/out.xml'/>");

		File out = new File(tmp.getRoot(), "out.xml");
		List<Element> roots = AntBuild.elements(out, "Components");
		assertEquals(1, roots.size());
		assertEquals(0, roots.get(0).getChildNodes().getLength());

		try {
			// The folder "no" is never created, so writing fails and the build stops with a
			// message about creating the XML.
			AntBuild.run(tmp.getRoot(), "<componentLib srcDir='${basedir}/none' dstPath='${basedir}/no/out.xml'/>");
			fail("an unwritable dstPath must fail the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("create xml"));
		}
	}
}
