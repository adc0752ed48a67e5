package com.telmevo.pcf.core;

/**
 * This listens to the status update
 */
public interface IStatusListener {

    /**
     * Receives status changes as text, tagged by device id and a numeric type.
     */
    public void onStatusUpdate(String deviceId, int type, String status);

}
