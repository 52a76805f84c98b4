/*
 * Drives OPUOperations.addDeviceToOPU with requests built as dynamic proxies and checks the answer
 * strings. First the switch port mapper licence counts as exceeded; then, with that flag off, it
 * tries a new switch, a duplicate, an address the port mapper rejects and an empty community. The
 * licence flag is process-wide, so the finally block sets it back for other tests.
 */
package com.adventnet.netflow.opu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.netutils.api.ipam.IPAMAPIConstants;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.spm.util.SPMUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class OPUOperationsTest
{
	@Test
	void addsASwitchToThePortMapperBehindItsLicence()
	{
		OPUOperations opu = new OPUOperations();
		assertEquals("opu.spm.LINCESE_LIMIT_EXCEED [0, 0, opu.url.sales_email]", opu.addDeviceToOPU(request("127.0.0.1"), null, "127.0.0.1", "public"));
		// The refused add must leave no switch recorded for the address.
		assertNull(SPMUtil.getSwitchName("127.0.0.1", "127.0.0.1"));

		OpUtilsLicenseManager.setSPMLicenceExceededForTest(false);
		try {
			assertEquals("status : Success", opu.addDeviceToOPU(request("localhost"), null, "localhost", "public"));
			// The duplicate is found even though the earlier successful add named localhost rather
			// than 127.0.0.1.
			assertEquals("opu.spm.SWITCH_ALREADY_EXIST", opu.addDeviceToOPU(request("127.0.0.1"), null, "127.0.0.1", "public"));
			// an error of the port mapper is answered as that error
			assertEquals("opu.spm.INVALID_SWITCH_ADDRESS 0.0.0.0 : opu.spm.ADD_SWITCH_HELP", opu.addDeviceToOPU(request("0.0.0.0"), null, "0.0.0.0", "public"));
			// An empty community is answered with the API's invalid-parameter constant rather than
			// a port mapper message.
			assertEquals(IPAMAPIConstants.ERR_INVALID_PARAM, opu.addDeviceToOPU(request("10.0.0.9"), null, "10.0.0.9", ""));
		} finally {
			OpUtilsLicenseManager.setSPMLicenceExceededForTest(true);
		}
	}

	/**
	 * Only getParameter("ipAddress"), getAttribute and setAttribute are answered, with attributes
	 * kept in a map per request. Any other servlet call throws UnsupportedOperationException, so
	 * the test fails loudly if addDeviceToOPU reads more of the request.
	 */
	private static HttpServletRequest request(String ipAddress)
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(OPUOperationsTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getParameter":
					return "ipAddress".equals(args[0]) ? ipAddress : null;
				case "getAttribute":
					return attributes.get(args[0]);
				case "setAttribute":
					attributes.put((String) args[0], args[1]);
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		});
	}
}
