/*
 * Holds GATT service, characteristic and descriptor UUIDs as lowercase strings and maps five
 * standard Bluetooth ones to readable names. The static initializer fills mAttributeMap once, when
 * the class is first used. lookup reads that map and returns the caller's default for any other
 * string.
 */
package com.zalbenix.app.leRemote;

import java.util.HashMap;

/**
 * This class includes a small subset of standard GATT attributes for demonstration purposes.
 */
public class DeviceGattAttributes {
    
    /**************** UUID information ****************/
    /* private database name */
    public static String UUID_SERVICE_ITDB_A = "6e400001-b5a3-f393-e0a9-e50e24dcca91";
    
    /* private database characteristics */
    public static String UUID_CHARACTERISTIC_ITDB_V01 = "6e400002-b5a3-f393-e0a9-e50e24dcca91";
    /**
     * The private service and characteristic constants are not keys in mAttributeMap, so lookup
     * returns the default name for each of them.
     */
    public static String UUID_CHARACTERISTIC_ITDB_V02 = "6e400003-b5a3-f393-e0a9-e50e24dcca91";
    public static String UUID_CHARACTERISTIC_ITDB_V03 = "6e400004-b5a3-f393-e0a9-e50e24dcca91";
    
    /* private database name */
    public static String UUID_SERVICE_QCDB_B = "00003000-0000-1000-8000-00805f9b34fb";
    
    /* private database characteristics */
    public static String UUID_CHARACTERISTIC_QCDB_V01 = "000020a6-0000-1000-8000-00805f9b34fb";
    
    /* service SIGS UUID */
    public static String SERVICE_GAP = "00001800-0000-1000-8000-00805f9b34fb";
    /**
     * SERVICE_GAP, SERVICE_GATT and the three characteristics below are the only values given
     * names, and they follow the Bluetooth base UUID layout.
     */
    public static String SERVICE_GATT = "00001801-0000-1000-8000-00805f9b34fb";

    /* characteristic SIGS UUID */
    public static String CHARACTERISTIC_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static String CHARACTERISTIC_APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";
    public static String CHARACTERISTIC_SERVICE_CHANGE = "00002a05-0000-1000-8000-00805f9b34fb";
    
    /* descriptor SIGS UUID */
    public static String DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    
    /**
     * Values are compared as exact strings, so a UUID written in uppercase or formatted
     * differently must be normalized before it can equal one of these.
     */
    public static String UUID_SERVICE_SIGS_A= "0000a00a-0000-1000-8000-00805f9b34fb";
    public static String UUID_SERVICE_SIGS_B= "0000a00b-0000-1000-8000-00805f9b34fb";
    public static String UUID_SERVICE_SIGS_C= "0000a00c-0000-0000-0123-456789abcdef";
    public static String UUID_SERVICE_SIGS_D= "0000a00d-0000-1000-8000-00805f9b34fb";
    public static String UUID_SERVICE_SIGS_E= "0000a00e-0000-1000-8000-00805f9b34fb";
    public static String UUID_SERVICE_SIGS_F= "0000a00f-0000-1000-8000-00805f9b34fb";
    
    public static String UUID_CHARACTERISTIC_SIGS_V01= "00000000-0000-0000-0000-00000000b001";
    public static String UUID_CHARACTERISTIC_SIGS_V02= "0000b002-0000-1000-8000-00805f9b34fb";
    public static String UUID_CHARACTERISTIC_SIGS_V03= "00000000-0000-0000-0000-00000000b003";
    public static String UUID_CHARACTERISTIC_SIGS_V04= "00000000-0000-0000-0000-00000000b004";
    public static String UUID_CHARACTERISTIC_SIGS_V05= "00000000-0000-0000-0000-00000000b005";
    public static String UUID_CHARACTERISTIC_SIGS_V06= "00000000-0000-0000-0000-00000000b006";
    public static String UUID_CHARACTERISTIC_SIGS_V07= "00000000-0000-0000-0000-00000000b007";
    public static String UUID_CHARACTERISTIC_SIGS_V08= "00000000-0000-0000-0000-00000000b008";
    public static String UUID_CHARACTERISTIC_SIGS_V09= "0000b009-0000-0000-0123-456789abcdef";
    public static String UUID_CHARACTERISTIC_SIGS_V10= "00000000-0000-0000-0000-00000000b00a";
    public static String UUID_CHARACTERISTIC_SIGS_V11= "0000b00b-0000-0000-0123-456789abcdef";
    public static String UUID_CHARACTERISTIC_SIGS_V12= "00000000-0000-0000-0000-00000000b00c";
    public static String UUID_CHARACTERISTIC_SIGS_V13= "00000000-0000-0000-0000-00000000b00d";
    public static String UUID_CHARACTERISTIC_SIGS_V14= "00000000-0000-0000-0000-00000000b00e";
    public static String UUID_CHARACTERISTIC_SIGS_V15= "00000000-0000-0000-0000-00000000b00f";
    public static String UUID_CHARACTERISTIC_SIGS_V16= "00000000-0000-0000-0000-00000000b010";
    public static String UUID_CHARACTERISTIC_SIGS_V17= "00000000-0000-0000-0000-00000000b011";
    
    public static String UUID_DESCRIPTOR_SIGS_V2D1= "00000000-0000-0000-0000-00000000b012";
    public static String UUID_DESCRIPTOR_SIGS_V2D2= "00000000-0000-0000-0000-00000000b013";
    public static String UUID_DESCRIPTOR_SIGS_V2D3= "00000000-0000-0000-0000-00000000b014";
    public static String UUID_DESCRIPTOR_SIGS_V5D4= "0000d5d4-0000-0000-0123-456789abcdef";
    public static String UUID_DESCRIPTOR_SIGS_V8D1= "00000000-0000-0000-0000-00000000b015";
    public static String UUID_DESCRIPTOR_SIGS_V8D2= "00000000-0000-0000-0000-00000000b016";
    public static String UUID_DESCRIPTOR_SIGS_V8D3= "00000000-0000-0000-0000-00000000b017";
    public static String UUID_DESCRIPTOR_SIGS_V9D2= "0000d9d2-0000-0000-0123-456789abcdef";
    public static String UUID_DESCRIPTOR_SIGS_V9D3= "0000d9d3-0000-0000-0123-456789abcdef";
    
    /* map container for attribute names */
    private static HashMap<String, String> mAttributeMap = new HashMap<String, String>();
    
    /**
     * initial attribute name table
     */
    static {
        // Keys are copied from the public fields when this block runs. Reassigning one of those
        // fields later does not change the key already stored, so lookup would still answer for
        // the old string.
        mAttributeMap.put(SERVICE_GAP, "GAP Service");
        mAttributeMap.put(SERVICE_GATT, "GATT Service");
        mAttributeMap.put(CHARACTERISTIC_DEVICE_NAME, "Device Name");
        mAttributeMap.put(CHARACTERISTIC_APPEARANCE, "Appearance");
        // HashMap.get matches keys by String.equals. lookup(CHARACTERISTIC_APPEARANCE, "Unknown")
        // returns "Appearance", while the same UUID in uppercase, UUID_SERVICE_ITDB_A or null each
        // return "Unknown".
        mAttributeMap.put(CHARACTERISTIC_SERVICE_CHANGE, "Service Change");
    }

    /**
     * search index from table
     * 
     * @param uuid - uuid value for search
     * @param defaultName - name returned if uuid is not in table
     * 
     * @return table name, if not find the default name
     */
    public static String lookup(String uuid, String defaultName) {
        
        /* search from table */
        String name = mAttributeMap.get(uuid);
        
        /* check return */
        return name == null ? defaultName : name;
    }
}
