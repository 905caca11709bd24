package com.milavel.judicial.ant.ivy;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ivy.Ivy;
import org.apache.ivy.ant.IvyTask;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveEngine;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.parser.ModuleDescriptorParserRegistry;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Custom Ant task to figure out the an Ivy build number using the
 * Ivy integration branch build numbering naming conventions. 
 *<p/>
 * The task will attempt to resolve the project's current
 * {@link ModuleDescriptor} using Ivy to determine the latest matching
 * revision.
 */
public class IntegrationBuildnumberTask extends IvyTask {
	
	private String targetRevisionPropertyName;
	private File ivyModuleDescriptor;
	private String environment;
	private String revision;
	
	private Ivy ivy;
	private IvySettings ivySettings;
	private ModuleDescriptor moduleDescriptor;
	private ModuleRevisionId mrid;
	private String latestRevision;
	
	/**
	 * Keys are lower case to match setEnvironment. "local" and "offline" share one calculator.
	 * "release" is deliberately absent.
	 */
	private static Map<String, TargetRevisionCalculator> calculatorsMap = new HashMap<String, TargetRevisionCalculator>();
	
	static{
		calculatorsMap.put("local", 		LocalTargetRevisionCalculator.getInstance());
		calculatorsMap.put("offline", 		LocalTargetRevisionCalculator.getInstance());
		calculatorsMap.put("ci", 			CiTargetRevisionCalculator.getInstance());
	}
	
	/**
	 * Determines the target revision and sets on the targetRevisionPropertyName
	 * property on the Ant project.
	 */
	@Override
	public void doExecute() throws BuildException {
		// The settings must be loaded first because the default descriptor path comes from their
		// ivy.dep.file property.
		ivy = getIvyInstance();
		ivySettings = ivy.getSettings();

		if (null == ivyModuleDescriptor){
			ivyModuleDescriptor = getProject().resolveFile(getProperty(ivySettings, "ivy.dep.file"));
		}

		// Runs after the descriptor has been defaulted, so the existence check also covers the
		// default path. It also guarantees that the map lookup below finds a calculator.
		validate();
		// The order matters: populateMrid reads moduleDescriptor, and resolving the caller needs
		// both mrid and moduleDescriptor.
		populateModuleDescriptor();
		populateMrid();
		resolveCallerAndPopulateLatestRevision();

		String targetRevision = calculatorsMap.get(environment).calculateTargetRevision(latestRevision);
		
		if (null == targetRevision || "".equals(targetRevision)){
			throw new BuildException("Unable to determine target revision for latest revision: " + latestRevision);
		}
		
		this.log("Active revision: " + targetRevision + ". Setting target-revision" + 
					" property to that value according to environment " + environment + "...");
		
		getProject().setProperty(targetRevisionPropertyName, targetRevision);
	}

	/**
	 * Resolves a caller that depends upon our project module descriptor and inspects the
	 * dependencies of the resulting ResolveReport to find the latest revision of the project module.
	 */
	@SuppressWarnings("unchecked")
	private void resolveCallerAndPopulateLatestRevision(){
		ModuleDescriptor callerMd = createCaller();
		ResolveEngine engine = ivy.getResolveEngine();
		ResolveOptions ro = new ResolveOptions();
		// Resolves every configuration, quietly and without writing a report file.
		ro.setConfs(splitConfs("*"))
			.setValidate(ivySettings.doValidate());
		ro.setOutputReport(false).setLog("quiet");
		
		log("Resolving caller " + callerMd + "...", Project.MSG_DEBUG);
		IvyNode callerNode = null;
		ResolveReport report = null;
		try {
			report = engine.resolve(callerMd, ro);
		} catch (Exception e) {
			// Only the cause's text is kept in the message. The original exception is not chained.
			throw new BuildException("Failed to resolve module " + callerMd + " to obtain its current latest revision. Cause: " + e);
		}
		
		List<IvyNode> dependencies = report.getDependencies();
		if (null == dependencies || dependencies.isEmpty()){
			throw new BuildException("No dependencies found for caller " + callerMd + ". This module descriptor should at least depend on the project's module descriptor " + moduleDescriptor + ".");
		}
	
		log("Found " + dependencies.size() + " dependency.", Project.MSG_DEBUG);
		
		for (IvyNode node : dependencies) {
			log("    Next child node: " + node, Project.MSG_DEBUG);
			
			// Compare organisation and name only, since the revisions of the caller and the project differ.
			String matchOrg = node.getModuleId().getOrganisation();
			String matchName = node.getModuleId().getName();
			
			if (null != matchOrg && matchOrg.equals(moduleDescriptor.getModuleRevisionId().getOrganisation()) &&
					 null != matchName && matchName.equals(moduleDescriptor.getModuleRevisionId().getName())){
				callerNode = node;
				// The caller asks for the revision given in the 'revision' attribute. The resolved
				// id is therefore the concrete published revision that satisfied it.
				latestRevision = callerNode.getResolvedId().getRevision();
				log("    Found a match on that child node. Using revision " + latestRevision + "...", Project.MSG_DEBUG);
				break;
			}
		}
		
		if (null == callerNode){
			throw new BuildException("Could not find dependency on the project module descriptor " + moduleDescriptor.getModuleRevisionId() + 
					" for caller " + callerMd.getModuleRevisionId() + ".");
		}
		if (null == latestRevision || "".equals(latestRevision)){
			throw new BuildException("Unable to determine latest revision for module descriptor " + moduleDescriptor.getModuleRevisionId() +  
					" by calling getDependencies on caller " + callerMd.getModuleRevisionId() + ".");
		}
	}
	
	/**
	 * Creates an Ivy caller according to the 'caller' MRID set by the caller of this task.
	 */
	private ModuleDescriptor createCaller(){
		log("Creating caller module descriptor for MRID " + mrid + "...", Project.MSG_VERBOSE);
		// The caller is not transitive, so only the project module itself is resolved. It is
		// marked changing so that the cached metadata is rechecked.
		return DefaultModuleDescriptor.newCallerInstance(mrid, moduleDescriptor.getConfigurationsNames(), false, true);
	}
	
	/**
	 * Populates {@link #moduleDescriptor} by parsing the {@link #ivyModuleDescriptor} with the
	 * 'validate' parameter set to 'true'.
	 */
	private void populateModuleDescriptor() {
		try {
			// The third argument turns on validation while the descriptor is parsed.
			moduleDescriptor = ModuleDescriptorParserRegistry.getInstance().parseDescriptor(ivySettings, ivyModuleDescriptor.toURI().toURL(), true);
		} catch (Exception e) {
			throw new BuildException("Ivy failed to parse Ivy module descriptor at " + ivyModuleDescriptor.getAbsolutePath() + ". Cause: " + e);
		} 
	}
	
	/**
	 * Populates {@link #mrid} by creating it based on the organization and module found in
	 * {@link #moduleDescriptor} and the 'revision' attribute passed to this task.
	 */
	private void populateMrid(){
		mrid = ModuleRevisionId.newInstance(moduleDescriptor.getModuleRevisionId().getOrganisation(),
									   moduleDescriptor.getModuleRevisionId().getName(),
									   this.revision);
	}
	
	/**
	 * Verify formatting of the attributes' values.
	 */
	private void validate(){
		if (null == environment || "".equals(environment)){
			throw new BuildException("The 'environment' attribute must be populated with a non-empty value.");
		}
		
		// "release" is never a map key. It is checked first only so that it gets its own message.
		if ("release".equals(environment)){
			throw new BuildException("The IntegrationBuildnumberTask should never be invoked for release Ivy settings environment. Valid environments are: " + 
						calculatorsMap.keySet());
		}
		
		if (!calculatorsMap.containsKey(environment)){
			throw new BuildException("Unrecognized environment: '" + environment + "'. Valid environments are: " + calculatorsMap.keySet());
		}
		
		// ivyModuleDescriptor is non-null here because doExecute sets a default before validating.
		if (!ivyModuleDescriptor.exists()){
			throw new BuildException("An Ivy file does not exist at the path specified by the 'ivyModuleDescriptor' attribute: " + ivyModuleDescriptor.getAbsolutePath());
		}
	}
	
	public void setEnvironment(String environment){
		// Lowercasing lets values like "CI" or "Local" match the map keys. A null argument throws.
		this.environment = environment.toLowerCase();
	}
	
	public void setIvyModuleDescriptor(File ivyModuleDescriptor) {
		this.ivyModuleDescriptor = ivyModuleDescriptor;
	}
	
	public void setTargetRevisionPropertyName(String targetRevisionPropertyName) {
		this.targetRevisionPropertyName = targetRevisionPropertyName;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

}
