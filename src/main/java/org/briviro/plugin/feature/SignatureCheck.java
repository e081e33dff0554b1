/*
 * Plugin that, on init, hashes the app's first signing certificate with SHA-1, Base64-encodes it
 * and compares it with the semicolon-separated SIGN entries of its config, recording a match in
 * four status flags. It then registers itself with MessageDispatcher, though its handleMessage
 * returns false for every message.
 */
package org.briviro.plugin.feature;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Message;

import com.common.core.plugin.Plugin;
import com.common.core.util.Base64Encoder;
import com.common.core.util.ConfigParser;

import java.security.MessageDigest;

import org.briviro.core.AppManager;
import org.briviro.core.MessageDispatcher;

public class SignatureCheck implements Plugin, MessageDispatcher.MessageHandler {
    public static final int MSG_SIGNATURE_ERROR = 1717986918;

    @Override
    public final boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public final void onDestroy() {
    }

    private String signatureDigest;
    /**
     * The flags start as unmatched and pending and flip together only when a configured entry
     * equals the digest.
     */
    private boolean signatureMatched = false;
    private boolean signatureVerified = false;
    private boolean signatureUnmatched = true;
    private boolean signatureCheckPending = true;

    @Override
    public final void init(String config) {
    	String expected = new ConfigParser(config).getValue("SIGN");

        try {
            // Compare the SHA-1 digest of the signing certificate with the configured ones
            Signature[] signs = AppManager.getActivity().getPackageManager().getPackageInfo(AppManager.getActivity().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            signatureDigest = Base64Encoder.encodeBytes(MessageDigest.getInstance("SHA-1").digest(signs[0].toByteArray()));
            // For example a SIGN value of "A;B" gives entries A and B; a second match just sets
            // the same flags again.
            String[] split = expected.split(";");
            for (int i = 0; i < split.length; i++) {
                if (split[i].equals(signatureDigest)) {
                    signatureMatched = true;
                    signatureVerified = true;
                    signatureUnmatched = false;
                    signatureCheckPending = false;
                }

            }
        } catch (Exception e) {
            // An empty signature array or unknown package ends up here, leaving the flags at their
            // starting values.
            e.printStackTrace();
        }
        // Registration happens even when the check threw.
        MessageDispatcher.addHandler(this);
    }

    @Override
    public final String getName() {
        return "SignatureCheck";
    }
}
