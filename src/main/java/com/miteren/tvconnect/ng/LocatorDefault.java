package com.miteren.tvconnect.ng;

import android.util.Log;

import com.miteren.tvconnect.common.ServiceDiscovery;
import com.miteren.tvconnect.dto.DTOTVConnect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Locator per l'accesso ad una istanza di {@link TVConnectDefault}.
 *
 * Pattern Singleton.
 */
public class LocatorDefault {
	
	/**
	 * privato.
	 */
	private LocatorDefault() {
		
	}
	
    
   
    /**
     * TVConnect selezionato.
     */
    TVConnectDefault tvConnect = null;

    public TVConnectDefault getTvConnect() {
            return tvConnect;
    }

    public void setTvConnect(TVConnectDefault tvConnect) {
            this.tvConnect = tvConnect;
    }
  
    		/**
             * lista "temporanea" di tvconnect su cui stiamo operando.
             */
            Map<String, TVConnectDefault> lstTmp = Collections.synchronizedMap(new HashMap<String, TVConnectDefault>());

   
    

    /**
     * Demo (e.g. non sulla rete...).
     */
    TVConnectDemo tvConnectDemo = new TVConnectDemo();
    
    
    	/**
     * Spegne i TVConnect diversi da quello selezionato.
     */
    	Runnable spegni = new Runnable() {
                    
                    @Override
                    public void run() {
                    // Shuts down every located TVC whose address differs from the selected one.
                    // The try sits inside the loop, so an exception on one entry skips only that
                    // entry. When nothing is selected, tvConnect.address throws for every entry
                    // and nothing is shut down. Holding the map keeps the probe threads from
                    // adding entries while it is walked.
                    synchronized (lstTmp) {
                    Iterator<TVConnectDefault> itr = lstTmp.values()
                    .iterator();
                    while (itr.hasNext()) {
                    	
                    	try
                    	{
                    				TVConnectDefault tvc = itr.next();
                    				if (!tvc.getAddress().equals(tvConnect.address))
                    				{
                    	                tvc.shutdown();
                    				}
                    	
                    	}
                    	catch (Throwable th)
                    	{
                    		
                    	}
                    	
                    }
                    }
                    
                }
         };

    
    
    /**
     * Istanza del locator.
     */
    static LocatorDefault instance = null;


    /**
     * Sceglie {@link TVConnectDefault} in base all'indirizzo.
     * 
     * @param address
     *            Indirizzo
     * @return {@link TVConnectDefault}
     */
    public TVConnectDefault selectTVC(String address) {

            
    		Log.d(TAG, "selectTVC " +  address);
                    
            // selezioniamo veramente ! 
            tvConnect = lstTmp.get(address);
            // The shutdown runs on its own thread, so selectTVC returns before the other TVCs are
            // stopped.
            Thread th = new Thread(spegni);
            th.start();
            
            return tvConnect;
    }
    
    /**
   	* creatore del singleton
     */
    public static LocatorDefault getInstance() {
            // Created on the first call. Later calls return the same locator, together with its
            // lstTmp map.
            if (instance == null) {
                    instance = new LocatorDefault();
            }
            return instance;
    }

     public static final int start = 1;
     public static final int end = 255;

     public static final String TAG = "LocatorDefault";
    /**
     * Cerca i TVC sulla rete locale partendo dall'indirizzo del dispositivo;
     * se non ne trova prova su 192.168.0.x e infine sull'indirizzo alternativo.
     */
    public	List<DTOTVConnect> locateTVC() {
    		Log.d(TAG, "locateTVC() ");
            
            // caching DNS disattivato
          	System.setProperty("networkaddress.cache.ttl", "0");
          	System.setProperty("networkaddress.cache.negative.ttl", "0");
    		
    		// Clears the selection before scanning, so the shutdown thread started here stops
    		// nothing.
    		selectTVC(null);
    		
    		

    		long starttime = System.currentTimeMillis();
    		Log.d(TAG, "Start Locate");

            String myIp = ServiceDiscovery.getLocalIpAddress(false);
    		if (myIp == null)
    		{
    			myIp = "192.168.1.1";
    		}
    		
    		
    		
    		ArrayList<DTOTVConnect> found =searchOnNetwork(myIp);
    		
    		
            // Tries 192.168.0.x only when the device address starts with "192.168.1". That prefix
            // also matches 192.168.10.x and 192.168.100.x.
            if ((found == null || found.size() == 0) && myIp.startsWith("192.168.1")) {
                
                    found = searchOnNetwork("192.168.0.1");

            }

            // ultimo tentativo con l'indirizzo alternativo
            if ((found == null || found.size() == 0)) {
                    myIp = ServiceDiscovery.getLocalIpAddress(true);
                    if (myIp == null)
                            myIp = "192.168.10.1";
                    found = searchOnNetwork(myIp);
            }

            long endtime = System.currentTimeMillis();
            Log.d(TAG, "End Locate " + ((endtime-starttime)/1000) + " sec");
                    // found is not null here, because searchOnNetwork returns a new list on every
                    // path. An empty result sorts to an empty list.
                    Collections.sort(found);
                    return found;
    }
    
    
    /**
             * cerca sulla sottorete dell'indirizzo indicato (suffissi da 1 a 255)
     *
             * @param myIp
             *            Indirizzo di cui si usa il prefisso
             * @return Lista di {@link DTOTVConnect} trovati.
     */
    public  ArrayList<DTOTVConnect> searchOnNetwork(String myIp) {
    		Log.d(TAG, "searchOnNetwork " + myIp);
            
            String base = myIp.substring(0, myIp.lastIndexOf('.')+1);
            
            String suffix = myIp.substring(myIp.lastIndexOf('.')+1);
            
            
            // padding a tre cifre
            while (suffix.length() < 3)
            {
            	// E.g. "37" becomes "037". The suffix is only logged, and the scan covers every
            	// host whatever the device's own number is.
            	suffix = '0' + suffix ;
            }
            
            Log.d(TAG, "base  " + base);
            Log.d(TAG, "suffix  " + suffix);
            
    		final 	ArrayList<cheker> checkers = new ArrayList<cheker>();
    		
    		ArrayList<DTOTVConnect> found = new ArrayList<DTOTVConnect>();

            // Hosts 1 to 255 inclusive, with one MIN_PRIORITY thread started per host, so 255
            // threads run at once.
            Log.d(TAG, "start  " + start);
            Log.d(TAG, "end  " + end);
            
            for (int i = start; i <= end; i++) {
                    String ip = base + i;
                    
                    cheker ch = new cheker();
                    ch.ip =ip;
                    ch.found = found;
                    Thread th = new Thread(ch);
                    checkers.add(ch); 
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
            }
          //aspettiamo la fine dei thread delle richieste.
            boolean finito = false;
            // Polls once a second until every checker has set done. The scan therefore lasts at
            // least one second and until the slowest probe returns.
            while (!finito)
            {
            		try
            		 {
            			
                        Log.d(TAG, "sleep  " + 1000);
            			 		Thread.sleep(1000);
                                    
            			 		
            			 		finito = true;
            			 		Iterator<cheker> itr = checkers.iterator();
            			 		while (itr.hasNext())
            			 		{
            			 				cheker ch = itr.next();
            			 				if (!ch.done)
            			 				{
            			 					finito= false;
            			 					break;
            			 				}
            			 		}
            			 		
            		 		
            		 		} catch (Throwable th)
            		 		{
            		 		}
            			 		
            		
            }
            
            
            

            Log.d(TAG, "trovati  " + found.size());
            		
            // res only feeds the log lines. The method returns found itself.
            DTOTVConnect[] res = new DTOTVConnect[found.size()];
            int i =0;
            Iterator<DTOTVConnect> itr = found.iterator();
            while (itr.hasNext())
            {
                    res[i++] = itr.next();
                    Log.d(TAG, "found " + (res[i-1].address));

            }
            Log.d(TAG, "searchOnNetwork found " + found.size());

            return found;

    }

    
	/**
	 * Genera la TVC mock.
	 */
	public List<DTOTVConnect> locateTVCFaked() {
		return ServiceDiscovery.GeneraTVCFinte();
	}
	

    
    

        /**
         * Probes one address. done is set after the probe whether it succeeds or throws, and the
         * wait loop in searchOnNetwork depends on that. A null ip returns without ever setting
         * done.
         */
        class cheker implements Runnable{
            	public String ip= null;
            	public ArrayList<DTOTVConnect> found = null;
            	public volatile boolean done = false;
                @Override
                public void run() {
                if (ip == null)
                {
                    return;
                }
                    boolean status = false;
                            try {
                                    
                                    byte[] addrBytes = ip.getBytes();
                            	        int packedAddress = ((addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16
                            	        | (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff));
                            	        
                            	        Thread.yield();

                                            status = ServiceDiscovery.checkIPbyShare(ip);
                                            if (status)
                                            {
                                            	Log.d(TAG, ip + "status " + status);
                                            }
                                            
                            } catch (Throwable th) {
                                    Log.d(TAG, " " + th);
                            }

                            // A found address goes both into found as a DTO and into lstTmp as a
                            // started TVConnectDefault keyed by ip, which is where selectTVC looks
                            // it up. The one an earlier scan put there for ip is shut down.
                            if (status) {
                                    synchronized (found) {
                                    found.add(new DTOTVConnect(ip));
                                    }
                                    TVConnectDefault tvc = new TVConnectDefault(ip, true);
                                    tvc.startup();
                                    TVConnectDefault old = lstTmp.put(ip, tvc);
                                    if (old != null) old.shutdown();

                            }
                            
                            done = true;
                
        }
	
	}
    

}
