/*
 * Keeps terms and conditions texts read from an embedded file in a static map, and picks one for a
 * profile by its T&C group, payment channel and the handler's language.
 */
package com.solsatra.android2d.iap.purchase;

import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android2d.iap.PurchaseResultHandler;
import com.solsatra.android2d.iap.utils.ResourceStrings;

import java.util.Hashtable;
import java.util.Locale;

/** This class takes care of profiles Terms and Conditions */
public final class TncText {

    /**  Contains terms and conditions */
    private static Hashtable<String, String> tncMap = new Hashtable<String, String>();

    /** Gets Terms and Conditions from the given profile */
    public static String getTncText(Profile profile) {
        String language = PurchaseResultHandler.getLanguage().toLowerCase(Locale.US);
        String supportNumber = profile.supportNumber;
        String payment = profile.channel.equalsIgnoreCase("http") ? "http" : "psms";
        if (language.equals("ar")) {
            language = "en";
        }
        // Keys fall back from group and language, to the group in English, to group 0 in the
        // language, and then to group 0 in English; e.g. group 3, "http", "fr" tries
        // "3_tnc_http_fr" first. The last key is not checked, so a miss returns null.
        String memoryRow = profile.tncGroup + "_tnc_" + payment + "_" + language;
        if (!tncMap.containsKey(memoryRow)) {
            memoryRow = profile.tncGroup + "_tnc_" + payment + "_en";
            if (!tncMap.containsKey(memoryRow)) {
                memoryRow = "0_tnc_" + payment + "_" + language;
                if (!tncMap.containsKey(memoryRow)) {
                    memoryRow = "0_tnc_" + payment + "_en";
                }
            }
        }
        String tnc = tncMap.get(memoryRow);
        if (tnc != null) {
            // Fills the "<support_number>" placeholder and turns each escaped "\n" into a line
            // separator.
            return tnc.replace("<support_number>", supportNumber).replace("\\n", System.getProperty("line.separator"));
        }
        return tnc;
    }

    /** Loads Terms and Conditions from the embedded TNC file */
    public static void loadTnc() {
        byte[] data = ResourceStrings.readFile(PurchaseResultHandler.resolve(ResourceStrings.getString(R.string.k_EmbeddedTNCPath)));
        if (data != null) {
            String str = new String(data);
            // The map is cleared only when the file has content, so a missing or empty file keeps
            // earlier texts; each line splits at its first ';'.
            if (!str.equals("")) {
                String[] lines = str.split("\n");
                tncMap.clear();
                for (int i = 0; i < lines.length; i++) {
                    int index = lines[i].indexOf(";");
                    if (index != -1) {
                        tncMap.put(lines[i].substring(0, index), lines[i].substring(index + 1));
                    }
                }
            }
        }
    }
}
