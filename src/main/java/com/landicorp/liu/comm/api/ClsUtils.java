/*
 * Reaches BluetoothDevice and BluetoothAdapter methods by name through reflection: each helper
 * looks up one method on the class it is given and invokes it on the given object. pair builds on
 * the bonding helpers. It cancels discovery, asks for the adapter to be enabled, checks the
 * address, and then mixes setPin calls with createBond. The socket helpers return RFCOMM sockets
 * for a channel number or a service UUID, and the scan-mode helpers read or set the adapter's scan
 * mode. The only shared state is the log tag, so the static helpers need no call order, but pair
 * needs a default Bluetooth adapter to be present.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 *
 * Use reflect to call some unpublic interfaces of BluetoothDevice, or get/set the valuse of some variables.
 *
 */
public class ClsUtils
{
    /**
     * Log tag used for every message the helpers write.
     */
    private  static  final String TAG = "ClsUtils";

    /**
     * getMethod finds public methods, inherited ones included, and the Boolean result is unboxed;
     * lookup failures propagate to the caller, and anything thrown inside createBond arrives
     * wrapped in InvocationTargetException.
     */
    static public boolean createBond(Class<? extends BluetoothDevice> btClass,
                                     BluetoothDevice btDevice)
        throws Exception
    {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean)createBondMethod.invoke(btDevice);
        return returnValue;
    }

    /**
     * Works like createBond but accepts any Class, so the caller must pass a class whose
     * removeBond can be invoked on btDevice.
     */
    static public boolean removeBond(Class<?> btClass,
                                     BluetoothDevice btDevice)
        throws Exception
    {
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean)removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }


    static public boolean setPin(Class<? extends BluetoothDevice> btClass,
                                 BluetoothDevice btDevice, String pin)
        throws Exception
    {
        try
        {

            // getDeclaredMethod sees only methods declared directly on btClass, not inherited
            // ones, so the class passed must itself declare setPin; the pin is turned into bytes
            // with the platform default charset.
            Method method = btClass.getDeclaredMethod("setPin",byte[].class);
            Boolean returnValue = ((Boolean)method.invoke(btDevice,
                                                      new Object[]{ pin.getBytes()}));
            BluetoothLog.e(TAG,"setPin returnValue="+returnValue);
        }
        catch(SecurityException e)
        {
            BluetoothLog.e(TAG,"setPin--SecurityException");
            e.printStackTrace();
        }
        catch(IllegalArgumentException ex)
        {
            BluetoothLog.e(TAG,"setPin--IllegalArgumentException");
            ex.printStackTrace();
        }
        catch(Exception ex2)
        {
            BluetoothLog.e(TAG,"setPin--Exception");
            ex2.printStackTrace();
        }

        // The result is true whatever happened above: a missing method, a null pin or a false
        // return from setPin is only logged, so callers cannot tell from it whether the PIN was
        // set.
        return true;
    }

    static public boolean setPasskey(Class<? extends BluetoothDevice> btClass,
                                     BluetoothDevice btDevice,
                                     String passkey)
        throws Exception
    {
        try
        {
            // The passkey is parsed with new Integer, so a non-numeric value such as "12a4" throws
            // NumberFormatException, which is an IllegalArgumentException and is logged by that
            // branch; the method still returns true.
            Method method = btClass.getDeclaredMethod("setPasskey",int.class);
            Boolean returnValue = ((Boolean)method.invoke(btDevice,
                                                      new Integer(passkey)));
            BluetoothLog.e(TAG,"setPasskey returnValue="+returnValue);
        }
        catch(SecurityException e)
        {
            BluetoothLog.e(TAG,"setPasskey--SecurityException");
            e.printStackTrace();
        }
        catch(IllegalArgumentException e)
        {
            BluetoothLog.e(TAG,"setPasskey--IllegalArgumentException");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            BluetoothLog.e(TAG,"setPasskey--Exception");
            e.printStackTrace();
        }
        return true;
    }

    static public boolean setPairingConfirmation(Class<? extends BluetoothDevice> btClass,
                                                 BluetoothDevice btDevice,
                                                 boolean value)
        throws Exception
    {
        try
        {
            // The flag is boxed for invoke and matched to a boolean parameter; whatever the
            // invoked method returns is only logged, and true is returned regardless.
            Method method = btClass.getDeclaredMethod("setPairingConfirmation",boolean.class);
            Boolean returnValue = ((Boolean)method.invoke(btDevice,
                                                      new Boolean(value)));
            BluetoothLog.e(TAG,"setPairingConfirmation="+returnValue);
        }
        catch(SecurityException e)
        {
            BluetoothLog.e(TAG,"setPairingConfirmation--SecurityException");
            e.printStackTrace();
        }
        catch(IllegalArgumentException e)
        {
            BluetoothLog.e(TAG,"setPairingConfirmation--IllegalArgumentException");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            BluetoothLog.e(TAG,"setPairingConfirmation--Exception");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Errors are swallowed and true is always returned; the data argument is passed as bytes in
     * the platform default charset.
     */
    static public boolean setRemoteOutOfBandData(Class<? extends BluetoothDevice> btClass,
                                                 BluetoothDevice btDevice,String data)
        throws Exception
    {
        try
        {
            Method method = btClass.getDeclaredMethod("setRemoteOutOfBandData", byte[].class);
            Boolean returnValue = ((Boolean)method.invoke(btDevice,
                                                      new Object[]{ data.getBytes()}));
            BluetoothLog.e(TAG,"setRemoteOutOfBandData+"+returnValue);
        }
        catch(SecurityException e)
        {
            BluetoothLog.e(TAG,"setRemoteOutOfBandData--SecurityException");
            e.printStackTrace();
        }
        catch(IllegalArgumentException e)
        {
            BluetoothLog.e(TAG,"setRemoteOutOfBandData--IllegalArgumentException");
            e.printStackTrace();
        }
        catch(Exception e)
        {
            BluetoothLog.e(TAG,"setRemoteOutOfBandData--Exception");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Unlike the setters above, this helper lets failures propagate and returns the Boolean result
     * of cancelPairingUserInput to the caller.
     */
    static public boolean cancelPairingUserInput(Class<?> btClass,
                                                 BluetoothDevice device)
        throws Exception
    {
        Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);
        return returnValue.booleanValue();
    }

    /**
     * Looks up cancelBondProcess with getMethod and returns its unboxed result; exceptions
     * propagate as in removeBond.
     */
    static public boolean cancelBondProcess(Class<?> btClass,
                                            BluetoothDevice device)
        throws Exception
    {
        Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean)cancelBondProcessMethod.invoke(device);
        return returnValue.booleanValue();
    }

    /**
     * Logs the name and index of every public method, inherited ones included, and then the name
     * of every public field of clsShow; any exception is printed and otherwise ignored.
     */
    static public void printAllInform(Class<?> clsShow)
    {
        try
        {
            Method[] hideMethod = clsShow.getMethods();
            int i = 0;
            for( ; i < hideMethod.length; i++)
            {
                BluetoothLog.e(TAG,"method name="+hideMethod[i].getName()+";and the i is:"+i);
            }
            Field[] allFields = clsShow.getFields();
            for(i = 0; i < allFields.length; i++)
            {
                BluetoothLog.e(TAG,"Field name="+allFields[i].getName());
            }
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
        }
        catch(IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when the bonding calls finished without an exception and, for an unbonded
     * device, createBond started bonding; not when bonding has completed.
     */
    public static boolean pair(String strAddr, String strPsw)
    {
        // Stays false unless one of the bonding branches below finishes and sets it.
        boolean result = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.cancelDiscovery();
        // enable is only requested here; the code does not wait for the adapter to come on before
        // it checks the address and calls getRemoteDevice.
        if (!bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.enable();
        }

        // An invalid address is logged and pair returns false.
        if (!BluetoothAdapter.checkBluetoothAddress(strAddr))
        {
            BluetoothLog.w(TAG,"devAdd un effient!");
            return false;
        }

        // Getting here means strAddr passed checkBluetoothAddress, which takes colon-separated
        // upper-case hex pairs such as "00:11:22:AA:BB:CC", so getRemoteDevice receives an address
        // in that form.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr);
        // An unbonded device takes the first branch, where the result is createBond's own return
        // value; an already bonded device takes the second, which reports true whenever none of
        // its calls throws.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED)
        {
            try
            {
                BluetoothLog.e(TAG,"NOT BOND_BONDED");
                // setPin runs both before and after createBond; because setPin catches its own
                // errors and returns true, only a failure in createBond can reach the catch below,
                // and that leaves result false.
                ClsUtils.setPin(device.getClass(), device, strPsw);
                boolean bonded = ClsUtils.createBond(device.getClass(), device);
                ClsUtils.setPin(device.getClass(), device, strPsw);
                // For example, if createBond returns false without throwing, pair returns false.
                result = bonded;
            }
            catch(Exception e)
            {
                BluetoothLog.w(TAG,"setPiN failed!");
                e.printStackTrace();
            }
        }
        else
        {
            BluetoothLog.e(TAG,"HAS BOND_BONDED");
            try
            {
                // createBond, setPin and createBond run in that order and their Boolean results
                // are ignored; result becomes true once all three return without throwing.
                ClsUtils.createBond(device.getClass(), device);
                ClsUtils.setPin(device.getClass(), device, strPsw);
                ClsUtils.createBond(device.getClass(), device);
                result = true;
            }
            catch(Exception e)
            {
                BluetoothLog.w(TAG,"setPiN failed!");
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Invokes the public createInsecureRfcommSocketToServiceRecord(UUID) on device and casts the
     * result; lookup errors propagate, and errors thrown inside the call arrive wrapped in
     * InvocationTargetException.
     */
    static public BluetoothSocket createInsecureRfcommSocketToServiceRecord(
        Class<?> btClass,
        BluetoothDevice device,
        UUID uuid
        )
        throws IOException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException, IllegalAccessException
    {
        BluetoothLog.w(TAG,"ClsUtils--createInsecureRfcommSocketToServiceRecord...");
        Method method = btClass.getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
        BluetoothSocket socket = (BluetoothSocket)method.invoke(device, uuid);
        BluetoothLog.w(TAG,"ClsUtils--createInsecureRfcommSocketToServiceRecord returnValue:"+socket);
        return socket;
    }

    /**
     * Same reflective pattern as the insecure variant, but it calls
     * createRfcommSocketToServiceRecord(UUID).
     */
    static public BluetoothSocket createRfcommSocketToServiceRecord(
        Class<?> btClass,
        BluetoothDevice device,
        UUID uuid
        )
        throws IOException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException, IllegalAccessException
    {
        BluetoothLog.w(TAG,"ClsUtils--createRfcommSocketToServiceRecord...");
        Method method = btClass.getMethod("createRfcommSocketToServiceRecord", UUID.class);
        BluetoothSocket socket = (BluetoothSocket)method.invoke(device, uuid);
        BluetoothLog.w(TAG,"ClsUtils--createRfcommSocketToServiceRecord returnValue:"+socket);
        return socket;
    }

    /**
     * Looks up createInsecureRfcommSocket(int) with getMethod; the channel is autoboxed for invoke
     * and unboxed again to the int parameter. This helper does not call connect on the socket it
     * returns.
     */
    static public BluetoothSocket createInsecureRfcommSocket(Class<?> btClass,
                                                            BluetoothDevice device,
                                                            int channel)
        throws IOException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        BluetoothLog.w(TAG,"ClsUtils--createInsecureRfcommSocket...");
        Method createInsecureRfcommSocketMethod = btClass.getMethod("createInsecureRfcommSocket", int.class);

        BluetoothSocket socket = (BluetoothSocket) createInsecureRfcommSocketMethod.invoke(device, channel);

        BluetoothLog.w(TAG,"createInsecureRfcommSocket returnValue:"+socket);
        return socket;
    }

    /**
     * Same as createInsecureRfcommSocket, but it invokes createRfcommSocket(int) for the given
     * channel.
     */
    static public BluetoothSocket createRfcommSocket(Class<?> btClass,
                                                             BluetoothDevice device,
                                                             int channel)
        throws IOException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        BluetoothLog.w(TAG,"ClsUtils--createRfcommSocket...");
        Method createRfcommSocketMethod = btClass.getMethod("createRfcommSocket", int.class);

        BluetoothSocket socket = (BluetoothSocket) createRfcommSocketMethod.invoke(device, channel);

        BluetoothLog.w(TAG,"createRfcommSocket returnValue:"+socket);
        return socket;
    }

    /**
     * Calls the two-int setScanMode(mode, duration) through reflection and unboxes its Boolean;
     * mode and duration are passed on without checks.
     */
    public static boolean  setScanMode(Class<?> baClass, BluetoothAdapter adapter,int mode, int duration) throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        Method setScanModeMethod = baClass.getMethod("setScanMode", int.class, int.class);
        Boolean res = (Boolean) setScanModeMethod.invoke(adapter, mode, duration);
        BluetoothLog.e(TAG,"setScanModeMethod returnValue="+res);
        return res;
    }

    /**
     * This overload looks up setScanMode(int), which is a different method from the two-int form;
     * if baClass lacks it, getMethod throws NoSuchMethodException to the caller.
     */
    public static boolean  setScanMode(Class<?> baClass, BluetoothAdapter adapter,int mode) throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        Method setScanModeMethod = baClass.getMethod("setScanMode", int.class);
        Boolean res = (Boolean) setScanModeMethod.invoke(adapter, mode);
        BluetoothLog.e(TAG,"setScanModeMethod returnValue="+res);
        return res;
    }

    /**
     * Returns the scan mode as the int unboxed from the reflected getScanMode;
     * NoSuchMethodException and the other reflection exceptions reach the caller.
     */
    public static int  getScanMode(Class<?> baClass, BluetoothAdapter adapter) throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        Method getScanModeMethod = baClass.getMethod("getScanMode");
        Integer res = (Integer) getScanModeMethod.invoke(adapter);
        BluetoothLog.e(TAG,"getScanModeMethod returnValue="+res);
        return res;
    }
}
