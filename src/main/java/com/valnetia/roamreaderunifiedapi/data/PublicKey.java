package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * This class represents an EMV public key entity.  
 */
public class PublicKey implements Serializable{
	/**
	 * Default Constructor 
	 */
	public PublicKey(){		
	}
	
	/**
	 * 
	 * Create an instance of PublicKey
	 * 
	 * @param RID Registered Application Provider Identifier (RID) is the first five bytes of the AID and is assigned by ISO for application providers.
	 * @param CAPublicKeyIndex indicates a specific payment provider's public key
	 * @param key Public Key
	 * @param exponentOfPublicKey indicates the length and data content of the exponent of an application provider's public key used during offline EMV transactions.
	 */
	public PublicKey(String RID, String CAPublicKeyIndex, String key, String exponentOfPublicKey){
		// Any argument may be null, but getFormattedString needs a non-null key.
		rid = RID;
		caPublicKeyIndex = CAPublicKeyIndex;
		this.key = key;
		this.exponentOfPublicKey = exponentOfPublicKey;
	}
	
	/**
	 * All fields stay null after the default constructor. getFormattedString then throws
	 * NullPointerException at getKey().length().
	 */
	private String rid;
	private String caPublicKeyIndex;
	private String key;
	private String exponentOfPublicKey;
	
	/**
	 * @return the rid
	 */
	public String getRID() {
		return rid;
	}
	/**
	 * @return indicates a specific payment provider's public key
	 */
	public String getCAPublicKeyIndex() {
		return caPublicKeyIndex;
	}
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @return indicates the length and data content of the exponent of an application provider's public key used during offline EMV transactions.
	 */
	public String getExponentOfPublicKey() {
		return exponentOfPublicKey;
	}
	
	/**
     * @return RID, key index, key length, key, exponent and checksum as one hex string
     */
    public String getFormattedString(){
    	StringBuilder sb = new StringBuilder();
    	sb.append(getRID());
    	sb.append(getCAPublicKeyIndex());
    	// Key length in bytes as uppercase hex: 256 hex digits give 128 bytes, written "80". A key
    	// over 255 bytes gives three digits, for example 256 bytes gives "100".
    	sb.append(String.format("%02X", getKey().length()/2)); 
    	sb.append(getKey());
    	// The exponent is appended as given, with no length prefix of its own.
    	sb.append(getExponentOfPublicKey());
    	//the checksum has 40 digits, all set to zero
    	sb.append("0000000000000000000000000000000000000000");
    	return sb.toString();
    }
	
	/**
	 * Covers the same four fields that equals compares, so equal keys always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		result = prime * result + ((caPublicKeyIndex == null) ? 0 : caPublicKeyIndex.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((exponentOfPublicKey == null) ? 0 : exponentOfPublicKey.hashCode());		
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
	    
	    if (!(obj instanceof PublicKey)) {
	        return false;
	    }
	    PublicKey otherObject = (PublicKey)obj;
		
	    // Each field matches when both sides are null or both are equal strings.
	    return (
	    		(rid == otherObject.getRID() || (rid != null && rid.equals(otherObject.getRID())) )
  			  && 
  			  (caPublicKeyIndex == otherObject.getCAPublicKeyIndex() || (caPublicKeyIndex != null && caPublicKeyIndex.equals(otherObject.getCAPublicKeyIndex())) ) 
  			  && 
  			  (key == otherObject.getKey() || (key != null && key.equals(otherObject.getKey())) )  			   
  			  && 
  			  (exponentOfPublicKey == otherObject.getExponentOfPublicKey() || (exponentOfPublicKey != null && exponentOfPublicKey.equals(otherObject.getExponentOfPublicKey())) )
	    	);
	}
	
	
}
