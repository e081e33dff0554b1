/*
 * Dialog click listener that calls AppManager.quit on any button press, whatever dialog or button
 * is passed, and keeps the SignatureCheck given at construction.
 */
package org.briviro.plugin.feature;

import android.content.DialogInterface;

import org.briviro.core.AppManager;

final class SignatureCheck$1 implements DialogInterface.OnClickListener {

    final SignatureCheck check;

    SignatureCheck$1(SignatureCheck SignatureCheck) {
        check = SignatureCheck;
    }

    @Override
    public final void onClick(DialogInterface dialogin, int i) {
        AppManager.quit();
    }
}
