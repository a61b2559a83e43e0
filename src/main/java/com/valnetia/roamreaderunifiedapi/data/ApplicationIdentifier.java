package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * This class represents an EMV application identifier entity.  
 */
public class ApplicationIdentifier implements Serializable {
	/**
	 * Set only by the AID constructors; when it stays null, getAID returns rid followed by pix
	 * instead.
	 */
	private String aid;
	private String rid;
	private String pix;
	private String terminalApplicationVersion;
	private String lowestSupportedIccApplicationVersion;
	private String priorityIndex;
	private String applicationSelectionFlags;
	private String applicationLabel;
	
	/**
	 * 
	 * Create an instance of ApplicationIdentifier
	 * 
	 * @param RID Registered Application Provider Identifier (RID) is the first five bytes of the AID and is assigned by ISO for application providers.
	 * @param PIX Proprietary Application Identifier Extension is an extension to the RID, assigned by the owner of the RID
	 * @param TerminalApplicationVersion indicates a specific application version that the reader supports
	 * @param LowestSupportedICCApplicationVersion indicates the lowest card issuer application version number that the mobile application supports
	 * @param PriorityIndex indicates the reader's priority of use for this application
	 * @param ApplicationSelectionFlags indicates certain application-selection options and defines the selection process
	 */
	public ApplicationIdentifier(String RID, String PIX, String TerminalApplicationVersion, 
			String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags){
		// This constructor leaves aid and applicationLabel null, so getAID falls back to joining
		// RID and PIX.
		rid = RID;
		pix = PIX;
		terminalApplicationVersion = TerminalApplicationVersion;
		lowestSupportedIccApplicationVersion = LowestSupportedICCApplicationVersion;
		priorityIndex = PriorityIndex;
		applicationSelectionFlags = ApplicationSelectionFlags;
	}
	
	/**
	 * 
	 * Create an instance of ApplicationIdentifier
	 * 
	 * @param AID hex encoded string AID
	 * @param PriorityIndex indicates the reader's priority of use for this application
	 * @param applicationLabel Application Label
	 */
	public ApplicationIdentifier(String AID, String PriorityIndex, String applicationLabel){
		this.aid = AID;
		this.priorityIndex = PriorityIndex;
		this.applicationLabel = applicationLabel;
	}

	/**
	 * 
	 * Create an instance of ApplicationIdentifier
	 * 
	 * @param AID hex encoded string AID
	 */
	public ApplicationIdentifier(String AID){
		this.aid = AID;
	}
	
	/**
	 * 
	 * Create an instance of ApplicationIdentifier
	 * 
	 * @param RID Registered Application Provider Identifier (RID) is the first five bytes of the AID and is assigned by ISO for application providers.
	 * @param PIX Proprietary Application Identifier Extension is an extension to the RID, assigned by the owner of the RID
	 */
	public ApplicationIdentifier(String RID, String PIX){
		rid = RID;
		pix = PIX;
	}
	
	/**
	 * @return the aid
	 */
	public String getAID() {
		// An explicit AID wins over RID and PIX. If none of the three is set, Java string
		// concatenation yields the text "nullnull".
		if (this.aid != null)
			return aid;
		return this.rid + this.pix;
	}


	/**
	 * @return Registered Application Provider Identifier (RID) is the first five bytes of the AID and is assigned by ISO for application providers. 
	 */
	public String getRID() {
		return rid;
	}

	/**
	 * @return Proprietary Application Identifier Extension is an extension to the RID, assigned by the owner of the RID
	 */
	public String getPIX() {
		return pix;
	}
	
	/**
	 * @return indicates a specific application version that the reader supports
	 */
	public String getTerminalApplicationVersion(){
		return this.terminalApplicationVersion;
	}
	
	/**
	 * @return indicates the lowest card issuer application version number that the mobile application supports
	 */
	public String getLowestSupportedICCApplicationVersion(){
		return this.lowestSupportedIccApplicationVersion;
	}
	
	/**
	 * @return indicates the reader's priority of use for this application
	 */
	public String getPriorityIndex(){
		return this.priorityIndex;
	}
	
	/**
	 * @return indicates certain application-selection options and defines the selection process
	 */
	public String getApplicationSelectionFlags(){
		return this.applicationSelectionFlags;
	}
	
	/**
	 * @return the applicationLabel
	 */
	public String getApplicationLabel() {
		return applicationLabel;
	}

	/**
     * @return the RID and PIX with their length, followed by the application parameters, as one hex string
     */
    public String getFormattedString(){
    	StringBuilder sb = new StringBuilder();
    	//append the length in bytes as two hex digits, then the data
    	String rid_pix_string = getRID() + getPIX();
    	// The prefix counts bytes, not hex digits: a 5-byte RID (10 digits) plus a 2-byte PIX (4
    	// digits) gives 14 / 2 = 7, written "07". An odd digit count is rounded down.
    	sb.append(String.format("%02X", rid_pix_string.length() / 2) );
    	sb.append(rid_pix_string);
    	// The parameters follow in this fixed order with no separators or length prefixes. A null
    	// field is appended as the text "null".
    	sb.append(getTerminalApplicationVersion());
    	sb.append(getLowestSupportedICCApplicationVersion());
    	sb.append(getPriorityIndex());
    	sb.append(getApplicationSelectionFlags());
    	
    	return sb.toString();
    }
    
	/**
	 * Hashes the same seven fields that equals compares. applicationLabel takes no part, so
	 * instances that differ only in it have the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aid == null) ? 0 : aid.hashCode());
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		result = prime * result + ((pix == null) ? 0 : pix.hashCode());
		result = prime * result + ((terminalApplicationVersion == null) ? 0 : terminalApplicationVersion.hashCode());
		result = prime * result + ((lowestSupportedIccApplicationVersion == null) ? 0 : lowestSupportedIccApplicationVersion.hashCode());
		result = prime * result + ((priorityIndex == null) ? 0 : priorityIndex.hashCode());
		result = prime * result + ((applicationSelectionFlags == null) ? 0 : applicationSelectionFlags.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
	        return false;
	    }
	    if (obj == this) {
	        return true;
	    }
	    if (!(obj instanceof ApplicationIdentifier)) {
	        return false;
	    }
	    ApplicationIdentifier otherObject = (ApplicationIdentifier)obj;
	    // Each field matches when both sides are null or both are equal strings. applicationLabel
	    // is not compared.
	    return (
	    		(aid == otherObject.aid || (aid != null && aid.equals(otherObject.aid)) )
  			  && 
	    		(rid == otherObject.getRID() || (rid != null && rid.equals(otherObject.getRID())) )
  			  && 
  			  (pix == otherObject.getPIX() || (pix != null && pix.equals(otherObject.getPIX())) ) 
  			  && 
  			  (terminalApplicationVersion == otherObject.getTerminalApplicationVersion() || (terminalApplicationVersion != null && terminalApplicationVersion.equals(otherObject.getTerminalApplicationVersion())) ) 
  			  && 
  			  (lowestSupportedIccApplicationVersion == otherObject.getLowestSupportedICCApplicationVersion() || (lowestSupportedIccApplicationVersion != null && lowestSupportedIccApplicationVersion.equals(otherObject.getLowestSupportedICCApplicationVersion())) ) 
  			  && 
  			  (priorityIndex == otherObject.getPriorityIndex() || (priorityIndex != null && priorityIndex.equals(otherObject.getPriorityIndex())) )  			   			   
  			  && 
  			  (applicationSelectionFlags == otherObject.getApplicationSelectionFlags() || (applicationSelectionFlags != null && applicationSelectionFlags.equals(otherObject.getApplicationSelectionFlags())) )
	    	);
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Uses getAID, so an instance built from RID and PIX shows them joined. A missing label or
		// priority index prints as "null".
		sb.append(getAID()+",");
		sb.append(getApplicationLabel()+",");
		sb.append(getPriorityIndex());
		
		return sb.toString();
	}
	
}
