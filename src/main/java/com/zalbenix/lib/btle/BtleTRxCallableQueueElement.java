/*
 * Carries one callback result between a listener and a waiting call(): an optional payload object
 * plus an error code that stays null unless set.
 */
package com.zalbenix.lib.btle;

public class BtleTRxCallableQueueElement
{
    private Object mObject;
    private Integer mErrorCode;

    public BtleTRxCallableQueueElement(Object object)
    {
        mObject = object;
    }

    public Object getObject()
    {
        return mObject;
    }

    public Integer getErrorCode()
    {
        return mErrorCode;
    }

    public void setErrorCode(Integer errorCode)
    {
        mErrorCode = errorCode;
    }
}
