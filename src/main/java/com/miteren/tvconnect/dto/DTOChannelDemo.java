/*
 * Channel whose getEventNow ignores todayEvents and always builds a new event with a fixed name
 * and description.
 */
package com.miteren.tvconnect.dto;

public class DTOChannelDemo extends DTOChannel {
	
	@Override
	public DTOEvent  getEventNow(){
		DTOEvent res=new DTOEvent();
		res.name="XXX";
		res.detailed_description="zzz-zzz fff- hhh";
		
		return res;
	}

}
