package com.adventnet.netflow.vectorwise;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.logging.Logger;

public class VWUtil {

	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	public static VWUtil vwUtil = null;
	
	public static long trShootConvTabCntForAgg = 3;
	public static boolean isVWDBIPV6Support = false;
	
	public static VWUtil getInstance(){
		if(vwUtil == null){
			vwUtil = new VWUtil(); 
		}
		return vwUtil;
	}

/**
 * The method to convert the long IP to literal IP.
 * @param longip
 * @return strip, or null if the value is not a valid IPv4 address
 */
public static String toIPAddr(long longip) {
    try {
	byte[] b4 = null;
	if (0 <= longip  && longip <= 4294967295L) {
	    b4 = toBytes(longip, 4);
	}
	InetAddress InetIp = InetAddress.getByAddress(b4);
	return ((Inet4Address) InetIp).getHostAddress();
    }
    catch (Exception ex) {
	return null;
    }
}
/**
 * Returns the lowest size bytes of value, most significant first; higher bits are dropped.
 * Example: toBytes(258, 2) gives {1, 2}.
 */
public static  byte[] toBytes( long value, long size ) {
	long loop = size;
        byte[] b = new byte[(int)size];
        b[(int)size-1]=(byte) value;
        for(int i=1;i<loop;i++) {
                b[(int)size-1-i] = (byte)(value >>= 8);
        }
        return b;
}

/**
 * this method convert the literal IP to long IP
 * @param strip
 * @return long IP, or -1 for an empty or invalid address
 */
public static long toIPAddrLongValue(String strip){
	long longip = 0;
	if ((strip == null) || strip.trim().equals("")){
		return -1;
	}
       	try {
       	       	 InetAddress inetIp = InetAddress.getByName(strip);
       	       	 byte[] b4 = (inetIp.getAddress());
       	       	 byte[] b8 = {  0, 0, 0, 0, b4[0], b4[1], b4[2], b4[3] }; 
       	         BigInteger bigIp = new BigInteger(b8);
       	         longip = bigIp.longValue();
       	}
       	catch (Exception ex) {
       		ex.printStackTrace();
       		return -1;
       	}
       	return longip;
}
}
