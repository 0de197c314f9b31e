/*
 * Holds one controllable output as a mutable name, ID, on/off state and order value, plus the
 * fixed IDs the rest of the app uses to tell outputs apart.
 */
package com.melvinex.function;

public class Function {

    /**
     * Also the value an entry gets when FunctionSetting.load finds no stored ID for it.
     */
    public static final int ID_UNKNOWN = 0;
    public static final int ID_LIGHT_GROUP1 = 18;
    public static final int ID_ELECTRIC_SLIDE1 = 13;
    public static final int ID_SLIDE2 = 14;
    public static final int ID_SLIDE3 = 15;
    public static final int ID_SLIDE4 = 16;
    public static final int ID_SLIDE5 = 17;
    public static final int ID_AWNING1 = 10;

    public static final int ID_AWNING2 = 11;
    /**
     * State values 0 and 1; neither the constructor nor setState checks the int it is given.
     */
    public static final int BUTTON_STATE_OFF = 0;
    public static final int BUTTON_STATE_ON = 1;


    private String mstrName;
    private int mnId;
    private int mnState;
    /**
     * Not set by the constructor, so it stays 0 until setOrder is called.
     */
    private int mnOrder;

    public Function(String strName, int nId, int nState) {
        mstrName = strName;
        mnId = nId;
        mnState = nState;
    }

    public String getName() {
        return mstrName;
    }

    public void setName(String strName) {
        mstrName = strName;
    }

    public int getID() {
        return mnId;
    }

    public void setID(int nID) {
        mnId = nID;
    }

    public int getState() {
        return mnState;
    }

    public void setState(int nState) {
        mnState = nState;
    }

    public int getOrder() {
        return mnOrder;
    }

    public void setOrder(int nOrder) {
        mnOrder = nOrder;
    }
}
