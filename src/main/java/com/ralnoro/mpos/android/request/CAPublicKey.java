package com.ralnoro.mpos.android.request;

/**
 * This class is used to represent the CA public key values and its parameters.
 */
public class CAPublicKey {
	
	  
	
	/**
	 * Held as plain text. Nothing here checks the key's length, index range or exponent value.
	 */
	private String RID;
	private String Index;
	private String Modulus;
	private String Exponent; 
	
	
	/**
	 * This constructor is used to assign the public key values and its parameters.
	 * @param RID Application ID
	 * @param Index CA Public Key Index
	 * @param Modulus Modulus value of the CA public Key
	 * @param Exponent Exponent value of the CA Public Key
	 */
	public CAPublicKey(String RID,String Index,
			String Modulus,String Exponent){
		// All four parameters are Strings matched by position, so passing modulus and exponent in
		// the wrong order still compiles.
		this.RID=RID;
		this.Index=Index;
		this.Modulus=Modulus;
		this.Exponent=Exponent;
	}
	
	/**
	 * This method is used get the Application ID. 
	 * @return Application ID
	 */
	public String getRID() {
		return RID;
	}
	
	/**
	 * This Method is used set the application ID.
	 * @param rid Application ID
	 */
	
	public void setRID(String rid) {
		this.RID = rid;
	}
	
	/**
	 * This Method is used to get the Modulus value. 
	 * @return modulus Modulus value of The CA Public Key.
	 */
	public String getModulus() {
		return Modulus;
	}
	/**
	 * This Method is used to set the Modulus value.
	 * @param modulus Modulus of CA public Key
	 */
	
	public void setModulus(String modulus) {
		this.Modulus = modulus;
	}
	/**
	 * This method is used to get the index value.
	 * @return Index Index value of CA public Key
	 */
	public String getIndex() {
		return Index;
	}
	
	
	/**
	 * This method is used to set the Index value of the CA public key.
	 * @param index Index value of CA Public Key.
	 */
	public void setIndex(String index) {
		this.Index = index;
	} 
	
	
	/**
	 * This method is used to get the Exponent value of the CA Public key.
	 * @return Exponent value of the CA Public key.
	 */
	public String getExponent() {
		return Exponent;
	}
	
	/**
	 * This method is used to set the Exponent value of the CA Public Key.
	 * @param Exponent Exponent value of the CA Public Key.
	 */
	public void setExponent(String Exponent) {
		this.Exponent = Exponent;
	}
	
	
	

}
