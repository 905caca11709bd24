/*
 * Base for the environment calculators, holding the two suffix constants and a helper that
 * increments the last of exactly four dot-separated revision elements.
 */
package com.milavel.judicial.ant.ivy;

import org.apache.tools.ant.BuildException;

abstract class TargetRevisionCalculator{
	
	protected static final String LOCAL_SUFFIX = "-LOCAL";
	protected static final String CI_SUFFIX = "-CI";
	
	abstract String calculateTargetRevision(String latestRevision);

	protected String incrementBaseRevision(String latestRevision) {
		// The regex escapes the dot, and '1.2.3' yields three elements and is rejected.
		String[] baseArr = latestRevision.split("\\.");
		if (baseArr.length != 4){
			throw new BuildException("A revision should always consist of four dot-separated elements. " + 
							"Instead the latest revision '" + latestRevision + "' consisted of " + baseArr.length + ".");
		}
		
		// Increment the last element
		int buildNum = incrementBuildnumber(latestRevision, baseArr[baseArr.length-1]);
		
		StringBuilder incrementedBaseBuilder = new StringBuilder();
		for (int i = 0; i < baseArr.length-1; i++){
			incrementedBaseBuilder.append(baseArr[i]).append(".");
		}
		incrementedBaseBuilder.append(buildNum);
		
		return incrementedBaseBuilder.toString();
	}
	
	private int incrementBuildnumber(String latestRevision, String targetRev) {
		if (targetRev.trim().equals("+")){
			return 0;
		}
		
		int buildNum = -1;
		try{
			buildNum = Integer.parseInt(targetRev);
		}
		catch(NumberFormatException e){
			throw new BuildException("For latest revision '" + latestRevision + "', the last element '" + targetRev + "' could not be parsed as an integer.");
		}
	
		return (++buildNum);
	}
	
}
