/*
 * Stores and reads Active Directory group scopes for NetFlow, per domain and filter, always under
 * scope type 2 in ADCredentialHandler, with one category code per group kind: 1 device, 2
 * interface, 3 IP, 4 access point, 5 SSID. Request maps enter through addADAuthConfig or
 * updateADAuthConfig and reach addNFAADDomainProps, which builds a flat map with an add or edit
 * flag. doWithNFAADResources then either inserts, or deletes and reinserts. Reading goes the other
 * way: stored entries are deserialized into five Long arrays in category order, which UserUtil
 * turns into group descriptions.
 */
package com.adventnet.netflow.credential;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.manageengine.opmanager.server.ADCredentialHandler;
import com.manageengine.opmanager.server.ADScopeHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NFAADCredentialHandler implements ADScopeHandler
{
    /**
     * Created eagerly in the static initializer, so getInstance never returns null.
     */
    private static NFAADCredentialHandler nfaAdCredentialHandler;

    static {
        NFAADCredentialHandler.nfaAdCredentialHandler = new NFAADCredentialHandler();
    }

    public static NFAADCredentialHandler getInstance() {
        return NFAADCredentialHandler.nfaAdCredentialHandler;
    }

    public void addNFAADAuthConfig(final long domainID, final long privilege, final long filterID, final Long[] deviceGrpIds, final Long[] intfGrpIds, final Long[] ipgIds, final Long[] apGrpIds, final Long[] ssidGrpIds) throws Exception {
        // Privilege 1 stores no group scope; on modify, updateNFAADAuthconfig has already deleted
        // the old records, so the filter ends up with none.
        if (privilege == 1L) {
            return;
        }
        // Each non-null array becomes one record under its category code; null arrays, including
        // empty ones that getIdArray turned into null, are skipped.
        if (deviceGrpIds != null) {
            ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 1, deviceGrpIds);
        }
        if (intfGrpIds != null) {
            ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 2, intfGrpIds);
        }
        if (ipgIds != null) {
            ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 3, ipgIds);
        }
        if (apGrpIds != null) {
            ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 4, apGrpIds);
        }
        if (ssidGrpIds != null) {
            ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 2, 5, ssidGrpIds);
        }
    }

    public void addADAuthConfig(final Map paramsMap, final long domainId, final List filterIds) throws Exception {
        this.updateNFAADGroups(paramsMap, domainId, filterIds);
    }

    public void updateNFAADGroups(final Map paramsMap, final long domainId, final List filterIds) throws Exception {
        // With a filter list, the same NFAADResources map is applied to every filter; without one,
        // only login type 1 writes a record, under filter -1.
        if (filterIds != null) {
            for (final Object filterId : filterIds) {
                this.addNFAADDomainProps((HashMap)paramsMap.get("NFAADResources"), domainId, (Long)filterId);
            }
        }
        else if ((int)paramsMap.get("loginType") == 1) {
            this.addNFAADDomainProps((HashMap)paramsMap.get("NFAADResources"), domainId, -1L);
        }
    }

    @Override
    public void updateADAuthConfig(final Map paramsMap, final long domainId, final long filterID) throws Exception {
        this.addNFAADDomainProps((HashMap)paramsMap.get("NFAADResources"), domainId, filterID);
    }

    public void addNFAADDomainProps(final Map props, final long domainId, final long filterID) throws Exception {
        final LinkedHashMap map = new LinkedHashMap();
        // UserUtil fills map from props, and the group arrays that doWithNFAADResources reads come
        // from this step.
        UserUtil.getInstance().addNFADevicesUsingId(props, map);
        final String operation = (String)props.get("operation");
        map.put("filterID", filterID);
        map.put("privilege", props.get("privilege"));
        map.put("AD_ID", domainId);
        // Any operation other than modify or add sets neither flag, and doWithNFAADResources then
        // writes nothing.
        if (operation.equalsIgnoreCase("modify")) {
            map.put("editField", "true");
        }
        else if (operation.equalsIgnoreCase("add")) {
            map.put("addField", "true");
        }
        this.doWithNFAADResources((HashMap)map);
    }

    public void doWithNFAADResources(final HashMap devMap) throws Exception {
        final Long[] right = (Long[])devMap.get("groupList");
        final Long[] rightip = (Long[])devMap.get("groupListIP");
        final Long[] rightBuss = (Long[])devMap.get("groupListBuss");
        final Long[] rightAp = (Long[])devMap.get("groupListAP");
        final Long[] rightSSID = (Long[])devMap.get("groupListSSID");
        // addField takes priority: when it is true, editField is never checked.
        if (!"true".equalsIgnoreCase((String)devMap.get("addField"))) {
            if ("true".equalsIgnoreCase((String)devMap.get("editField"))) {
                // The argument order sends groupListBuss to category 2 (interface) and groupListIP
                // to category 3 (IP), which differs from the order the keys are read.
                this.updateNFAADAuthconfig((Long)devMap.get("AD_ID"), (Long)devMap.get("privilege"), (Long)devMap.get("filterID"), this.getIdArray(right), this.getIdArray(rightBuss), this.getIdArray(rightip), this.getIdArray(rightAp), this.getIdArray(rightSSID));
            }
        }
        else {
            this.addNFAADAuthConfig((Long)devMap.get("AD_ID"), (Long)devMap.get("privilege"), (Long)devMap.get("filterID"), this.getIdArray(right), this.getIdArray(rightBuss), this.getIdArray(rightip), this.getIdArray(rightAp), this.getIdArray(rightSSID));
        }
    }

    private Long[] getIdArray(final Long[] devIdArr) {
        // An empty selection is treated the same as none.
        if (devIdArr == null || devIdArr.length < 1) {
            return null;
        }
        return devIdArr;
    }

    public void updateNFAADAuthconfig(final long domainID, final long privilege, final long filterID, final Long[] deviceGrpIds, final Long[] intfGrpIds, final Long[] ipgIds, final Long[] apGrpIds, final Long[] ssidGrpIds) throws Exception {
        // Deleting every record for the domain and filter first means that categories left out of
        // the new request do not survive the update.
        ADCredentialHandler.getInstance().deleteADAuthConfig(domainID, filterID);
        this.addNFAADAuthConfig(domainID, privilege, filterID, deviceGrpIds, intfGrpIds, ipgIds, apGrpIds, ssidGrpIds);
    }

    public Long[][] getNFAADAuthConfig(final Long domainID, final long filterID) throws Exception {
        final Map<Long, Long[]> nfaGroups;
        final HashMap adDetails = ADCredentialHandler.getInstance().getADAuthConfig(domainID.longValue(), filterID, 2);
        Long[] deviceCrit = null;
        Long[] intfGrpCrit = null;
        Long[] ipgIdsCrit = null;
        Long[] apGrpCrit = null;
        Long[] ssidGrpCrit = null;
        // Categories outside 1 to 5 match no case and are ignored.
        if ((nfaGroups = this.getNFAADAuthConfig(adDetails)) != null) {
            for (final Map.Entry<Long, Long[]> pair : nfaGroups.entrySet()) {
                final long category = pair.getKey();
                switch ((int)category) {
                    case 1: {
                        deviceCrit = pair.getValue();
                        continue;
                    }
                    case 2: {
                        intfGrpCrit = pair.getValue();
                        continue;
                    }
                    case 3: {
                        ipgIdsCrit = pair.getValue();
                        continue;
                    }
                    case 4: {
                        apGrpCrit = pair.getValue();
                        continue;
                    }
                    case 5: {
                        ssidGrpCrit = pair.getValue();
                        continue;
                    }
                }
            }
        }
        // Null means nothing is stored in any category, which callers can tell apart from a partly
        // filled scope.
        if (deviceCrit == null && intfGrpCrit == null && ipgIdsCrit == null && apGrpCrit == null && ssidGrpCrit == null) {
            return null;
        }
        return new Long[][] { deviceCrit, intfGrpCrit, ipgIdsCrit, apGrpCrit, ssidGrpCrit };
    }

    public Map getDomainGroup(final Long domainID, final long filterID) throws Exception {
        Long[][] devIDs = this.getNFAADAuthConfig(domainID, filterID);
        // Five nulls keep devIDs[0] to devIDs[4] valid when nothing is stored.
        devIDs = ((devIDs == null) ? new Long[][] { null, null, null, null, null } : devIDs);
        final Map toRet = new HashMap();
        toRet.put("deviceGroup", UserUtil.getInstance().nfaDevGroup(devIDs[0]));
        toRet.put("interfaceGroup", UserUtil.getInstance().nfaIntfGroup(devIDs[1]));
        toRet.put("ipGroup", UserUtil.getInstance().nfaIPGroup(devIDs[2]));
        toRet.put("accessPointGroup", UserUtil.getInstance().nfaAPGroup(devIDs[3]));
        toRet.put("ssidGroup", UserUtil.getInstance().nfaSSIDGroup(devIDs[4]));
        return toRet;
    }

    private HashMap getNFAADAuthConfig(final HashMap adDetails) throws Exception {
        final HashMap nfaGroups = new HashMap();
        if (adDetails != null) {
            ITOMObjectInputStream obIn = null;
            for (final Object entry : adDetails.entrySet()) {
                try {
                    final Map.Entry pair = (Map.Entry)entry;
                    // Each stored value is a stream holding one serialized object, which is read
                    // as a Long[] and keyed by its category code.
                    obIn = (ITOMObjectInputStream)pair.getValue();
                    final String[] classNameArr = { Long.class.getName(), Number.class.getName() };
                    obIn.setClassName(classNameArr);
                    nfaGroups.put(pair.getKey(), (obIn != null) ? (Long[])obIn.readObject() : null);
                }
                finally {
                    // Closed per entry in finally, so a failed read still releases that stream
                    // before the exception propagates.
                    if (obIn != null) {
                        obIn.close();
                    }
                }
            }
        }
        return nfaGroups;
    }
}
