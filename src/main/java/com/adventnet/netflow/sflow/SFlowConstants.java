/*
 * Holds the numeric codes used to decode sFlow datagrams: sample types, flow and counter record
 * formats, header protocols, extended-data flags, Ethernet types and a further code set. Groups
 * reuse small values, so a constant means something only against the field it was read from. For
 * example, 2 is IPv6 as an address type, a counters sample as a sample type, and Ethernet as a
 * flow record format.
 */
package com.adventnet.netflow.sflow;

public interface SFlowConstants
{
    /**
     * Address type tag: 1 means four address bytes follow, 2 means sixteen.
     */
    public static final short SFLADDRESSTYPE_UNDEFINED = 0;
    public static final long SFLADDRESSTYPE_IP_V4 = 1L;
    public static final long SFLADDRESSTYPE_IP_V6 = 2L;
    /**
     * Sample type tags. The expanded forms 3 and 4 carry the source id and interface values as
     * separate format and value words.
     */
    public static final long SFLFLOW_SAMPLE = 1L;
    public static final long SFLCOUNTERS_SAMPLE = 2L;
    public static final long SFLFLOW_SAMPLE_EXPANDED = 3L;
    public static final long SFLCOUNTERS_SAMPLE_EXPANDED = 4L;

    /**
     * Same values as SFLFLOW_SAMPLE and SFLCOUNTERS_SAMPLE.
     */
    public static final long FLOWSAMPLE = 1L;
    public static final long COUNTERSSAMPLE = 2L;

    /**
     * Flow record formats that describe the sampled packet itself.
     */
    public static final long SFLFLOW_HEADER = 1L;
    public static final long SFLFLOW_ETHERNET = 2L;
    public static final long SFLFLOW_IPV4 = 3L;
    public static final long SFLFLOW_IPV6 = 4L;
    /**
     * Extended flow record formats, numbered from 1001 up.
     */
    public static final long SFLFLOW_EX_SWITCH = 1001L;
    public static final long SFLFLOW_EX_ROUTER = 1002L;
    public static final long SFLFLOW_EX_GATEWAY = 1003L;
    public static final long SFLFLOW_EX_USER = 1004L;
    public static final long SFLFLOW_EX_URL = 1005L;
    public static final long SFLFLOW_EX_MPLS = 1006L;
    public static final long SFLFLOW_EX_NAT = 1007L;
    public static final long SFLFLOW_EX_MPLS_TUNNEL = 1008L;
    public static final long SFLFLOW_EX_MPLS_VC = 1009L;
    public static final long SFLFLOW_EX_MPLS_FTN = 1010L;
    public static final long SFLFLOW_EX_MPLS_LDP_FEC = 1011L;
    public static final long SFLFLOW_EX_VLAN_TUNNEL = 1012L;
    public static final long SFLFLOW_EX_80211_PAYLOAD = 1013L;
    public static final long SFLFLOW_EX_80211_RX = 1014L;
    public static final long SFLFLOW_EX_80211_TX = 1015L;
    public static final long SFLFLOW_EX_AGGREGATION = 1016L;

    public static final long SFLFLOW_EX_SOCKET4 = 2100L;
    public static final long SFLFLOW_EX_SOCKET6 = 2101L;

    public static final long SFLFLOW_MEMCACHE = 2200L;
    public static final long SFLFLOW_HTTP = 2201L;
    public static final long SFLFLOW_APP = 2202L;
    public static final long SFLFLOW_APP_CTXT = 2203L;
    public static final long SFLFLOW_APP_ACTOR_INIT = 2204L;
    public static final long SFLFLOW_APP_ACTOR_TGT = 2205L;
    public static final long SFLFLOW_HTTP2 = 2206L;
    
    public static final long SFLFLOW_EX_PROCESS = 17612803L;
    /**
     * Protocol of the sampled header bytes. 1 means they start with an Ethernet frame, while 11
     * and 12 mean a bare IPv4 or IPv6 packet.
     */
    public static final long SFLHEADER_ETHERNET_ISO8023 = 1L;
    public static final long SFLHEADER_ISO88024_TOKENBUS = 2L;
    public static final long SFLHEADER_ISO88025_TOKENRING = 3L;
    public static final long SFLHEADER_FDDI = 4L;
    public static final long SFLHEADER_FRAME_RELAY = 5L;
    public static final long SFLHEADER_X25 = 6L;
    public static final long SFLHEADER_PPP = 7L;
    public static final long SFLHEADER_SMDS = 8L;
    public static final long SFLHEADER_AAL5 = 9L;
    public static final long SFLHEADER_AAL5_IP = 10L;
    public static final long SFLHEADER_IPv4 = 11L;
    public static final long SFLHEADER_IPv6 = 12L;
    public static final long SFLHEADER_MPLS = 13L;
    public static final long SFLHEADER_POS = 14L;
    public static final long SFLHEADER_IEEE80211MAC = 15L;
    public static final long SFLHEADER_IEEE80211_AMPDU = 16L;
    public static final long SFLHEADER_IEEE80211_AMSDU_SUBFRAME = 17L;

    /**
     * Flags for which extended records a sample carried. Each is a distinct power of two, so they
     * can be OR-ed, e.g. switch plus router gives 1 | 4 = 5.
     */
    public static final long SASAMPLE_EXTENDED_DATA_SWITCH = 1L;
    public static final long SASAMPLE_EXTENDED_DATA_ROUTER = 4L;
    public static final long SASAMPLE_EXTENDED_DATA_GATEWAY = 8L;
    public static final long SASAMPLE_EXTENDED_DATA_USER = 16L;
    public static final long SASAMPLE_EXTENDED_DATA_URL = 32L;
    public static final long SASAMPLE_EXTENDED_DATA_MPLS = 64L;
    public static final long SASAMPLE_EXTENDED_DATA_NAT = 128L;
    public static final long SASAMPLE_EXTENDED_DATA_MPLS_TUNNEL = 256L;
    public static final long SASAMPLE_EXTENDED_DATA_MPLS_VC = 512L;
    public static final long SASAMPLE_EXTENDED_DATA_MPLS_FTN = 1024L;
    public static final long SASAMPLE_EXTENDED_DATA_MPLS_LDP_FEC = 2048L;
    public static final long SASAMPLE_EXTENDED_DATA_VLAN_TUNNEL = 4096L;
    /**
     * Caps of 200 on user, URL and host lengths.
     */
    public static final long SA_MAX_EXTENDED_USER_LEN = 200L;
    public static final long SA_MAX_EXTENDED_URL_LEN = 200L;
    public static final long SA_MAX_EXTENDED_HOST_LEN = 200L;
    /**
     * BGP AS path segment types: 1 is an unordered set, 2 an ordered sequence.
     */
    public static final long SFLEXTENDED_AS_SET = 1L;
    public static final long SFLEXTENDED_AS_SEQUENCE = 2L;

    /**
     * Counter record formats, where 1001 is the processor record.
     */
    public static final long SFLCOUNTERS_GENERIC = 1L;
    public static final long SFLCOUNTERS_ETHERNET = 2L;
    public static final long SFLCOUNTERS_TOKENRING = 3L;
    public static final long SFLCOUNTERS_VG = 4L;
    public static final long SFLCOUNTERS_VLAN = 5L;
    public static final long SFLCOUNTERS_PROCESSOR = 1001L;

    /**
     * Ethernet types in decimal: 0x0800 IPv4, 0x86DD IPv6, 0x8864 PPPoE session, 0x8863 PPPoE
     * discovery, 0x8100 802.1Q, and 0x8847 and 0x8848 MPLS unicast and multicast.
     */
    public static final long ETHERTYPE_IP = 2048L;
    public static final long ETHERTYPE_IPV6 = 34525L;
    public static final long ETHERTYPE_PPPOE = 34916L;
    public static final long ETHERTYPE_PPPOED = 34915L;
    public static final long ETHERTYPE_8021Q = 33024L;
    public static final long ETHERTYPE_MPLS = 34887L;
    public static final long ETHERTYPE_MPLS_MULTI = 34888L;

    /**
     * A separate numbering that overlaps the codes above: router is 2 here but 1002 as a flow
     * record. Never compare one set against the other.
     */
    public static final long INMPACKETTYPE_HEADER = 1L;
    public static final long INMPACKETTYPE_IPV4 = 2L;
    public static final long INMPACKETTYPE_IPV6 = 3L;
    public static final long INMEXTENDED_SWITCH = 1L;
    public static final long INMEXTENDED_ROUTER = 2L;
    public static final long INMEXTENDED_GATEWAY = 3L;
    public static final long INMEXTENDED_USER = 4L;
    public static final long INMEXTENDED_URL = 5L;
    public static final long INMCOUNTERSVERSION_GENERIC = 1L;
    public static final long INMCOUNTERSVERSION_ETHERNET = 2L;
    public static final long INMCOUNTERSVERSION_TOKENRING = 3L;
    public static final long INMCOUNTERSVERSION_FDDI = 4L;
    public static final long INMCOUNTERSVERSION_VG = 5L;
    public static final long INMCOUNTERSVERSION_WAN = 6L;
    public static final long INMCOUNTERSVERSION_VLAN = 7L;
    /**
     * Minimum 802.11 MAC header length in bytes.
     */
    public static final long WIFI_MIN_HDR_SIZ = 24L;
}
