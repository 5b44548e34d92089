/*
 * Bound Android service that scans the local /24 subnet for devices exposing a particular SMB
 * share and reports the ones it finds to a client. A client binds and sends
 * MSG_READY_TO_GET_TV_CONNECT through the Messenger. The service then derives the subnet prefix
 * from the device's own IPv4 address, copies a placeholder image to external storage and starts
 * ten IpChecker threads. Each thread probes a slice of host numbers and adds entries to or removes
 * them from the static lTvConnect map. A synchronized static counter tracks live checkers, and the
 * last thread to finish sends a snapshot of the map back as MSG_TVC_LIST.
 */
package com.miteren.tvconnect.common;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.dto.DTOTVConnect;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

import streamjcifs.smb.SmbFile;

public class ServiceDiscovery extends Service {
	private static final String TAG = "TVC.serviceDiscovery";
	/**
	 * Set true in onCreate and false in onDestroy, so it reflects whether an instance is alive in
	 * this process.
	 */
	private static boolean isServiceRunning = false;

	/**
	 * Number of scan threads still counted as running; read and changed only through the
	 * synchronized static helpers below.
	 */
	private static int running = 0;
	/**
	 * Reply target for MSG_TVC_LIST; it is overwritten by the replyTo of every incoming message,
	 * so the latest sender receives the results.
	 */
	Messenger client = null;
	public static final int MSG_READY_TO_GET_TV_CONNECT = 3;
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;

	public static final int MSG_TVC_LIST = 11;
	public static final String KEY_TVC_LST = "KEY_TVC_LST";

	static final int START_SCAN_IP = 2;
	static final int STOP_SCAN_IP = 20;

	/**
	 * TV Connect devices found so far, keyed by IP address.
	 */
	public static Map<String, DTOTVConnect> lTvConnect = new ConcurrentHashMap<String, DTOTVConnect>();

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage " + msg);
			// Captured before the switch, so even register and unregister messages replace the
			// reply target.
			client = msg.replyTo;

			switch (msg.what) {
			case MSG_READY_TO_GET_TV_CONNECT:
				_initialize();
				break;
			case MSG_REGISTER_CLIENT:
				break;
			case MSG_UNREGISTER_CLIENT:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Prefix ending in a dot to which host numbers are appended; this default stays if the local
	 * address cannot be parsed in _initialize.
	 */
	String base = new String("000.000.000.");
	int start = 0;
	int counter = 0;

	/**
	 * Absolute path of the copied placeholder image, used as the screenshot of generated
	 * recordings; it stays empty until _initialize has run.
	 */
	static String defaultSS = "";

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "onCreate...");
		isServiceRunning = true;

		setRunningChechers(0);
	}

	private static synchronized void setRunningChechers(int i) {
		running = i;
	}

	private static synchronized int getRunningChechers() {
		return running;
	}

	private static synchronized void incRunningChechers() {
		running++;
	}

	private static synchronized int decRunningChechers() {
		return --running;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy...");
		isServiceRunning = false;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		Log.d(TAG, "onStartCommand");

		// The system will not recreate the service after killing it; clients rebind and start a
		// scan again.
		return Service.START_NOT_STICKY;
	}

	private void _initialize() {
		Log.d(TAG, "initialize");

		try {

			// Tries interfaces that pass the name filter first, then any interface, and finally a
			// fixed literal address, so my_ip is never null below.
			String my_ip = ServiceDiscovery.getLocalIpAddress(false);
			if (my_ip == null)
				my_ip = ServiceDiscovery.getLocalIpAddress(true);
			if (my_ip == null)
				my_ip = "192.168.1.2";

			Log.d(TAG, "*************getLocalIpAddress()="
					+ my_ip);
			Log.d(TAG, "my ip=" + my_ip);

			base = my_ip.substring(0, my_ip.lastIndexOf('.') + 1);
			String lastOctet = my_ip.substring(my_ip.lastIndexOf('.') + 1);
			while (lastOctet.length() < 3) {
				lastOctet = '0' + lastOctet;
			}
			Log.d(TAG, "BASE=" + base);
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

		try {
			String packname = getPackageName();
			// App-specific directory on external storage; mkdirs creates it on first use and does
			// nothing if it already exists.
			File sdCard = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/"
					+ packname
					+ "/files");
			sdCard.mkdirs();
			defaultSS = ToolsUtilities.normalizeFileName("loading.png");
			defaultSS = sdCard + "/" + defaultSS;

			// Copies the raw resource over any existing file on each initialization; a failure is
			// only logged, and the scan still starts.
			FileUtils.copyInputStreamToFile(getResources().openRawResource(
					R.raw.loading), new File(defaultSS));

		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
		}

		onTimerTick();
	}

	public void findTVCList() {
		List<DTOTVConnect> found = new ArrayList<DTOTVConnect>();
		// Copies the values into a new list, so the client gets a snapshot that later scan updates
		// do not change.
		Iterator itr = (lTvConnect.values()).iterator();
		while (itr.hasNext()) {
			Object element = itr.next();
			found.add((DTOTVConnect) element);
		}

		Log.d(TAG, "findTVCList " + found.size());

		sendMessageToClient(found);
	}

	/**
	 * Builds sample data: one fixed entry, plus up to three more, each added with probability 0.5
	 * and carrying recordings that point at defaultSS.
	 */
	public static List<DTOTVConnect> GeneraTVCFinte() {
		List<DTOTVConnect> lt = new ArrayList<DTOTVConnect>();
		DTOTVConnect dtoTvConnect = new DTOTVConnect();
		dtoTvConnect.name = "TVConnectTEST1";
		dtoTvConnect.address = "000.000.000.002";
		lt.add(dtoTvConnect);

		if (Math.random() < 0.5) {

			dtoTvConnect = new DTOTVConnect();
			dtoTvConnect.name = "TVConnectTEST1";
			dtoTvConnect.address = "000.000.000.002";
			DTORecording r = new DTORecording();
			r.setName("ProgrammaTest1");
			r.start_time = System.currentTimeMillis();
			r.stop_time = (long) (System.currentTimeMillis() * Math.random() * 100000);
			r.screenshot = defaultSS;
			dtoTvConnect.recordings.add(r);
			r = new DTORecording();
			r.setName("ProgrammaTest2");
			r.start_time = System.currentTimeMillis()+1000L;
			r.stop_time = (long) (System.currentTimeMillis() * Math.random() * 100000);
			r.screenshot = defaultSS;
			dtoTvConnect.recordings.add(r);
			lt.add(dtoTvConnect);
		}
		if (Math.random() < 0.5) {
			dtoTvConnect = new DTOTVConnect();
			dtoTvConnect.name = "TVConnectTEST3";
			dtoTvConnect.address = "000.000.000.003";
			DTORecording r = new DTORecording();
			r.setName("TEST2");
			r.start_time = System.currentTimeMillis() * 1000L;
			r.stop_time = (long) (System.currentTimeMillis() * Math.random() * 100000);
			r.screenshot = defaultSS;
			dtoTvConnect.recordings.add(r);
			lt.add(dtoTvConnect);
		}
		if (Math.random() < 0.5) {
			dtoTvConnect = new DTOTVConnect();
			dtoTvConnect.name = "TVConnectTEST4";
			dtoTvConnect.address = "000.000.000.004";
			DTORecording r = new DTORecording();
			r.setName("TEST2");
			r.start_time = System.currentTimeMillis() * 1000L;
			r.stop_time = (long) (System.currentTimeMillis() * Math.random() * 100000);
			r.screenshot = defaultSS;
			dtoTvConnect.recordings.add(r);
			lt.add(dtoTvConnect);
		}
		return lt;
	}

	public static boolean isServiceRunning() {
		return isServiceRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return mMessenger.getBinder();
	}

	class IpChecker implements Runnable {
		public int start = 0;
		public int end = 0;
		public String base = "";

		@Override
		public void run() {
			/* <scan rete> */
			Log.d(TAG, getRunningChechers() + "...scan from " + start
					+ " to " + (end - 1));
			// The upper bound is inclusive, so a checker with start 2 and end 4 probes hosts 2, 3
			// and 4.
			for (int i = start; i <= end; i++) {
				String ip = base + i;
				boolean stato = checkIPbyShare(ip);
				setStatus(ip, stato);
			}
			/* </scan rete> */

			int left = decRunningChechers();
			Log.d(TAG, "...checkers running " + left);
			// Only the thread that brings the counter to zero publishes the list, so the client
			// gets one report per scan.
			if (left == 0) {
				findTVCList();
			}
		}
	}

	 private void onTimerTick() {	
		 Log.d(TAG, "TIMER is running="+getRunningChechers());
		 
		 // Refuses to overlap scans: while any checker is counted, the call returns without
		 // starting new threads.
		 if(getRunningChechers()>0){
			 Log.d(TAG, "cheking in progress");	
			 return;
		 }else{	
			/* <it is possible to start a new scan session> */
			try {
				// spara 10 thread per scansionare
				Log.d(TAG, "Start cheking...");
				// Every checker is counted before the first one starts, so only the last to end
				// brings the count to zero.
				Thread[] checkers = new Thread[10];
				// Checker i covers hosts 2i+2 through 2i+4, e.g. i=9 covers 20 to 22. Neighbouring
				// slices share one host, and the whole sweep covers 2 to 22.
				for (int i = 0; i <= 9; i++) {
					IpChecker checker = new IpChecker();
					checker.base = base;
					checker.start = i * 2 + 2;
					checker.end = checker.start + 2;

					checkers[i] = new Thread(checker);
					incRunningChechers();
				}
				for (Thread thread : checkers) {
					thread.start();
				}

			} catch (Throwable t) {
				Log.d(TAG, t.getMessage());
			}
		 }
	 }

	public static boolean checkIPbyShare(String ip) {
		boolean ret = false;
		DTOTVConnect tv = new DTOTVConnect();
		tv.address = ip;
		try {
			// Connects anonymously to the host root and lists its shares; any failure (no host,
			// refused, timeout, access denied) ends in the catch and yields false.
			SmbFile f = new SmbFile("smb://" + ip);
			f.setUseCaches(false);
			f.connect();
			Log.d(TAG, "Connesso a " + f);
			String[] items = f.list();
			for (int i = 0; i < items.length; i++) {
				// A match is case-insensitive and needs only one entry with the share name; the
				// loop does not stop at the first hit.
				if ("MediaCenter".equalsIgnoreCase(items[i])) {
					ret = true;
				}
			}
		} catch (Throwable e) {
			ret = false;
		}

		if (ret)
			Log.d(TAG, ip + " found share");

		return ret;

	}

	void setStatus(String ip, boolean stato) {

		if (stato) {

			Log.d(TAG, "found TV connect " + ip);
			// An entry is created only once per address, so a later scan keeps the existing object
			// and only refreshes its recordings.
			if (lTvConnect.get(ip) == null) {
				DTOTVConnect tc = new DTOTVConnect();
				tc.address = ip;
				tc.name = this.getName(ip);
				lTvConnect.put(ip, tc);
			}
			try {
				TvConnectWebServices.getInstance(lTvConnect.get(ip))
						.updateRecordings();
			} catch (Throwable th) {
				Log.e(TAG, "", th);
			}

		} else {
			// A host that fails the share check drops out of the map, so devices that go away
			// disappear after the next scan.
			lTvConnect.remove(ip);
		}
	}

	public static String getLocalIpAddress(boolean includeAllInterfaces) {
		Log.d(TAG, "getLocalIpAddress() ");
		// A system property, when set, overrides interface discovery entirely.
		String ret = System.getProperty("tvconnect.localAddress");
		if (ret != null)
			return ret;
		try {

			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				Log.d(TAG, "NetworkInterface " + intf.getName());
				// Interfaces whose name lacks the literal prefix are skipped unless
				// includeAllInterfaces is true.
				if (!intf.getName().startsWith("[eth"))
					if (!includeAllInterfaces)
						continue;
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					Log.d(TAG, "   NetworkInterface " + inetAddress);
					// Keeps non-loopback addresses containing a dot (IPv4 form) outside 169.254
					// link-local; each later match overwrites ret, so the last one found wins.
					if (!inetAddress.isLoopbackAddress())
						if (inetAddress.getHostAddress().contains(".")) {
							Log.d(TAG, "            found address " + intf
									+ " -- " + inetAddress.getHostAddress()
									+ "/" + inetAddress);
							if (!inetAddress.getHostAddress().startsWith(
									"169.254"))
								ret = inetAddress.getHostAddress().toString();
						}

				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, "", ex);
			// An enumeration failure returns null even if the property lookup was skipped, which
			// leads _initialize to its next fallback.
			ret = null;
		}
		Log.d(TAG, "Local address" + ret);
		return ret;
	}

	private void sendMessageToClient(List<DTOTVConnect> lTVConnect) {
		Log.d(TAG, "sendMessageToClient");

		try {
			// The list travels as Message.obj; a RemoteException from a dead client is swallowed.
			client.send(Message.obtain(null, MSG_TVC_LIST,
					lTVConnect));
		} catch (RemoteException e) {
		}
	}

	public static boolean checkIPbyHTTP(String ip) {
		boolean ret = false;
		// Counts itself as a running checker for the duration of the HTTP call, so onTimerTick
		// will not start a new scan meanwhile.
		incRunningChechers();
		DTOTVConnect tv = new DTOTVConnect();
		tv.address = ip;
		String out = TvConnectWebServices.getInstance(tv).version();
		// The marker must appear after position 0; a response that starts with it is not accepted.
		if (out != null&&out.indexOf("software_version")>0) {
			Log.d(TAG, ip + " - HTTP response :" + out);
			ret = true;
			Log.d(TAG, "TVCconnect individuato :" + ip);
		}
		decRunningChechers();
		return ret;
	}

	public String getName(String ip) {

		// Fallback name built from the last character of the address, e.g. "…1.5" ends in "0005".
		String dev = "TV Connect VODAFONETV-000"
				+ ip.substring(ip.length() - 1);

		try {
			String mac = ToolsUtilities.getMacFromArpCache(ip);
			System.out.println("The mac Address of " + ip + " is :"
					+ mac);

			// The last four hex digits of the device's MAC address, e.g. "00:1a:2b:3c:4d:5e" gives
			// "4D5E". A device missing from the ARP cache (null MAC) throws, and the fallback name
			// is kept.
			dev = "0000" + mac.replace(":", "").toUpperCase();
			
			// The four prepended zeros keep substring(length-4) in range, so an empty MAC string
			// gives the suffix "0000" instead of throwing.
			dev ="TV Connect VODAFONETV-"+dev.substring(dev.length()-4);
		} catch (Throwable th) {
			th.printStackTrace();
		}

		Log.d(TAG, dev);

		return dev;
	}

}
