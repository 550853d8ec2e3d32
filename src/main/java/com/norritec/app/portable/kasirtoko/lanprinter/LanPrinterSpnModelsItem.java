package com.norritec.app.portable.kasirtoko.lanprinter;

/**
 * A spinner row of the LAN printer settings: the name shown and the printer series or language
 * constant it stands for.
 */
public class LanPrinterSpnModelsItem {

    private String mModelName = "";
    private int mModelConstant = 0;

    public LanPrinterSpnModelsItem(String modelName, int modelConstant) {
        mModelName = modelName;
        mModelConstant = modelConstant;
    }

    public int getModelConstant() {
        return mModelConstant;
    }

    // The spinner shows toString().
    @Override
    public String toString() {
        return mModelName;
    }
}
