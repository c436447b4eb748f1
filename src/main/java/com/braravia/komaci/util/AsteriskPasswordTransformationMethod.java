/*
 * Masks password text with asterisks by wrapping the source in a CharSequence that keeps its
 * length but returns '*' for every index, so each character shows as an asterisk.
 */
package com.braravia.komaci.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PasswordCharSequence(source);
    }

    /**
     * The view holds only this wrapper; reads of length pass through to the live source, while
     * every character read returns '*'.
     */
    private class PasswordCharSequence implements CharSequence {
        private CharSequence mSource;

        PasswordCharSequence(CharSequence source){
            mSource = source;
        }

        @Override
        public int length() {
            return mSource.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Sub-ranges are wrapped again, so text taken out of any part of the field stays
            // masked.
            return new PasswordCharSequence(mSource.subSequence(start, end));
        }

        @Override
        public char charAt(int index) {
            return '*';
        }
    }
}
