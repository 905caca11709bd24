/*
 * Maps the latest revision to a local developer revision. One already ending in the local suffix
 * is kept. Otherwise the local suffix replaces any CI part, or is appended after an incremented
 * base.
 */
package com.milavel.judicial.ant.ivy;

final class LocalTargetRevisionCalculator extends TargetRevisionCalculator {

	private static LocalTargetRevisionCalculator instance = new LocalTargetRevisionCalculator();
	
	static LocalTargetRevisionCalculator getInstance(){
		return instance;
	}
	
	private LocalTargetRevisionCalculator(){}
	
	@Override
	String calculateTargetRevision(String latestRevision){
		if (latestRevision.endsWith(LOCAL_SUFFIX)){
			return latestRevision;
		}
		
		int beginIndex = latestRevision.indexOf(CI_SUFFIX);
		if (beginIndex != -1){
			// Replace the CI part with a suffix indicating this is a local developer build.
			return new StringBuilder(latestRevision.substring(0, beginIndex)).append(LOCAL_SUFFIX).toString();
		}
		else{
			String base = incrementBaseRevision(latestRevision);
			return new StringBuilder(base).append(LOCAL_SUFFIX).toString();
		}
	}
}
