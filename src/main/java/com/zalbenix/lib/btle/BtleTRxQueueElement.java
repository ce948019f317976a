/*
 * Carries one queued GATT action: an action code, the object it acts on and an optional byte
 * value. Each field is set once in the constructor and only read afterwards.
 */
package com.zalbenix.lib.btle;

public class BtleTRxQueueElement {
    private int mAction;
    private Object mObject;
    private byte[] mValue;

    //for gatt action
    public final static int TRX_QUEUE_ACTION_READ_CHARACTERISTIC = 0x00;
    public final static int TRX_QUEUE_ACTION_WRITE_CHARACTERISTIC = 0x01;
    public final static int TRX_QUEUE_ACTION_READ_DESCRIPTOR = 0x02;
    public final static int TRX_QUEUE_ACTION_WRITE_DESCRIPTOR = 0x03;
    public final static int TRX_QUEUE_ACTION_REQUEST_MTU = 0x04;

    public final static int TRX_QUEUE_ACTION_EXECUTE_RELIABLE_WRITE = 0x05;


    public BtleTRxQueueElement(int action, Object object, byte[] value) {
        mAction = action;
        mObject = object;
        mValue = value;
    }

    /**
     * For actions with no payload; the value is stored as null.
     */
    public BtleTRxQueueElement(int action, Object object) {
        this(action, object, null);
    }


    public int getAction() {
        return mAction;
    }

    /**
     * Returned as Object, so a caller must cast it to the type that fits the action code.
     */
    public Object getObject() {
        return mObject;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by this element too.
     */
    public byte[] getValue() {
        return mValue;
    }
}
