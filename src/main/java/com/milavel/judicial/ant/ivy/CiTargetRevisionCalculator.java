/*
 * Computes the next CI revision from the latest resolved revision through one shared instance. A
 * revision ending in the local suffix is rejected. One without the CI suffix has its fourth
 * element incremented and build number 1 appended. One with the suffix has the number after it
 * incremented.
 */
package com.milavel.judicial.ant.ivy;

import org.apache.tools.ant.BuildException;

final class CiTargetRevisionCalculator extends TargetRevisionCalculator{

	static final int STARTING_INDEX = 1;
	
	private static CiTargetRevisionCalculator instance = new CiTargetRevisionCalculator();
	
	static CiTargetRevisionCalculator getInstance(){
		return instance;
	}
	
	private CiTargetRevisionCalculator(){}
	
	@Override
	String calculateTargetRevision(String latestRevision){
		if (latestRevision.endsWith(LOCAL_SUFFIX)){
			throw new BuildException("Found a latest revision '" + latestRevision + "' specific to a local developer repository on a CI build. "
					+ "The CI build should never have access to a local developer repository.");
		}
		
		// indexOf finds the first occurrence of the CI suffix, and everything after it is taken as
		// the build number.
		int beginIndex = latestRevision.indexOf(CI_SUFFIX);
		
		// No index?  We're not in CI land yet, but we'll start there
		if (beginIndex == -1){
			int newBuildnumber = STARTING_INDEX;
			String newBase = this.incrementBaseRevision(latestRevision);
			return newBase + CI_SUFFIX + newBuildnumber;
		}
		// Make sure we were given a latest revision that conforms to the CI-specific pattern.
		else{
			String targetRev = latestRevision.substring(beginIndex + CI_SUFFIX.length());
			if (null == targetRev || "".equals(targetRev)){
				throw new BuildException("Could not find a build number at the end of CI-specific latest revision '" + 
							latestRevision + "'. An integer build number should apear after the suffix '" + CI_SUFFIX + "'.");
			}
			
			int newBuildnumber = incrementBuildnumber(latestRevision, targetRev);
			String newBase = latestRevision.substring(0, beginIndex + CI_SUFFIX.length());
			return newBase + newBuildnumber;
		}
	}
	
	/**
	 * Unlike the base class helper, a '+' is not special here and fails parsing like any other
	 * non-integer.
	 */
	private int incrementBuildnumber(String latestRevision, String targetRev) {
		int buildNum = -1;
		try{
			buildNum = Integer.parseInt(targetRev);
		}
		catch(NumberFormatException e){
			throw new BuildException("For latest revision '" + latestRevision + "', the trailing text '" + targetRev + "' could not be parsed as an integer.");
		}
	
		return (++buildNum);
	}
}
