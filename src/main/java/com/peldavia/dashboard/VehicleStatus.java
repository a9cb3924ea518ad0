package com.peldavia.dashboard;

/**
 * One text frame from the car, as parseVehicleStatus fills it. A field missing from the frame
 * keeps its default.
 */
public class VehicleStatus {
    /**
     * Numbers missing from the frame stay 0.
     */
    public int speed;
    public int range;
    public int batteryLevel;
    public int lightMode;
    public int fogLight;
    public int hazardLight;
    public int leftTurnLight;
    public int rightTurnLight;
    public int frontTrunkOpen;
    public int rearTrunkOpen;
    /**
     * Text fields missing from the frame stay null, so readers must allow for null.
     */
    public String gear;
    public String doorStates;
    public String seatBeltStates;
}
