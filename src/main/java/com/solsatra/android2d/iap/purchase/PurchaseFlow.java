/*
 * Starts a purchase. startPurchase first tries the fallback flow; otherwise resolveProfiles loads
 * the item catalog, terms, profiles and texts, matches profiles to the device operator number and
 * stores the resulting ShopData in the handler's store. buildResponse builds that ShopData from
 * the visible profiles, using buildSkuItem and buildItemData for each item and MessageText and
 * TncText for the wording. Two static flags record whether a flow runs and whether it is the
 * fallback one. The outcome reaches the handler either as showPurchase or as a result code
 * followed by finish.
 */
package com.solsatra.android2d.iap.purchase;

import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android2d.iap.PurchaseResultHandler;
import com.solsatra.android2d.iap.billing.BillingData;
import com.solsatra.android2d.iap.utils.DeviceInfo;
import com.solsatra.android2d.iap.utils.PurchaseReporter;
import com.solsatra.android2d.iap.utils.ResourceStrings;
import com.solsatra.android2d.iap.utils.ShopData;
import com.solsatra.android2d.iap.utils.ShopItem;

import java.util.ArrayList;
import java.util.Collections;

/** Purchase flow manager, implemented as a static class.
It uses ProfileStore to load and select profiles. */
public final class PurchaseFlow {
    /**
     * Ends true only after a fallback start or a resolution that found a visible profile;
     * startPurchase uses it to choose between showing the purchase and reporting a result.
     */
    private static boolean sFlowRunning = false;
    private static boolean sFlowFallback = false;

	public static void setFlowRunning(boolean running) {
		sFlowRunning = running;
    }

    /** Builds a new ShopData object from a list of profiles. */
    public static ShopData buildResponse(ArrayList<Profile> profiles) {
        ShopData response = new ShopData();
        Profile profile1 = profiles.get(0);
        if (profile1 != null) {
            response.revision = "99999";
            response.addText("tnc_title", MessageText.getText(profile1, 0));
            // Passing "ARM" makes text 0 come out in Arabic, whereas getText under Arabic yields
            // English.
            response.addText("tnc_title_shop", MessageText.formatText(profile1, 0, ResourceStrings.getString(R.string.k_ItemCash), "ARM"));
            response.addText("legal", MessageText.getText(profile1, 5));
            response.addText("direct_iap_tnc_title", MessageText.getText(profile1, 7));
            response.flowType = profile1.flowType;
            // The platform id is the app property, replaced by the saved record when that is
            // valid, with a fixed default when both are missing.
            String platformID = ResourceStrings.readAppProperty(ResourceStrings.getString(R.string.k_getJADPhoneModel));
            String tempID = PurchaseReporter.readRecord(ResourceStrings.getString(R.string.k_IAPSaveUpdatePlatformIdRMSName));
            if (ResourceStrings.isValid(tempID)) {
                platformID = tempID;
            }
            if (platformID == null) {
                platformID = "6686";
            }
            response.platformId = platformID;
            response.country = profile1.carrier.countryIso;
            // Each profile can add a cash item and a coin item, each only when the catalog has a
            // valid id for that type at the profile's itemIndex, so a profile adds zero, one or
            // two items.
            for (int i = 0; i < profiles.size(); i++) {
                Profile profile = profiles.get(i);
                String cash = ResourceStrings.getString(R.string.k_ItemCash).toLowerCase();
                if (ResourceStrings.isValid(ItemCatalog.getItemId(cash, Integer.parseInt(profile.itemIndex)))) {
                    response.addItem(buildSkuItem(profile, cash));
                }
                String coin = ResourceStrings.getString(R.string.k_ItemCoin).toLowerCase();
                if (ResourceStrings.isValid(ItemCatalog.getItemId(coin, Integer.parseInt(profile.itemIndex)))) {
                    response.addItem(buildSkuItem(profile, coin));
                }
            }
            // Then one item per catalog item type, using the profile the catalog finds for that
            // type and the catalog's own index rather than a profile's itemIndex.
            ArrayList<String> dynamicItemsList = ItemCatalog.getItemTypes();
            int i2 = 0;
            while (i2 < dynamicItemsList.size()) {
                String label = dynamicItemsList.get(i2);
                int code = ItemCatalog.getItemIndex(label);
                Profile profileItem = ItemCatalog.findProfile(label, profiles);
                ShopItem skuItem2 = new ShopItem();
                skuItem2.id = ItemCatalog.getItemId(label, code);
                skuItem2.setBillingData(buildItemData(profileItem, label));
                skuItem2.setType(label);
                skuItem2.paymentType = profileItem.getPaymentType();
                skuItem2.setProperty("name", ItemCatalog.getItemName(label, code));
                skuItem2.setProperty("amount", new StringBuilder(String.valueOf(ItemCatalog.getAmount(profileItem, label))).toString());
                skuItem2.setProperty("managed", ItemCatalog.getManaged(label, code));
                skuItem2.setProperty("tracking_uid", ItemCatalog.getTrackingUid(label, code));
                // This sets the id on the billing data already attached, so item and billing data
                // carry the same id.
                skuItem2.getBillingData().itemId = skuItem2.id;
                response.addItem(skuItem2);
                i2++;
            }
        }
        return response;
    }

    private static BillingData buildItemData(Profile profile, String type) {
        BillingData ar = android.support.v4.a.d.b(profile.getPaymentType());
        ar.serviceId = profile.serviceId;
        ar.shortCode = profile.shortCode;
        ar.priceText = profile.priceText;
        ar.price = new StringBuilder(String.valueOf(profile.price)).toString();
        ar.itemIndex = profile.itemIndex;
        ar.profileId = profile.profileId;
        ar.paymentInfo = profile.paymentInfo;
        ar.url = profile.url;
        ar.requestData = profile.requestData;
        ar.responseData = profile.responseData;
        ar.supportNumber = profile.supportNumber;
        // Text IDs used here: 1 for confirm, 6 for direct confirm, 2 for ok, 3 for later and 4 for
        // the footer, each resolved for the given item type.
        ar.addText("purchase_confirm", MessageText.getLocalizedText(profile, 1, type));
        ar.addText("direct_iap_purchase_confirm", MessageText.getLocalizedText(profile, 6, type));
        ar.addText("ok", MessageText.getLocalizedText(profile, 2, type));
        ar.addText("later", MessageText.getLocalizedText(profile, 3, type));
        ar.tncText = TncText.getTncText(profile);
        ar.footerText = MessageText.getLocalizedText(profile, 4, type);
        ar.flowType = profile.flowType;
        // Text 1 is split at the escaped "\n": "Buy?\nTap OK" gives "Buy?" above the buttons and
        // "Tap OK" below. With no break the lower text is "", and any third part is dropped.
        if (profile.flowType == 17) {
            String[] strArr = MessageText.getLocalizedText(profile, 1, type).replace("\\n", "@").split("@");
            ar.addText("purchase_confirm_above_buttons", strArr[0]);
            ar.addText("purchase_confirm_below_buttons", strArr.length >= 2 ? strArr[1] : "");
        }
        return ar;
    }

    private static ShopItem buildSkuItem(Profile profileItem, String modelType) {
        ShopItem skuItem = new ShopItem();
        // The type is lowercased before every catalog lookup. itemIndex must parse as an int, or
        // this throws.
        String modelType2 = modelType.toLowerCase();
        skuItem.id = ItemCatalog.getItemId(modelType2, Integer.parseInt(profileItem.itemIndex));
        skuItem.setBillingData(buildItemData(profileItem, modelType2));
        skuItem.setType(modelType2);
        skuItem.paymentType = profileItem.getPaymentType();
        skuItem.setProperty("name", ItemCatalog.getItemName(modelType2, Integer.parseInt(profileItem.itemIndex)));
        skuItem.setProperty("amount", new StringBuilder(String.valueOf(ItemCatalog.getAmount(profileItem, modelType2))).toString());
        skuItem.setProperty("managed", ItemCatalog.getManaged(modelType2, Integer.parseInt(profileItem.itemIndex)));
        skuItem.setProperty("tracking_uid", ItemCatalog.getTrackingUid(modelType2, Integer.parseInt(profileItem.itemIndex)));
        skuItem.getBillingData().itemId = skuItem.id;
        return skuItem;
    }

    /** Returns whether the purchase flow is running. */
    public static boolean isFlowRunning() {
        return sFlowRunning;
    }

    public static boolean isFlowFallback() {
        return sFlowFallback;
    }

    private static boolean resolveProfiles() {
        try {
            // Cleared first, so any early return leaves no flow marked as running.
            sFlowRunning = false;
            if (!ItemCatalog.load()) {
                return false;
            }
            TncText.loadTnc();
            ProfileStore instance = ProfileStore.getInstance();
            // Lists are rebuilt on each call, but selectedCarrier and selectedProduct are kept,
            // and they steer the matching below.
            ProfileStore.noMatch = false;
            instance.selectedProfiles.clear();
            instance.productNames.clear();
            instance.visibleProfiles.clear();
            String operatorNumber = DeviceInfo.getOperatorNumber();
            if (ResourceStrings.parseNumber(operatorNumber) == -1) {
                ProfileStore.noMatch = true;
            } else {
                // For "310260", operatorCode becomes 310260 and countryCode 310. Parsing the rest
                // throws when no digits follow the first three, and the catch turns that into
                // false.
                instance.operatorCode = Integer.parseInt(operatorNumber);
                instance.countryCode = Integer.parseInt(operatorNumber.substring(0, 3));
                Integer.parseInt(operatorNumber.substring(3));
                instance.matchedProfiles.clear();
                if (instance.selectedCarrier == null) {
                    instance.carrierNames.clear();
                }
                instance.productNames.clear();
                boolean foundOperator = false;
                // With a single carrier and product, every profile is visible and no product is
                // chosen.
                if (instance.isSingleCarrier()) {
                    instance.visibleProfiles.clear();
                    for (int i = 0; i < instance.allProfiles.size(); i++) {
                        instance.visibleProfiles.add(instance.allProfiles.get(i));
                    }
                    foundOperator = true;
                } else {
                    Profile prf;
                    Carrier carrier;
                    for (int i2 = 0; i2 < instance.allProfiles.size(); i2++) {
                        prf = instance.allProfiles.get(i2);
                        carrier = prf.carrier;
                        // Carrier names are gathered only while no carrier is chosen. A profile
                        // matches the chosen carrier by name, ignoring case, or, when none is
                        // chosen, if its carrier lists the device country code.
                        if (instance.selectedCarrier == null && !instance.carrierNames.contains(carrier.name)) {
                            instance.carrierNames.add(carrier.name);
                        }
                        if ((instance.selectedCarrier != null && instance.selectedCarrier.equalsIgnoreCase(carrier.name)) || (instance.selectedCarrier == null && carrier.countryCodes.contains(instance.countryCode))) {
                            foundOperator = true;
                            instance.matchedProfiles.add(prf);
                            ArrayList<Product> products = prf.products;
                            for (int j = 0; j < products.size(); j++) {
                                Product product = products.get(j);
                                if (!instance.productNames.contains(product.name)) {
                                    instance.productNames.add(product.name);
                                }
                            }
                        }
                    }
                    Collections.sort(instance.carrierNames, String.CASE_INSENSITIVE_ORDER);
                    Collections.sort(instance.productNames, String.CASE_INSENSITIVE_ORDER);
                    // The first match's carrier becomes the chosen one, so later resolutions match
                    // by name.
                    if (foundOperator) {
                        instance.selectedCarrier = instance.matchedProfiles.get(0).carrier.name;
                    }
                }
                if (foundOperator && !instance.isSingleCarrier()) {
                    String tempProd = null;
                    instance.selectedProfiles.clear();
                    boolean found = false;
                    int i3 = 0;
                    // Each matched profile contributes its first matching product: by name if a
                    // product is chosen, otherwise if its operator codes contain the device's.
                    // operatorCode takes that product's first code, and the last match's name
                    // becomes the chosen product.
                    while (i3 < instance.matchedProfiles.size()) {
                        Profile prf = instance.matchedProfiles.get(i3);
                        ArrayList<Product> products2 = prf.products;
                        int j2 = 0;
                        while (j2 < products2.size()) {
                            Product product2 = products2.get(j2);
                            ArrayList<Integer> tempOpCodes = product2.operatorCodes;
                            if ((instance.selectedProduct == null || !instance.selectedProduct.equalsIgnoreCase(product2.name)) && (instance.selectedProduct != null || tempOpCodes == null || !tempOpCodes.contains(instance.operatorCode))) {
                                j2++;
                            } else {
                                instance.selectedProfiles.add(prf);
                                tempProd = product2.name;
                                instance.operatorCode = tempOpCodes.get(0).intValue();
                                found = true;
                                break;
                            }
                        }
                        i3++;
                    }
                    if (found) {
                        instance.selectedProduct = tempProd;
                        instance.visibleProfiles.clear();
                        boolean hasOM = false;
                        boolean hasOther = false;
                        boolean hasPreferred = false;
                        // Profiles are sorted into preferred, Open Market by name, or other.
                        for (int i4 = 0; i4 < instance.selectedProfiles.size(); i4++) {
                            Profile profile = instance.selectedProfiles.get(i4);
                            if (profile.isPreferred()) {
                                hasPreferred = true;
                            } else if (profile.name.contains("Open Market")) {
                                hasOM = true;
                            } else {
                                hasOther = true;
                            }
                        }
                        // Preferred profiles hide the Open Market and other profiles
                        for (int i5 = 0; i5 < instance.selectedProfiles.size(); i5++) {
                            Profile profile2 = instance.selectedProfiles.get(i5);
                            // With no preferred profile, or only preferred ones, all stay visible;
                            // e.g. one preferred and one Open Market profile leaves only the
                            // preferred one.
                            if (!hasPreferred || (!hasOM && !hasOther)) {
                                instance.visibleProfiles.add(profile2);
                            } else if (profile2.isPreferred()) {
                                instance.visibleProfiles.add(profile2);
                            }
                        }
                    } else {
                        instance.visibleProfiles.clear();
                    }
                }
                for (int i6 = 0; i6 < instance.visibleProfiles.size(); i6++) {
                    instance.visibleProfiles.get(i6);
                }
            }
            // With no visible profile the result is false if the number was unusable or nothing
            // loaded; otherwise it is true with the flow not running, which startPurchase reports
            // as result 4.
            if (ProfileStore.getSelectedProfile() == null) {
                if (ProfileStore.noMatch) {
                    return false;
                }
                if (ProfileStore.getInstance().allProfiles.size() == 0) {
                    return false;
                }
                return true;
            }
            sFlowRunning = true;
            // Texts must load before buildResponse, whose MessageText calls read the text map.
            MessageText.loadTexts(true);
            PurchaseResultHandler.getStore().shopData = buildResponse(ProfileStore.getInstance().visibleProfiles);
            PurchaseResultHandler.getInventory().setCurrencyTypes(ResourceStrings.getString(R.string.k_ItemCash).toLowerCase(), ResourceStrings.getString(R.string.k_ItemCoin).toLowerCase());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the purchase: uses the fallback flow when it is available, otherwise
    resolves the profiles for the current carrier and product, then shows the
    purchase or reports the failure. */
    public static void startPurchase() {
        sFlowRunning = false;
        sFlowFallback = false;
        // A started fallback skips profile resolution and sets both flags.
        if (FallbackFlow.tryStart()) {
            sFlowRunning = true;
            sFlowFallback = true;
        } else if (!resolveProfiles()) {
            // A failed resolution reports result 11 and finishes with -6.
            PurchaseResultHandler.setResult(11);
            PurchaseResultHandler.finish(-6);
            return;
        }
        // Resolution can succeed without a visible profile, which leaves the flag false; that case
        // reports result 4 and finishes with 0.
        if (sFlowRunning) {
            sFlowRunning = true;
            PurchaseResultHandler.showPurchase();
            return;
        }
        PurchaseResultHandler.setResult(4);
        PurchaseResultHandler.finish(0);
    }

    /** Resets the running and fallback flags. */
    public static void resetFlow() {
        sFlowFallback = false;
        sFlowRunning = false;
    }
}
