/*
 * Adds a switch to port mapping from a servlet request, after checking the license port limit and
 * whether the switch is already known. addDeviceToOPU returns a plain string that can be a
 * localized message, a message key, an API error constant or a status line, so callers must handle
 * every form.
 */
package com.adventnet.netflow.opu;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIConstants;
import com.adventnet.netutils.api.spm.SPMAPIUtil;
import com.adventnet.netutils.fw.ErrorUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.netutils.spm.SwitchPortMapperAction;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OPUOperations { 

    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");	

    /**
     * The ipaddress argument is resolved with NetUtilities.getIP for the license and duplicate
     * checks, while the add itself is driven by req plus that resolved IP. An exception during the
     * checks is only logged, and the method then goes on to attempt the add.
     */
    public String addDeviceToOPU(HttpServletRequest req, HttpServletResponse res, String ipaddress,String cred)	{
        String ipofswitch = NetUtilities.getIP(ipaddress);
       	try {
            if(OpUtilsLicenseManager.isSPMLicenceExceeded()) {
                boolean isSPMFreeVersion =  OpUtilsLicenseManager.isSPMFreeVersion();
		if(isSPMFreeVersion) {
	         return I18nUtil.getMsg("opu.ipam.RESTRICTION_OF_FREE_SPM_LICENSE");
		}
		else {
			// The number of ports already added, shown in the limit message next to the number
			// still allowed.
			long noOfPortsAdded = LicenseQueryUtil.getTotalSpmPortCount();
	
			long noOfPortsAllowedToAdd = OpUtilsLicenseManager.getNoOfPortsAllowedToAdd();
			// On a collector server the count also includes NetFlowUtil.spmCumulativeCount, and a
			// negative sum is shown as 0, so -5 becomes 0.
			if(NFAEEUtil.getInstance().isCollectorServer()){
		                noOfPortsAdded =  new Long(""+(NetFlowUtil.spmCumulativeCount + LicenseQueryUtil.getTotalSpmPortCount()));
		                noOfPortsAdded   = noOfPortsAdded <= 0 ? 0 : noOfPortsAdded;
	        	 }
			String result = I18nUtil.getMsg("opu.spm.LINCESE_LIMIT_EXCEED", new Object[]{new Long(noOfPortsAllowedToAdd), new Long(noOfPortsAdded),I18nUtil.getMsg("opu.url.sales_email")});
			OpUtilsLicenseManager.printLog("OPUOperations:: ", result );
			return result;
		}
            }
    		// A non-null name means the switch already exists. When the stored name differs from
    		// the IP, the log shows it as "name (ip)".
    		String isExist = SPMUtil.getSwitchName(ipofswitch, ipaddress);
    		if(isExist != null ) {
    			if(!isExist.equals(ipofswitch)){
    				ipaddress = isExist +" ("+ ipofswitch+")";
    			}
    			nfLogger.log(Level.WARNING,"addSwitch() - Adding Single device : {0} || Error Message :: {1}" ,new Object[]{ipaddress, ErrorUtil.getRemarksENMsg("opu.spm.SWITCH_ALREADY_EXIST", ipaddress)});
    			return "opu.spm.SWITCH_ALREADY_EXIST";
            }
    	} 
    	catch (Exception ex) {
            nfLogger.log(Level.WARNING,"addSwitch() - Adding Single device : {0} || Error Message :: {1}" ,new Object[]{ipaddress, ex});
            ex.printStackTrace();
    	}
    	String response = "";
    	if(SPMAPIUtil.isNotNull(ipaddress) && SPMAPIUtil.isNotNull(cred)) {            
    		SwitchPortMapperAction switchPortMapperAction = new SwitchPortMapperAction();
    		switchPortMapperAction.addNewSwitchInputs(req,res);
    		// Concatenation turns a missing attribute into the text "null", so the branch taken
    		// then depends on how SPMAPIUtil.isNotNull treats that text.
    		String errorMessage= ""+ req.getAttribute("errorMessage");
    		if(SPMAPIUtil.isNotNull(errorMessage)) {
    			nfLogger.log(Level.WARNING,"addSwitch() - Adding Single device : {0} || Error Message :: {1}" ,new Object[]{ipaddress, errorMessage});
    			response = errorMessage +" : "+req.getAttribute("readKbUrl");
    		}
    		else {
    			SPMAPIUtil spmApiUtil = new SPMAPIUtil();
    			// Runs only when addNewSwitchInputs left no error message, and registers the
    			// switch in OpManager by its resolved IP.
    			spmApiUtil.addSPMDeviceInOpManager(req,ipofswitch);
    			nfLogger.log(Level.WARNING,"addSwitch() - Device Added in OpUtils Database and added to OpM Queue : {0}",ipaddress);  
    			response = "status : Success";
    		}
    		// Runs after both the error and the success outcome.
    		MessageProvider.getInstance().hideMessageForAction("OpUSwitchisnotadded");
    	}
    	else {			
    		nfLogger.log(Level.WARNING,"addSwitch() - Adding Single device : {0} || Error Message :: {1}" ,new Object[]{ipaddress, I18nUtil.getENMsg("opu.api.ERR_INVALID_PARAM", new Object[0])});
    		response = IPAMAPIConstants.ERR_INVALID_PARAM;
    	}
    	return response;
    }
}
