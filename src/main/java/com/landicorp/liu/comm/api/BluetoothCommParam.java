/*
 * Holds three short settings, rfCommMethod, sleepTime and needPair, behind XCP_-prefixed getters
 * and setters that store any value without checks. Callers either pass all three to the full
 * constructor or start from the defaults and adjust them, and clone gives a separate copy that can
 * be changed without touching the original.
 */
package com.landicorp.liu.comm.api;

public class BluetoothCommParam implements Cloneable
{
    private short rfCommMethod;
    private short sleepTime;
    private short needPair;
    
    public short XCP_getRfCommMethod()
    {
        return rfCommMethod;
    }
    
    public void XCP_setRfCommMethod(short rfCommMethod)
    {
        this.rfCommMethod = rfCommMethod;
    }
    
    /**
     * @return the sleepTime
     */
    public short XCP_getSleepTime()
    {
        return sleepTime;
    }
    
    /**
     * @param sleepTime
     *            the sleepTime to set
     */
    public void XCP_setSleepTime(short sleepTime)
    {
        this.sleepTime = sleepTime;
    }
    
    /**
     * @return the needPair
     */
    public short XCP_getNeedPair()
    {
        return needPair;
    }
    
    /**
     * @param needPair
     *            the needPair to set
     */
    public void XCP_setNeedPair(short needPair)
    {
        this.needPair = needPair;
    }
    
    public BluetoothCommParam(short rfCommMethod, short sleepTime, short needPair)
    {
        this.rfCommMethod = rfCommMethod;
        this.sleepTime = sleepTime;
        this.needPair = needPair;
    }
    
    /**
     * The defaults are rfCommMethod 0, sleepTime 1000 and needPair 1; no unit or meaning for these
     * numbers is fixed in this class.
     */
    public BluetoothCommParam()
    {
        this.rfCommMethod = 0;
        this.sleepTime = 1000;
        this.needPair = 1;
    }
    
    @Override
    public String toString()
    {
        // Starts from Object's class-name@hash text, so a default instance prints like
        // "...BluetoothCommParam@<hash> { rfCommMethod = 0,sleepTime = 1000,needPair = 1 } ", with
        // a trailing space.
        String result = super.toString();
        
        result += " { rfCommMethod = " +
                  rfCommMethod + ",sleepTime = " +
                  sleepTime + ",needPair = " +
                  needPair + " } ";
        
        return result;
    }
    
    @Override
    public BluetoothCommParam clone()
    {
        BluetoothCommParam ret;
        try
        {
            // A field-by-field copy is complete because all three fields are primitives; since the
            // class implements Cloneable, the catch cannot run and null is never returned.
            ret = (BluetoothCommParam)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            ret = null;
        }
        return ret;
    }
    
    
}
