/*
 * Persists named settings as strings through AppConfigsDS, opening a new data source for every
 * read, write or delete and closing it afterwards. Booleans are stored as "true"/"false", and
 * integers as decimal text that strToInt parses back. On top of that it keeps four transaction
 * counters: sell, rsell, buy and rbuy. Their get...Number methods increment and save the counter
 * and return a prefixed eight-digit number, while the position methods read or overwrite the raw
 * counter.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.Context;

public class AppConfigs {
    Context mContext;

    public AppConfigs(Context context) {
        mContext = context;
    }

    public void delete(String name) {
        AppConfigsDS ds = new AppConfigsDS(mContext);
        ds.open();
        ds.delete(name);
        ds.close();
    }

    public void saveString(String name, String value) {
        AppConfigsDS ds = new AppConfigsDS(mContext);
        ds.open();
        ds.save(name, value);
        ds.close();
    }

    public String getString(String name, String def) {
        AppConfigsDS ds = new AppConfigsDS(mContext);
        ds.open();
        String value = ds.get(name, def);
        ds.close();
        // Both the stored value and the default are trimmed before they are returned.
        return value.trim();
    }

    public void saveBoolean(String name, boolean value) {
        String val = value ? "true" : "false";
        AppConfigsDS ds = new AppConfigsDS(mContext);
        ds.open();
        ds.save(name, val);
        ds.close();
    }

    public boolean getBoolean(String name, boolean def) {
        String defval = def ? "true" : "false";
        AppConfigsDS ds = new AppConfigsDS(mContext);
        ds.open();
        String value = ds.get(name, defval);
        ds.close();
        // Only the exact text "true" gives true; any other stored value, including "true" with
        // surrounding spaces, gives false.
        return value.equals("true") ? true : false;
    }

    public void saveInteger(String name, int value) {
        saveString(name, String.valueOf(value));
    }

    public int getInteger(String name, int def) {
        return strToInt(getString(name, String.valueOf(def)));
    }

    /**
     * Increments and saves the counter before formatting, so the first call on a missing name
     * returns 1. With length 4, a stored 7 returns "0008"; numbers longer than length are returned
     * unpadded.
     */
    public String getIncString(String name, int length) {
        int val = getInteger(name, 0);
        val++;
        saveInteger(name, val);
        String str = String.valueOf(val);
        int size = str.length();
        if (length >= size) {
            int dif = length - size;
            String add = "";
            for (int j = 0; j < dif; j++) {
                add += "0";
            }
            str = add + str;
        }
        return str;
    }

    /**
     * Same zero-padding as getIncString, but it reads without incrementing, so it returns the
     * number last handed out.
     */
    public String lastIncString(String name, int length) {
        String str = String.valueOf(getInteger(name, 0));
        int size = str.length();
        if (length >= size) {
            int dif = length - size;
            String add = "";
            for (int j = 0; j < dif; j++) {
                add += "0";
            }
            str = add + str;
        }
        return str;
    }

    public String getSellNumber(String prefix) {
        int num = getInteger("SELL_cfg_number_start", 0);
        // A configured start of 100 becomes 99, so the first call moves the counter from 0 to 1
        // and yields prefix + "00000100". A start of 0 simply counts from 1.
        num = (num > 0) ? num - 1 : num;
        int val = getInteger("TRANSACTION_NUMBER_SELL", 0);
        val++;
        saveInteger("TRANSACTION_NUMBER_SELL", val);
        String str = String.valueOf(num + val);
        int length = 8;
        int size = str.length();
        if (length >= size) {
            int dif = length - size;
            String add = "";
            for (int j = 0; j < dif; j++) {
                add += "0";
            }
            str = add + str;
        }
        return prefix + str;
    }

    public String getSellNumberPosition() {
        return String.valueOf(getInteger("TRANSACTION_NUMBER_SELL", 0));
    }

    public void setSellNumberPosition(String position) {
        // Overwriting the counter sets where numbering resumes: with a start of 100 and position
        // "5", the next getSellNumber returns 99 + 6 = 105.
        saveInteger("TRANSACTION_NUMBER_SELL", strToInt(position));
    }

    public String getRsellNumber(String prefix) {
        // Same numbering as getSellNumber, using the RSELL start and counter keys.
        int num = getInteger("RSELL_cfg_number_start", 0);
        num = (num > 0) ? num - 1 : num;
        int val = getInteger("TRANSACTION_NUMBER_RSELL", 0);
        val++;
        saveInteger("TRANSACTION_NUMBER_RSELL", val);
        String str = String.valueOf(num + val);
        int length = 8;
        int size = str.length();
        if (length >= size) {
            int dif = length - size;
            String add = "";
            for (int j = 0; j < dif; j++) {
                add += "0";
            }
            str = add + str;
        }
        return prefix + str;
    }

    public String getRsellNumberPosition() {
        return String.valueOf(getInteger("TRANSACTION_NUMBER_RSELL", 0));
    }

    public void setRsellNumberPosition(String position) {
        saveInteger("TRANSACTION_NUMBER_RSELL", strToInt(position));
    }

    public String getBuyNumber(String prefix) {
        // Same numbering as getSellNumber, using the BUY start and counter keys.
        int num = getInteger("BUY_cfg_number_start", 0);
        num = (num > 0) ? num - 1 : num;
        int val = getInteger("TRANSACTION_NUMBER_BUY", 0);
        val++;
        saveInteger("TRANSACTION_NUMBER_BUY", val);
        String str = String.valueOf(num + val);
        int length = 8;
        int size = str.length();
        if (length >= size) {
            int dif = length - size;
            String add = "";
            for (int j = 0; j < dif; j++) {
                add += "0";
            }
            str = add + str;
        }
        return prefix + str;
    }

    public String getBuyNumberPosition() {
        return String.valueOf(getInteger("TRANSACTION_NUMBER_BUY", 0));
    }

    public void setBuyNumberPosition(String position) {
        saveInteger("TRANSACTION_NUMBER_BUY", strToInt(position));
    }

    public String getRbuyNumber(String prefix) {
        // Same numbering as getSellNumber, using the RBUY start and counter keys.
        int num = getInteger("RBUY_cfg_number_start", 0);
        num = (num > 0) ? num - 1 : num;
        int val = getInteger("TRANSACTION_NUMBER_RBUY", 0);
        val++;
        saveInteger("TRANSACTION_NUMBER_RBUY", val);
        String str = String.valueOf(num + val);
        int length = 8;
        int size = str.length();
        if (length >= size) {
            int dif = length - size;
            String add = "";
            for (int j = 0; j < dif; j++) {
                add += "0";
            }
            str = add + str;
        }
        return prefix + str;
    }

    public String getRbuyNumberPosition() {
        return String.valueOf(getInteger("TRANSACTION_NUMBER_RBUY", 0));
    }

    public void setRbuyNumberPosition(String position) {
        saveInteger("TRANSACTION_NUMBER_RBUY", strToInt(position));
    }

    /**
     * Deletes every row, counters included, so all numbering restarts from its start value; clear
     * does exactly the same.
     */
    public void reset() {
        AppConfigsDS ds = new AppConfigsDS(mContext);
        ds.open();
        ds.empty();
        ds.close();
    }

    public void clear() {
        AppConfigsDS ds = new AppConfigsDS(mContext);
        ds.open();
        ds.empty();
        ds.close();
    }

    private int strToInt(String number) {
        int result = 0;
        try {
            // Every non-digit is stripped before parsing, so "1.500 pcs" gives 1500 and "-5" gives
            // 5. Text with no digits, or more digits than fit in an int, throws
            // NumberFormatException and yields 0.
            result = Integer.parseInt(number.replaceAll("[\\D]", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

}
