package com.soldetra.soldetra.ui.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class TextViewUtils {
    /**
     * Drops one code point at a time from the end until the UTF-8 form fits in len bytes, so a
     * surrogate pair is never split. For "héllo" (6 bytes) and len 5, the result is "héll". Each
     * round re-encodes the whole string.
     */
    public static String truncateUtf8(String s, int len) {
        do {
            byte[] bytes = null;
            try {
                bytes = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            if (bytes.length <= len) {
                return s;
            }

            s = s.substring(0, s.offsetByCodePoints(s.length(), -1));
        } while (s.length() > 0);

        return "";
    }

    public static int utf8Length(String s) {
        // -1 would signal a missing UTF-8 charset, which the platform always provides.
        int length = -1;
        try {
            length = s.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
        }

        return length;
    }

    public static void setPasswordHidden(@NonNull EditText editText, boolean hidden) {
        // Swapping the transformation method resets the cursor, so the selection is saved and
        // restored around it.
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();

        // hidden true masks the text; false shows it plain.
        if (hidden) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        editText.setSelection(selectionStart, selectionEnd);
    }

    public static void copyToClipboard(@NonNull TextView tv) {
        ClipboardManager clipboardManager = (ClipboardManager) tv.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, tv.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
    }
}
