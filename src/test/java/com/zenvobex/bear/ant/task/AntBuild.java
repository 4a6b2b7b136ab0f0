package com.zenvobex.bear.ant.task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Test helper: runs a target of a build file written into a folder, as Ant does, and reads XML. */
final class AntBuild {

	private AntBuild() {
	}

	static void run(File dir, String target) throws Exception {
		write(new File(dir, "build.xml"), "<project>"
				+ "<taskdef name='componentLib' classname='com.zenvobex.bear.ant.task.ComponentLibBuilder'/>"
				+ "<taskdef name='ivyClassPath' classname='com.zenvobex.bear.ant.task.IvyClassPathBuilder'/>"
				+ "<target name='run'>" + target + "</target></project>");
		Project project = new Project();
		project.init();
		// Surefire sets a basedir system property, which would win over the build file's folder.
		project.setBasedir(dir.getPath());
		ProjectHelper.configureProject(project, new File(dir, "build.xml"));
		project.executeTarget("run");
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static List<Element> elements(File file, String tag) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getElementsByTagName(tag);
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
