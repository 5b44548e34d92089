/*
 * Four numeric fields with a text dump; isRunning is true only when running equals exactly 1, so
 * every other value counts as not running.
 */
package com.miteren.tvconnect.dto;

public class DTOREXElem {
	
	public long id;
	public long running;
	public long startOffset;
	public long stopOffset;
	
	
	public String toString(){
		return 	"id=" + id +
				"\nrunning=" + running+ 
				"\nstartOffset=" + startOffset+ 
				"\nstopOffset=" + stopOffset;
	}
	
	public boolean isRunning(){
		if(running==1){
			return true;
		}
		return false;
	}
}
