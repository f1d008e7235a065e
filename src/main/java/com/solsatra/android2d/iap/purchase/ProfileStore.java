/*
 * Keeps one shared store of billing profiles. The first getInstance call builds it by reading,
 * checking and decrypting an embedded file, with one profile per line. PurchaseFlow then fills the
 * matched, selected and visible lists and the carrier and product choices held here, and
 * getSelectedProfile returns the first visible profile.
 */
package com.solsatra.android2d.iap.purchase;

import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android2d.iap.PurchaseResultHandler;
import com.solsatra.android2d.iap.utils.Crypto;
import com.solsatra.android2d.iap.utils.ResourceStrings;

import java.util.ArrayList;
import java.util.HashSet;

/** Loads the embedded profiles once and keeps the carrier, product and
profile selections made from them. */
public final class ProfileStore {
    /**
     * PurchaseFlow sets this when the operator number is not numeric, which makes resolution fail
     * rather than report no profile.
     */
    static boolean noMatch = false;
    private static ProfileStore sInstance = null;
    ArrayList<Profile> allProfiles = null;
    ArrayList<Profile> matchedProfiles = null;
    /**
     * countryCode holds the first three digits of the operator number. operatorCode starts as the
     * whole number and is then replaced by the chosen product's first operator code.
     */
    int countryCode = -1;
    ArrayList<String> carrierNames = null;
    ArrayList<Profile> selectedProfiles = null;
    /**
     * Carrier and product choices persist between resolutions. Once they are set, matching uses
     * the carrier name instead of the country code and the product name instead of the operator
     * code.
     */
    String selectedCarrier = null;
    String selectedProduct = null;
    ArrayList<Profile> visibleProfiles = null;
    ArrayList<String> productNames = null;
    int operatorCode = -1;

    public ProfileStore() {
        this.allProfiles = new ArrayList<>();
        this.matchedProfiles = new ArrayList<>();
        this.selectedProfiles = new ArrayList<>();
        new HashSet<>();
        this.visibleProfiles = new ArrayList<>();
        this.carrierNames = new ArrayList<>();
        this.productNames = new ArrayList<>();
    }

    public static ProfileStore getInstance() {
        if (sInstance == null) {
            sInstance = new ProfileStore();
            // Profiles that parse to null are skipped. An exception stops loading and keeps
            // whatever was parsed so far, and because the instance is already cached, the file is
            // not read again.
            sInstance.allProfiles.clear();
            try {
                byte[] data = ResourceStrings.readFile(PurchaseResultHandler.resolve(ResourceStrings.getString(R.string.k_EmbeddedProfilesPath)));
                if (data != null) {
                    ResourceStrings.checkFile(PurchaseResultHandler.resolve(ResourceStrings.getString(R.string.k_EmbeddedProfilesPath)));
                    byte[] dataDecypted = Crypto.decrypt(data, PurchaseResultHandler.resolve(ResourceStrings.getString(R.string.k_kdefaultKey)));
                    if (dataDecypted != null) {
                        String str = new String(dataDecypted);
                        new StringBuilder("Embedded profile str: ").append(str);
                        if (!str.equals("")) {
                            String[] lines = str.split("\n");
                            for (int i = 0; i < lines.length; i++) {
                                Profile profileData = Profile.parse(lines[i]);
                                if (profileData != null) {
                                    sInstance.allProfiles.add(profileData);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return sInstance;
    }

    public static Profile getSelectedProfile() {
        ArrayList<Profile> profiles = getInstance().visibleProfiles;
        if (profiles == null || profiles.size() <= 0) {
            return null;
        }
        return profiles.get(0);
    }

    /** True when all profiles share one carrier, one product and the billing mode kind of the first one. */
    boolean isSingleCarrier() {
        boolean single = true;
        int firstMode = 0;
        String lastCarrierName = null;
        String lastProductName = null;
        for (int i = 0; i < this.allProfiles.size(); i++) {
            String productName;
            Profile profile = this.allProfiles.get(i);
            String carrierName = profile.carrier.name;
            ArrayList<Product> products = profile.products;
            // The product label is the single product's name, otherwise "Open Market" if the
            // profile name contains that, otherwise "Other carriers".
            if (products.size() == 1) {
                productName = products.get(0).name;
            } else if (profile.name.contains("Open Market")) {
                productName = "Open Market";
            } else {
                productName = "Other carriers";
            }
            // Each profile is compared with the previous one. A change of carrier or label
            // (ignoring case), or a billing mode whose zero-ness differs from the first profile's,
            // returns false; an empty list gives true.
            if (lastCarrierName != null && lastProductName != null) {
                if (carrierName.equalsIgnoreCase(lastCarrierName) && productName.equalsIgnoreCase(lastProductName)) {
                    if ((firstMode == 0 && profile.getBillingMode() != 0) || (firstMode != 0 && profile.getBillingMode() == 0)) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                firstMode = profile.getBillingMode();
            }
            lastCarrierName = carrierName;
            lastProductName = productName;
        }
        return single;
    }
}
