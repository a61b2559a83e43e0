package com.ralnoro.mpos.android.request;

/** This class is used to represent the AID parameters.
 *  These parameters are used for generating an AID parameters list for multiple number of AIDs
 */
public class AIDParameters {
	/**
	 * All six values are kept exactly as the strings passed in. Nothing here checks their length
	 * or format, or rejects null.
	 */
	private String RID;
	private String PIX; // This is the extension for RID
	private String terminalAppVersion; // Application Version Number
	private String lowestICCAppVersion; //Lowest ICC Application Version
	/**
	 * Priority index and selection flag are held as text, not numbers, so no numeric range is
	 * enforced here.
	 */
	private String priorityIndex;
	private String appSelectionFlag;
	
	/** This constructor is used to assign the AID values.
	 * @param RID Registered application provider Identifier
	 * @param PIX Extension of RID
	 * @param terminalAppVersion Terminal application version number
	 * @param lowestICCAppVersion Lowest application version number supported by the terminal
	 * @param priorityIndex Priority index for the Application selection
	 * @param appSelectionFlag Application Selection flag.
	 */
	public AIDParameters(String RID,String PIX,
						  String terminalAppVersion,String lowestICCAppVersion,
						  String priorityIndex,String appSelectionFlag){
		// All six parameters are Strings and matched only by position, so swapping two arguments
		// still compiles and silently stores values in the wrong fields.
		this.RID=RID;
		this.PIX=PIX;
		this.terminalAppVersion=terminalAppVersion;
		this.lowestICCAppVersion=lowestICCAppVersion;
		
		this.priorityIndex=priorityIndex;
		this.appSelectionFlag=appSelectionFlag;
	}
	
	
	/**This method is used get the RID.
	 * @return Registered application provider Identifier
	 */
	public String getRID() {
		return RID;
	}
	
	/**This method is used set the RID.
	 * @param Rid Registered application provider Identifier
	 */
	
	public void setRID(String Rid) {
		// Setters replace one value at a time on a mutable object. An instance already added to a
		// LoadAIDList list changes there too.
		this.RID = Rid;
	}
	
	/**This method is used get the PIX.
	 * @return Extension of RID
	 */
	public String getPIX() {
		return PIX;
	}
	
	/**This method is used set the PIX.
	 * @param Pix Extension of RID
	 */
	public void setPIX(String Pix) {
		this.PIX = Pix;
	}
	
	
	
	/**This method is used to get the Application version
	 * @return Application version set.
	 */
	public String getTerminalAppVersion() {
		return terminalAppVersion;
	}
	
	/**
	 * This method is used to set the Application Version Number
	 * @param TerminalAppVersion Application Version Number
	 */
	
	public void setTerminalAppVersion(String TerminalAppVersion) {
		this.terminalAppVersion = TerminalAppVersion;
	}
	
	
	
	
	/**This method is used to get the Lowest supported ICC Application Version Number
	 * @return Lowest supported ICC Application Version Number
	 */
	public String getLowestICCAppVersion() {
		return lowestICCAppVersion;
	}
	
	
	/**This method is used to set the Lowest supported ICC Application Version Number
	 * @param LowestICCAppVersion Lowest supported ICC Application Version Number
	 */
	public void setLowestICCAppVersion(String LowestICCAppVersion) {
		this.lowestICCAppVersion = LowestICCAppVersion;
	}

	/**This method is used to get the AID Application Priority Index
	 * @return AID Application Priority Index
	 */
	public String getPriorityIndex() {
		return priorityIndex;
	}
	
	/**This method is used to set the AID Application priority index.
	 * @param priorityIndex  AID Application Priority index.
	 */
	public void setPriorityIndex(String priorityIndex) {
		this.priorityIndex = priorityIndex;
	}
	
	/**This method is used to get the AID Application Selection flag.
	 * @return Application selection flag.
	 */
	public String getAppSelectionFlag() {
		return appSelectionFlag;
	}
	
	/**This method is used to set the Application Selection flag.
	 * @param appSelectionFlag Application Selection Flag
	 */
	public void setAppSelectionFlag(String appSelectionFlag) {
		this.appSelectionFlag = appSelectionFlag;
	}
	
}
