/*
 * Holds the timing values for one bvh file, which Simple XML writes and reads as XML elements.
 * Every value, the offset and the address, top, down, impact and follow times alike, is kept as a
 * string, so callers must parse them before using them as numbers.
 */
package jp.co.dradania.exilimcore.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class SyncData {

    /**
     * Names the bvh file that these times belong to.
     */
    @Element
    private String bvhFileName;

    /**
     * Stored beside the five event times; nothing here combines the offset with them.
     */
    @Element
    private String bvhOffsetTimeUs;

    @Element
    private String addressTimeUs;

    @Element
    private String topTimeUs;

    @Element
    private String downTimeUs;

    @Element
    private String impactTimeUs;

    @Element
    private String followTimeUs;

    /**
     * Arguments fill the seven fields in the order listed; nothing is parsed or checked, so a null
     * or non-numeric string is stored as is.
     */
    public SyncData(String bvhFileName, String bvhOffsetTimeUs, String addressTimeUs, String topTimeUs, String downTimeUs, String impactTimeUs, String followTimeUs) {
        this.bvhFileName = bvhFileName;
        this.bvhOffsetTimeUs = bvhOffsetTimeUs;
        this.addressTimeUs = addressTimeUs;
        this.topTimeUs = topTimeUs;
        this.downTimeUs = downTimeUs;
        this.impactTimeUs = impactTimeUs;
        this.followTimeUs = followTimeUs;
    }

    public String getBvhFileName() {
        return bvhFileName;
    }

    public String getBvhOffsetTimeUs() {
        return bvhOffsetTimeUs;
    }

    public String getAddressTimeUs() {
        return addressTimeUs;
    }

    public String getTopTimeUs() {
        return topTimeUs;
    }

    public String getDownTimeUs() {
        return downTimeUs;
    }

    public String getImpactTimeUs() {
        return impactTimeUs;
    }

    public String getFollowTimeUs() {
        return followTimeUs;
    }
}
