/*
 * Container of four numeric header counters and a list of DTOREXElem entries. toString prints the
 * counters one per line followed by each element's own text. isRunning reports true as soon as any
 * element's running flag is 1.
 */
package com.miteren.tvconnect.dto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DTOREX {
	public long version = 0;
	public long nbRecords = 0;
	public long nextRecordId = 0;
	public long chunkSize = 0;
	public List<DTOREXElem> elems = new ArrayList<DTOREXElem>();
	
	public String toString(){
		StringBuffer res = new StringBuffer();
		res.append("version=" + version +
					"\nbRecords=" + nbRecords+ 
					"\nnextRecordId=" + nextRecordId+ 
					"\nchunkSize=" + chunkSize);
		if(this.elems != null){
			Iterator<DTOREXElem> itr = this.elems.iterator();
			while (itr.hasNext()){
				DTOREXElem elem = itr.next();
				res.append("\n" + elem);
			}
		}
		return res.toString();
	}

	public boolean isRunning(){
		// A null elems list is treated as having no running elements.
		if(this.elems != null){
			Iterator<DTOREXElem> itr = this.elems.iterator();
			while (itr.hasNext()){
				DTOREXElem elem = itr.next();
				if(elem.isRunning()){
					return true;
				}
			}
		}
		return false;
	}

}
