/*
 * Holds a map of localized dialog strings read from an embedded text file and turns them into
 * finished messages for a billing profile. loadTexts fills the shared static map. formatText then
 * resolves a text ID in two steps: it first picks a row of keys for the profile's text group and
 * language, then looks the chosen key up again in the same map to get a template, which it fills
 * with price, item and payment values. getCarrierCode stands apart and maps a profile's dial code,
 * country and name to an operator code through ordered rules.
 */
package com.solsatra.android2d.iap.purchase;

import com.solsatra.android.GAND.GloftWZMR.R;
import com.solsatra.android2d.iap.PurchaseResultHandler;
import com.solsatra.android2d.iap.utils.ResourceStrings;

import java.util.Hashtable;
import java.util.Locale;

/** This class takes care of Localized Texts for the confirm purchase dialog */
public final class MessageText {

    /** Localized text map */
    private static Hashtable<String, String> textMap = new Hashtable<String, String>();

    /** Loads the localized texts from the embedded text file */
    public static void loadTexts(boolean loadingFromFile) {
        byte[] data = ResourceStrings.readFile(PurchaseResultHandler.resolve(ResourceStrings.getString(R.string.k_EmbeddedFlowTextPath)));
        if (data != null) {
            String[] s = new String(data).split("\n");
            if (s != null) {
                int i = 0;
                while (i < s.length) {
                    // A line splits at its first ';' only, so "8_EN;a;b" stores key "8_EN" with
                    // value "a;b"; lines without ';' are skipped and a null read adds nothing.
                    int index = s[i].indexOf(';');
                    if (index != -1) {
                        textMap.put(new String(s[i].substring(0, index)), new String(s[i].substring(index + 1)));
                    }
                    i++;
                }
            }
        }
        // With true this only asks ProfileStore for the selected profile, which builds the store
        // on first use, and drops the result; with false it notifies FallbackFlow with state 0.
        if (loadingFromFile) {
            ProfileStore.getSelectedProfile();
        } else {
            FallbackFlow.notifyState(0);
        }
    }

    /** Returns the operator code for the profile's carrier and country, or 8 when none matches */
    public static int getCarrierCode(Profile profile) {
        try {
            int antiFraudOpCode = 23;
            String lowerCase = profile.name.toLowerCase();
            // The area key joins dial code and ISO country, e.g. "33:FR". Rules run top to bottom
            // and the first hit wins, so a name containing "open market" with area "420:CZ" gives
            // 38 and never reaches the later CZ rule.
            String carrierArea = profile.carrier.dialCode + ":" + profile.carrier.countryIso;
            if (lowerCase.indexOf("open market") != -1) {
                if (carrierArea.equals("90:TR")) {
                    return 3;
                }
                if (carrierArea.equals("33:FR")) {
                    return 6;
                }
                if (carrierArea.equals("420:CZ")) {
                    return 38;
                }
                if (carrierArea.equals("359:BG")) {
                    return 28;
                }
                if (carrierArea.equals("381:RS")) {
                    return 29;
                }
                if (carrierArea.equals("40:RO")) {
                    return 30;
                }
                if (carrierArea.equals("36:HU")) {
                    return 31;
                }
                if (carrierArea.equals("421:SK")) {
                    return 32;
                }
                if (carrierArea.equals("387:BA")) {
                    return 33;
                }
                if (carrierArea.equals("385:HR")) {
                    return 34;
                }
                if (carrierArea.equals("386:SI")) {
                    return 35;
                }
                if (carrierArea.equals("380:UA")) {
                    return 36;
                }
            }
            if (carrierArea.equals("48:PL")) {
                return 20;
            }
            if (carrierArea.equals("62:ID")) {
                return lowerCase.indexOf("telkomsel") != -1 ? 11 : 24;
            }
            if (carrierArea.equals("61:AU") && lowerCase.indexOf("vodafone") != -1) {
                return 16;
            }
            if (carrierArea.equals("55:BR")) {
                return 15;
            }
            if (carrierArea.equals("46:SE")) {
                return 18;
            }
            if (carrierArea.equals("94:LK")) {
                return 22;
            }
            // Every clause needs area "7:RU"; any one of the four lowercased name substrings then
            // gives 23.
            if ((carrierArea.equals("7:RU") && lowerCase.indexOf("beeline") != -1) || (carrierArea.equals("7:RU") && lowerCase.indexOf("megafon") != -1)
                    || (carrierArea.equals("7:RU") && lowerCase.indexOf("mts") != -1) || (carrierArea.equals("7:RU") && lowerCase.indexOf("tele2") != -1)) {
                return antiFraudOpCode;
            }
            if (carrierArea.equals("420:CZ") && lowerCase.indexOf("t-mobile") != -1) {
                return 19;
            }
            if (carrierArea.equals("59:DT") && lowerCase.indexOf("orange") != -1) {
                return 25;
            }
            if (carrierArea.equals("44:GB") && lowerCase.indexOf("orange") != -1) {
                return 26;
            }
            if (carrierArea.equals("44:GB") && lowerCase.indexOf("t-mobile") != -1) {
                return 26;
            }
            // The channel is compared case-sensitively, unlike the name; e.g. "44:GB" on "SMS"
            // gives 10 unless a GB name rule above already returned 26.
            if (profile.channel.equals("SMS")) {
                if (carrierArea.equals("49:DE") || carrierArea.equals("43:AT")) {
                    return 2;
                }
                if (carrierArea.equals("45:DK")) {
                    return 4;
                }
                if (carrierArea.equals("91:IN")) {
                    return 7;
                }
                if (carrierArea.equals("34:ES")) {
                    return 0;
                }
                if (carrierArea.equals("44:GB") || carrierArea.equals("353:IE")) {
                    return 10;
                }
                if (carrierArea.equals("58:VE")) {
                    return 12;
                }
                if (carrierArea.equals("389:MK")) {
                    return 21;
                }
                if (carrierArea.equals("66:TH")) {
                    return 27;
                }
            }
            if (carrierArea.equals("34:ES") && profile.channel.equals("HTTP")) {
                // Flow type 17 is checked before the name substrings, so such a Spanish HTTP
                // profile gets 17 whatever its name.
                if (profile.flowType == 17) {
                    return 17;
                }
                if (lowerCase.indexOf("movistar") != -1) {
                    return 13;
                }
                if (lowerCase.indexOf("vodafone") != -1) {
                    return 9;
                }
            }
            if (carrierArea.equals("961:LB")) {
                return 37;
            }
            if (carrierArea.equals("33:FR") && profile.channel.equals("HTTP") && lowerCase.indexOf("http bouygues fr") != -1) {
                return 39;
            }
        } catch (Exception e) {
        }
        // Returned when no rule matches and also when any access above throws, since the catch
        // swallows it.
        return 8;
    }

    /** Gets the formatted text for the given text ID and the given profile. */
    public static String getText(Profile profile, int textId) {
        return getLocalizedText(profile, textId, ResourceStrings.getString(R.string.k_ItemCash));
    }

    public static String getLocalizedText(Profile profile, int textId, String object) {
        return formatText(profile, textId, object, PurchaseResultHandler.getLanguage());
    }

    /**
     * Throws if preferredLanguage or object is null, and returns "" for a null profile. The loop
     * runs at most twice and carries the language already chosen, overrides included, into the
     * second pass.
     */
    public static String formatText(Profile profile, int textId, String object, String preferredLanguage) {
        // A missing direct purchase text (6) falls back to the purchase confirmation text (1)
        while (textMap != null && profile != null) {
            String memoryRow;
            String languageShort = preferredLanguage;
            // Arabic becomes English for IDs 0, 1, 2, 3, 6 and 7, while "ARM" becomes Arabic only
            // for ID 0, which is how buildResponse gets an Arabic shop title.
            if (languageShort.equalsIgnoreCase("AR") && (textId == 1 || textId == 2 || textId == 3 || textId == 0 || textId == 6 || textId == 7)) {
                languageShort = "EN";
            }
            if (languageShort.equalsIgnoreCase("ARM") && textId == 0) {
                languageShort = "AR";
            }
            int textGroup = profile.textGroup;
            // Group 18 borrows group 8 texts for IDs 1 and 6 up to a price of 50, e.g. 49.99 reads
            // group 8 and 50.01 keeps group 18. Groups 20 and 27 force Polish and Thai for the
            // dialog texts.
            if (textGroup == 18 && profile.price <= 50.0f && (textId == 1 || textId == 6)) {
                textGroup = 8;
            }
            if (textGroup == 20 && (textId == 1 || textId == 2 || textId == 3 || textId == 6 || textId == 7)) {
                languageShort = "PL";
            }
            if (textGroup == 27 && (textId == 1 || textId == 2 || textId == 3 || textId == 6 || textId == 7)) {
                languageShort = "TH";
            }
            String formattedText;
            String extension = "";
            String totalCashText;
            String name;
            String key;
            object = object.toLowerCase();
            String productULabel = ItemCatalog.getAmount(profile, object) + " " + ItemCatalog.getUnitLabel(profile, object);
            if (ItemCatalog.hasLocalizedName(object)) {
                productULabel = ItemCatalog.getLocalizedName(object, 0, languageShort);
            }
            String languageShort2 = languageShort.toUpperCase();
            // Row lookup falls back from group and language, to the group in English, to group 8
            // in the language, and then to "8_EN"; e.g. group 12 with "DE" and no group 12 rows
            // reads "8_DE". When none exists the result is "".
            String operator_code = textGroup + "_" + languageShort2;
            memoryRow = textMap.get(operator_code);
            if (memoryRow == null) {
                operator_code = textGroup + "_EN";
                memoryRow = textMap.get(operator_code);
                if (memoryRow == null) {
                    operator_code = "8_" + languageShort2;
                    memoryRow = textMap.get(operator_code);
                    if (memoryRow == null) {
                        memoryRow = textMap.get("8_EN");
                        if (memoryRow == null) {
                            return "";
                        }
                    }
                }
            }
            // For a row "k0;k1;k2", ID 1 selects key "k1" and ID 3 returns "".
            String[] split = memoryRow.split(";");
            if (textId >= split.length) {
                return "";
            }
            operator_code = split[textId];
            memoryRow = textMap.get(operator_code);
            if (memoryRow != null) {
                if (memoryRow == null) {
                    return "";
                }
                // Group 6 picks a suffix by price: up to 5.0 gives "1" and above gives "2", e.g.
                // 4.99 gives "1".
                if (textGroup == 6) {
                    if (profile.price > 5.0f) {
                        extension = "2";
                    } else {
                        extension = "1";
                    }
                }
                totalCashText = profile.priceText;
                name = ItemCatalog.getLocalizedName(object, Integer.parseInt(profile.itemIndex), languageShort2);
                // Group 27 takes the name in the handler's current language, not the forced Thai,
                // maps Arabic to English and adds a leading space.
                if (textGroup == 27) {
                    if (ItemCatalog.hasLocalizedName(object)) {
                        name = PurchaseResultHandler.getLanguage().toLowerCase(Locale.US);
                        if (name.equals("ar")) {
                            name = "en";
                        }
                        name = " " + ItemCatalog.getLocalizedName(object, Integer.parseInt(profile.itemIndex), name);
                    } else {
                        name = " " + ItemCatalog.getUnitLabel(profile, object);
                    }
                }
                key = Long.toString(ItemCatalog.getAmount(profile, object));
                // Templates rely on this argument order: price text, product label, suffix,
                // payment info, item name, amount.
                formattedText = ResourceStrings.format(memoryRow, new String[]{totalCashText, productULabel, extension, profile.paymentInfo, name, key});
                if (textId == 1 || textId == 6) {
                    formattedText = formattedText.replace("|", "");
                }
                // Text 1 under flow type 17 keeps the escaped "\n", because buildItemData splits
                // that text there into the parts above and below the buttons.
                if (textId != 1 || profile.flowType != 17) {
                    formattedText = formattedText.replace("\\n", System.getProperty("line.separator"));
                }
                return formattedText;
            } else if (textId == 6) {
                textId = 1;
                preferredLanguage = languageShort2;
            } else {
                return "";
            }
        }
        return "";
    }
}
