/*
 * Runs the ivyClassPath Ant task against a local file repository and checks how it rewrites an
 * Eclipse-style .classpath file. Setup writes two modules in Maven layout, an ivysettings.xml
 * pointing at them, an ivy.xml depending on both, and a .classpath with stale lib entries; each
 * test runs the task and compares the entries read back.
 */
package com.zenvobex.bear.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class IvyClassPathBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void writeRepositoryAndProject() throws Exception {
		dir = tmp.getRoot();
		// Module a gets a sources jar and b does not, so only a's entry is expected to carry a
		// sourcepath.
		module("a", true);
		module("b", false);
		// ${ivy.settings.dir} places the cache under the temporary folder, which is why entries()
		// can cut paths at "/cache/".
		AntBuild.write(new File(dir, "ivysettings.xml"), "<ivysettings><settings defaultResolver='local'/>"
				+ "<caches defaultCacheDir='${ivy.settings.dir}/cache'/><resolvers><ibiblio name='local'"
				+ " m2compatible='true' root='" + new File(dir, "repo").toURI() + "'/></resolvers></ivysettings>");
		// Both dependencies map test to default; only a also maps sources to sources.
		AntBuild.write(new File(dir, "ivy.xml"), "<ivy-module version='2.0'><info organisation='t' module='p'/>"
				+ "<configurations><conf name='test'/><conf name='sources'/></configurations><dependencies>"
				+ "<dependency org='t' name='a' rev='1.0' conf='test->default;sources->sources'/>"
				+ "<dependency org='t' name='b' rev='1.0' conf='test->default'/></dependencies></ivy-module>");
		AntBuild.write(new File(dir, ".classpath"), "<classpath><classpathentry kind='src' path='src'/>"
				+ "<classpathentry kind='lib' path='old1.jar'/><classpathentry kind='lib' path='old2.jar'/>"
				+ "<classpathentry kind='con' path='JRE'/><classpathentry kind='output' path='bin'/></classpath>");
	}

	private void module(String name, boolean sources) throws Exception {
		// Maven layout org/name/rev/name-rev, as the m2compatible resolver reads it; "a" gives
		// repo/t/a/1.0/a-1.0.
		String base = "repo/t/" + name + "/1.0/" + name + "-1.0";
		AntBuild.write(new File(dir, base + ".pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>t"
				+ "</groupId><artifactId>" + name + "</artifactId><version>1.0</version></project>");
		AntBuild.write(new File(dir, base + ".jar"), name);
		if (sources) {
			AntBuild.write(new File(dir, base + "-sources.jar"), name);
		}
	}

	private List<String> entries() throws Exception {
		List<String> list = new ArrayList<String>();
		for (Element e : AntBuild.elements(new File(dir, ".classpath"), "classpathentry")) {
			// The greedy pattern drops the absolute temporary prefix, so
			// ".../cache/t/a/jars/a-1.0.jar" becomes "cache/t/a/jars/a-1.0.jar".
			String path = e.getAttribute("path").replaceAll(".*/cache/", "cache/");
			String src = e.getAttribute("sourcepath").replaceAll(".*/cache/", "cache/");
			// Each entry becomes "kind path", plus " sourcepath" when one is set.
			list.add(e.getAttribute("kind") + " " + path + (src.isEmpty() ? "" : " " + src));
		}
		return list;
	}

	@Test
	public void replacesLibEntriesWithResolvedArtifacts() throws Exception {
		AntBuild.run(dir, "<ivyClassPath/>");

		List<String> expected = new ArrayList<String>();
		// Non-lib entries keep their order, both old jars are gone, and the resolved jars follow
		// at the end.
		expected.add("src src");
		expected.add("con JRE");
		expected.add("output bin");
		expected.add("lib cache/t/a/jars/a-1.0.jar cache/t/a/sources/a-1.0-sources.jar");
		expected.add("lib cache/t/b/jars/b-1.0.jar");
		assertEquals(expected, entries());
	}

	@Test
	public void rerunKeepsEntriesAndBrokenClassPathStopsBuild() throws Exception {
		AntBuild.run(dir, "<ivyClassPath/>");
		List<String> first = entries();
		AntBuild.run(dir, "<ivyClassPath/>");
		// A second run must give the same list, so entries from the first run are replaced rather
		// than added twice.
		assertEquals(first, entries());

		AntBuild.write(new File(dir, ".classpath"), "<classpath><classpathentry kind='src'");
		try {
			AntBuild.run(dir, "<ivyClassPath/>");
			fail("a broken .classpath must stop the build");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("class path is not exist"));
		}
	}
}
