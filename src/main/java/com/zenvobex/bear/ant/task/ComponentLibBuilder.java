package com.zenvobex.bear.ant.task;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComponentLibBuilder extends Task {

	private String srcDir;

	private String dstPath;

	/**
	 * Tags are tried in this order and only the first one found on a line is used; the "class" tag
	 * is stored under the key "className".
	 */
	private static String[] PROPERTY_LIST = new String[] { "integrated",
			"class", "configClass", "componentPath" };

	public String getSrcDir() {
		return srcDir;
	}

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	public String getDstPath() {
		return dstPath;
	}

	public void setDstPath(String dstPath) {
		this.dstPath = dstPath;
	}

	@Override
	public void execute() throws BuildException {
		List<Map<String, String>> componentList = new ArrayList<Map<String, String>>();

		parseFiles(srcDir, componentList);

		writeXml(componentList, dstPath);
	}

	private void parseFiles(String srcDir, List<Map<String, String>> componentList) {
		File dir = new File(srcDir);

		// listFiles returns null for a path that is not a readable directory, so a bad srcDir
		// simply adds nothing and the XML gets an empty root.
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					parseFiles(files[i].getAbsolutePath(), componentList);
				} else {
					parseFile(files[i].getAbsolutePath(), componentList);
				}
			}
		}
	}

	private void parseFile(String path, List<Map<String, String>> componentList) {
		if (!path.endsWith(".js")) {
			return;
		}
		File f = new File(path);
		if (!f.exists()) {
			log("[" + path + "]不存在");
			return;
		}

		BufferedReader br = null;
		String line;
		Map<String, String> component = new HashMap<String, String>();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					f), "UTF-8"));
			line = "";

			while ((line = br.readLine()) != null) {
				if (line.contains("/**")) {
					break;
				}
			}

			int index = -1;
			while ((line = br.readLine()) != null) {
				if (line.contains("*/")) {
					break;
				}
				// Keeps the text after the first '*', so " * @class Foo" becomes " @class Foo";
				// lines with no '*' carry no tags.
				index = line.indexOf("*");
				if (index >= 0) {
					line = line.substring(index + 1);
				} else {
					continue;
				}

				parseProperty(line, component);
			}

			// A file whose block lacks a class tag, or has integrated set to anything but true, is
			// dropped.
			if (component.get("className") != null
					&& "true".equalsIgnoreCase(component.get("integrated"))) {
				componentList.add(component);
			}
		} catch (IOException e) {
			log(e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					log(e.getMessage());
				}
			}
		}

	}

	private void parseProperty(String line, Map<String, String> map) {
		int start = 0;
		for (String prop : PROPERTY_LIST) {
			start = line.indexOf("@" + prop);
			if (start < 0) {
				continue;
			}
			// Skips '@', the tag name and one separator character: for "@class Foo" found at 0,
			// start is 0 + 5 + 2 = 7, giving "Foo" with any trailing text kept. If nothing follows
			// the separator, nothing is stored.
			start += prop.length() + 2;
			if(line.length()>start){
				line = line.substring(start);
				if(prop.equals("class")){
					map.put("className", line);
				}else{
					map.put(prop, line);
				}
			}
			break;
		}
	}

	private void writeXml(List<Map<String, String>> componentList,
			String dstPath) {
		Document doc;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (Exception pce) {
			System.err.println(pce);
		}

		doc = db.newDocument();

		Element root = doc.createElement("Components");
		doc.appendChild(root);
		int size = componentList.size();
		for (int i = 0; i < size; i++) {
			Map<String, String> component = componentList.get(i);

			Element componentElement = doc.createElement("Component");
			root.appendChild(componentElement);
			// Each map key becomes an attribute name; HashMap gives no fixed attribute order.
			for (String key : component.keySet()) {
				componentElement.setAttribute(key, component.get(key));
			}
		}

		OutputFormat outformat = null;
		FileOutputStream os = null;
		try {
			outformat = new OutputFormat(doc);
			os = new FileOutputStream(dstPath);
			XMLSerializer xmlSerializer = new XMLSerializer(os, outformat);
			xmlSerializer.serialize(doc);
		} catch (IOException e) {
			// A write failure stops the build, while a failed close is only logged.
			throw new BuildException("create xml [" + dstPath + "] failed...", e);
		}finally {
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					log("close xml [" + dstPath + "] failed...\n");
				}
			}
		}
	}
}
