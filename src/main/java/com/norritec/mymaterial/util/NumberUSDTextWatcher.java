package com.norritec.mymaterial.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.norritec.mymaterial.widget.EditText;

/**
 * TextWatcher yang memformat angka di EditText dengan pemisah ribuan koma dan titik desimal,
 * misalnya 1234567.5 menjadi 1,234,567.5
 */
public class NumberUSDTextWatcher implements TextWatcher {

    private EditText mEditText;
    private boolean mFormatting = false;

    /**
     * Menyimpan EditText yang diformat
     * @param editText
     */
    public NumberUSDTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) return;
        String text = s.toString();
        String formatted = format(text);
        if (formatted.equals(text)) return;

        // Kursor dijaga pada jarak yang sama dari akhir teks
        int selection = mEditText.getSelectionEnd();
        int fromEnd = selection < 0 ? 0 : text.length() - selection;

        mFormatting = true;
        s.replace(0, s.length(), formatted);
        mFormatting = false;

        int position = s.length() - fromEnd;
        if (position < 0) position = 0;
        if (position > s.length()) position = s.length();
        mEditText.setSelection(position);
    }

    /**
     * "-1234567.50" menjadi "-1,234,567.50"; selain angka, tanda minus di depan dan titik pertama
     * dibuang. Teks kosong tetap kosong.
     */
    private static String format(String text) {
        if (text.length() == 0) return text;

        String sign = text.startsWith("-") ? "-" : "";
        int dot = text.indexOf('.');
        String intPart = (dot < 0 ? text : text.substring(0, dot)).replaceAll("[^0-9]", "");
        String decPart = dot < 0 ? "" : text.substring(dot + 1).replaceAll("[^0-9]", "");

        // Buang nol di depan, sisakan satu nol
        int i = 0;
        while (i < intPart.length() - 1 && intPart.charAt(i) == '0') i++;
        intPart = intPart.substring(i);
        if (intPart.length() == 0 && dot >= 0) intPart = "0";

        StringBuilder grouped = new StringBuilder();
        for (int j = 0; j < intPart.length(); j++) {
            if (j > 0 && (intPart.length() - j) % 3 == 0) grouped.append(',');
            grouped.append(intPart.charAt(j));
        }

        return sign + grouped + (dot < 0 ? "" : "." + decPart);
    }

}
