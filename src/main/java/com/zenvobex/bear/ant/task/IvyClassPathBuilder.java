/*
 * Resolves Ivy artifacts for the "test,sources" confs and rewrites the project's .classpath from
 * them. Artifacts are grouped by name into a library file and a source file. Then every existing
 * entry of kind lib is removed, and one lib entry is added per name that has a library file, with
 * a sourcepath when a source file was found. The configuration has auto-save on, so each removal
 * and addition is written to .classpath as it happens.
 */
package com.zenvobex.bear.ant.task;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.ivy.ant.IvyCacheTask;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.StringUtils;

public class IvyClassPathBuilder extends IvyCacheTask {
	
	/**
	 * Artifact types treated as library files; the setter splits on commas after trimming only the
	 * whole string, so "jar, bundle" yields " bundle" with its space.
	 */
	private String[] libTypes = new String[]{"jar","bundle"};
	
	private String[] srcTypes = new String[]{"source"};
	
	public IvyClassPathBuilder() {
		this.setConf("test,sources");
	}

	/**
	 * @param libTypes the libTypes to set
	 */
	public void setLibTypes(String libTypes) {
		this.libTypes = libTypes.trim().split(",");
	}

	/**
	 * @param srcTypes the srcTypes to set
	 */
	public void setSrcTypes(String srcTypes) {
		this.srcTypes = srcTypes.trim().split(",");
	}
	public void doExecute() throws BuildException {
		prepareAndCheck();
		List<ArtifactDownloadReport> artifactReports;
		try {
			artifactReports = getArtifactReports();
		} catch (Exception e) {
			throw new BuildException("impossible to build class path: " + e, e);
		}
		
		Map<String,ClassPath> classPathMap = buildClassPathMap(artifactReports);
		log(classPathMap.toString());
		
		XMLConfiguration xmlConfiguration = loadClassPathConfiguration();
		
		clearClassPath(xmlConfiguration);
		
		fillClassPath(classPathMap, xmlConfiguration);
	}

	protected void fillClassPath(Map<String, ClassPath> classPathMap,
			XMLConfiguration xmlConfiguration) {
		for (ClassPath classPath : classPathMap.values()) {
			if(classPath.libPath!=null){
				// Index -1 appends a new classpathentry, and the unindexed keys that follow set
				// attributes on that newest entry.
				xmlConfiguration.addProperty("classpathentry(-1)[@kind]", "lib");
				xmlConfiguration.addProperty("classpathentry[@path]", classPath.libPath);
				if(classPath.srcPath!=null){
					xmlConfiguration.addProperty("classpathentry[@sourcepath]",classPath.srcPath);
				}
			}
			
		}
	}

	protected void clearClassPath(XMLConfiguration xmlConfiguration) {
		Object prop = xmlConfiguration.getProperty("classpathentry[@kind]");
		int size = 0;
		if(prop instanceof Collection<?>){
			size = ((Collection<?>)prop).size();
		}else if(prop!=null){
			size =1;
		}
		for (int i = 0; i < size; i++) {
			// Removing an entry shifts later ones down, so i and size step back to recheck the
			// same index: kinds [lib, src, lib] remove index 0, keep src at 0, then remove index
			// 1.
			Object property = xmlConfiguration.getProperty("classpathentry("+i+")[@kind]");
			if(property.equals("lib")){
				xmlConfiguration.clearTree("classpathentry("+i+")");
				i--;
				size--;
			}
		}
	}

	protected XMLConfiguration loadClassPathConfiguration() {
		XMLConfiguration xmlConfiguration;
		// .classpath is read from the project base directory; a missing or unparseable file fails
		// the build.
		File classPathFile = new File(getProject().getBaseDir(),".classpath");
		try {
			xmlConfiguration = new XMLConfiguration(classPathFile);
		
		} catch (ConfigurationException e) {
			throw new BuildException("class path is not exist: " + e, e);
		}
		xmlConfiguration.setAutoSave(true);
		return xmlConfiguration;
	}

	protected Map<String,ClassPath> buildClassPathMap(List<ArtifactDownloadReport> artifactReports){
		// TreeMap keeps entries sorted by artifact name, so lib entries are written
		// alphabetically.
		Map<String, ClassPath> classPathMap = new TreeMap<String, ClassPath>();
		for (ArtifactDownloadReport report : artifactReports) {
			Artifact artifact = report.getArtifact();
			String key = artifact.getName();
			// Artifacts sharing a name share one entry; a later report of the same kind overwrites
			// the earlier path.
			ClassPath classPath = classPathMap.get(key);
			if(classPath==null){
				classPath = new ClassPath();
				classPathMap.put(key, classPath);
			}
			
			// Backslashes become forward slashes so Windows paths match the file's style.
			String localFile = StringUtils.replace(report.getLocalFile().getAbsolutePath(), "\\", "/");
			if(ArrayUtils.contains(srcTypes, artifact.getType())){
				classPath.srcPath = localFile;
				
			}else if(ArrayUtils.contains(libTypes, artifact.getType())){
				classPath.libPath = localFile;
			}
		}
		return classPathMap;
	}
	protected class ClassPath{
		String libPath;
		String srcPath;
		@Override
		public String toString() {
			return libPath+"|"+srcPath;
		}
	}
}
