/*
 * Keeps the single in-memory list of Function entries and persists it in the same "AppSetting"
 * preferences file that BaseInfo uses, one group of indexed keys per entry. getSetting fills the
 * list on first use, taking it from memory if already populated, else from preferences, else from
 * eight defaults. save and load both reach the file through BaseInfo.getContext, so they must run
 * after BaseInfo.init.
 */
package com.melvinex.function;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class FunctionSetting {

    private static FunctionSetting sThis = null;
    /**
     * getSetting hands out this same list object, so changes a caller makes to it change the
     * shared state; nothing reaches disk until save.
     */
    private ArrayList<Function> mlstFunction = new ArrayList<Function>();

    public static FunctionSetting getInstance() {
        if (sThis == null) {
            sThis = new FunctionSetting();
        }
        return sThis;
    }

    private FunctionSetting() {
    }

    /**
     * Example on a fresh install: the list is empty and load finds FunctionCount 0, so the eight
     * defaults are installed and returned; they are not saved here.
     */
    public ArrayList<Function> getSetting() {
        ArrayList<Function> currentLst = mlstFunction;
        if (!mlstFunction.isEmpty()) {
            currentLst = mlstFunction;
        } else if (load()) {
            currentLst = mlstFunction;
        } else {
            setDefaultSetting();
            currentLst = mlstFunction;
        }
        return currentLst;
    }

    /**
     * Copies the element references into the internal list in order, replacing its previous
     * contents.
     */
    public void setSetting(ArrayList<Function> lst) {
        mlstFunction.clear();
        for (int i = 0; i < lst.size(); i++) {
            mlstFunction.add(lst.get(i));
        }
    }

    /**
     * Index order matches BaseInfo.getFunctionID slots 0 to 7; every entry starts on, with order
     * 0.
     */
    public void setDefaultSetting() {
        mlstFunction.clear();
        mlstFunction.add(new Function("Light", Function.ID_LIGHT_GROUP1, Function.BUTTON_STATE_ON));
        mlstFunction.add(new Function("Motor1", Function.ID_ELECTRIC_SLIDE1, Function.BUTTON_STATE_ON));
        mlstFunction.add(new Function("Motor2", Function.ID_SLIDE2, Function.BUTTON_STATE_ON));
        mlstFunction.add(new Function("Motor3", Function.ID_SLIDE3, Function.BUTTON_STATE_ON));
        mlstFunction.add(new Function("Motor4", Function.ID_SLIDE4, Function.BUTTON_STATE_ON));
        mlstFunction.add(new Function("Motor5", Function.ID_SLIDE5, Function.BUTTON_STATE_ON));
        mlstFunction.add(new Function("Motor6", Function.ID_AWNING1, Function.BUTTON_STATE_ON));
        mlstFunction.add(new Function("Motor7", Function.ID_AWNING2, Function.BUTTON_STATE_ON));
    }

    public void save() {

        SharedPreferences set = BaseInfo.getContext().getSharedPreferences(BaseInfo.APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = set.edit();

        final String[] strTag = {"FunName", "FunId", "FunState", "FunOrder"};
        int i = 0;
        for (i = 0; i < mlstFunction.size(); i++) {
            Function fun = mlstFunction.get(i);
            // Keys are the tag plus the index, such as FunName0 and FunId0 for the first entry.
            edit.putString(strTag[0] + i, fun.getName());
            edit.putInt(strTag[1] + i, fun.getID());
            edit.putInt(strTag[2] + i, fun.getState());
            edit.putInt(strTag[3] + i, fun.getOrder());
        }
        // Written in the same commit as the entries; keys left by a longer earlier save stay in
        // the file, but load ignores indexes at or beyond this count.
        edit.putInt("FunctionCount", mlstFunction.size());
        edit.commit();
    }

    public boolean load() {
        final String[] strTag = {"FunName", "FunId", "FunState", "FunOrder"};
        boolean bIsLoaded = false;

        SharedPreferences set = BaseInfo.getContext().getSharedPreferences(BaseInfo.APP_SETTING, Context.MODE_PRIVATE);
        int nCount = set.getInt("FunctionCount", 0);
        // A count of 0 leaves the current list untouched and returns false, which makes getSetting
        // fall back to the defaults.
        if (nCount != 0) {
            mlstFunction.clear();
            int i = 0;
            for (i = 0; i < nCount; i++) {
                // Missing keys read as an empty name and 0 values, so an absent ID becomes
                // Function.ID_UNKNOWN.
                String strName = set.getString(strTag[0] + i, "");
                int nID = set.getInt(strTag[1] + i, 0);
                int nState = set.getInt(strTag[2] + i, 0);
                int nOrder = set.getInt(strTag[3] + i, 0);
                Function fun = new Function(strName, nID, nState);
                fun.setOrder(nOrder);
                mlstFunction.add(fun);
            }
            bIsLoaded = true;
        }
        return bIsLoaded;
    }

    /**
     * Linear search that returns the first entry with this ID, or null if none matches; it
     * searches only what is already in memory.
     */
    public Function getFunction(int nID) {
        for (int i = 0; i < mlstFunction.size(); i++) {
            if (nID == mlstFunction.get(i).getID()) {
                return mlstFunction.get(i);
            }
        }
        return null;
    }

}
