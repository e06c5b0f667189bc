package com.e46.poke;

import android.content.Context;

/**
 * Prepares the OCR engine for screenshot recognition. ImageToMonster.ocrImage is disabled and
 * calls no engine, so there is nothing to prepare: screenshots come back not recognised.
 */
public class Tesseract {
    public static void init(Context context) {
    }
}
