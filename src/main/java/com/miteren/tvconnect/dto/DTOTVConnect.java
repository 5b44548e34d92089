/*
 * Holds one TV box found on the network: its name, its network address and its list of recordings.
 * It is passed between Android components as a Parcelable. composeName builds a display name by
 * first asking the host for a NetBIOS name through getServerName, and otherwise makes a
 * four-character tag from the ARP-cache MAC or the address. That name is cached in composedName
 * and decides the compareTo ordering. Only name, address and recordings go into a parcel, so faked
 * and the cached name are rebuilt on the receiving side.
 */
package com.miteren.tvconnect.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.miteren.tvconnect.common.ToolsUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import streamjcifs.netbios.NbtAddress;

public class DTOTVConnect implements Parcelable, Comparable<DTOTVConnect>{
	private static final String TAG = "DTOTVConnect";
	public String name = "";
	public String address = "";
	
	public List<DTORecording>  recordings = new ArrayList<DTORecording>();
	
    public static final Parcelable.Creator<DTOTVConnect> CREATOR = new Parcelable.Creator<DTOTVConnect>() {
            public DTOTVConnect createFromParcel(Parcel in) {
                    return new DTOTVConnect(in);
            }

            public DTOTVConnect[] newArray(int size) {
                    return new DTOTVConnect[size];
            }
    };
    
	public boolean faked = false;
	
	public DTOTVConnect(){
		
	}
	
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other corrupts unparcelling. The recordings list is filled using this class's class
     * loader.
     */
    private DTOTVConnect(Parcel in) {
            name = in.readString();
            address = in.readString();
            in.readList(recordings, getClass().getClassLoader());
    }

    public DTOTVConnect(String address) {
        this.address = address;

        // Calling run() rather than start() executes the lookup on the calling thread, so the
        // constructor blocks until getServerName returns. The returned name is not stored
        // anywhere.
        Runnable r = new Runnable() {
            public void run() {
                getServerName(DTOTVConnect.this.address);
            }
        };
        Thread th = new Thread(r);
        th.run();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(address);
        out.writeList(recordings);		
	}
	
    /**
     * Returns the host name of the first entry whose name type equals the 0x20 passed to the
     * query. An empty reply or any Throwable yields null.
     */
    private String getServerName(String ipaddr) {
        try {
            NbtAddress[] addList;
            addList = NbtAddress.getAllByAddress(ipaddr, 0x20, null);

            for (NbtAddress singolo : addList) {

                if (singolo.getNameType() == 0x20) {

                    return singolo.getHostName();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
	    
    /**
     * Cache for composeName, where null means not yet computed. It is not parcelled, so each
     * unparcelled copy computes it again.
     */
    String composedName = null;
    
    /**
     * Tries the NetBIOS name first, then the MAC, then the address. Whatever it produces is kept
     * for the lifetime of this instance.
     */
    public String composeName() {
        if (composedName != null) {
            return composedName;
        } else {
        	
            String serverName = getServerName(address);
            
            if (serverName != null) {
            	composedName = serverName;
                return composedName;
            } else {
            	
            	Log.d("DTOTVConnect", "composeName...");
            	
                String uid = UUID.randomUUID().toString();

                String mac = readMAC();
                if (mac != null) {
                    uid += mac;
                    Log.d("DTOTVConnect", "mac:" + mac);
                } else if (address != null) {
                    uid += address;
                    Log.d("DTOTVConnect", "address:" + address);
                }

                uid = "00000" + uid;

                uid = uid.replace(":", "").replace(".", "").toUpperCase();
                uid = uid.substring(uid.length() - 4);
                
            	Log.d("DTOTVConnect", "name:" + uid);
                Log.d("DTOTVConnect", "...composeName");

                composedName = uid;
                return composedName;
            }
        }
    }
    
    @Override
    public int compareTo(DTOTVConnect another) {
        if (another == null) {
            return -1;
        } else if (another.composeName() == null) {
            return -1;
        }else if (address == null) {
            return 1;
        } else {
            return composeName().compareTo(another.composeName());
        }
    }
    
    /**
     * An empty or whitespace-only ARP result, and any Throwable, are reported as null, which makes
     * composeName fall back to the address.
     */
    String readMAC() {
        try {
        	
        String mac =  ToolsUtilities.getMacFromArpCache(address);
        
         if (mac != null) {
             mac = mac.trim();
             if (mac.length() == 0) {
                 mac = null;
             }
         }
         return mac;
         
		}catch(Throwable th){
			Log.e(TAG, "",th);
			return null;
		}
    }
}
