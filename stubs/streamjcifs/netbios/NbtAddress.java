// Stand-in for the streaming variant of jcifs's NetBIOS address: wraps jcifs.netbios.NbtAddress,
// which does the lookups.
package streamjcifs.netbios;

import java.net.UnknownHostException;

public class NbtAddress {

	private final jcifs.netbios.NbtAddress address;

	private NbtAddress(jcifs.netbios.NbtAddress address) {
		this.address = address;
	}

	public static NbtAddress[] getAllByAddress(String host, int type, String scope) throws UnknownHostException {
		jcifs.netbios.NbtAddress[] tutti = jcifs.netbios.NbtAddress.getAllByAddress(host, type, scope);
		NbtAddress[] res = new NbtAddress[tutti.length];
		for (int i = 0; i < tutti.length; i++)
			res[i] = new NbtAddress(tutti[i]);
		return res;
	}

	public int getNameType() {
		return address.getNameType();
	}

	public String getHostName() {
		return address.getHostName();
	}
}
