/*
 * Static holders for the pay-success page configuration: an optional MembershipOffer made of two
 * OfferItem buttons, a default icon, per-period OfferDescription texts keyed by period index, and
 * two state ints. Every field is static and starts empty, with both offers and the icon null, no
 * descriptions and both states 0, so readers must treat every getter result as possibly null or 0.
 */
package cn.valnetia.gamemaster.config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * 支付成功页配置: the follow-up offers, icon and per-period descriptions shown after a VIP
 * purchase, and the accel/CD-key states that decide whether the close icon shows.
 * <p>
 * The server that filled this configuration is not part of the code, so init keeps nothing and
 * every getter answers "not configured"; the pay-success page then keeps its layout defaults.
 */
public class AppSetup {

    @Nullable
    private static MembershipOffer membershipOffer;
    @Nullable
    private static Drawable defaultIcon;
    /**
     * Keyed by period index; SparseArray.get returns null for a missing key, and
     * getOfferDescription passes that null on.
     */
    private static final SparseArray<OfferDescription> descriptions = new SparseArray<>();
    /**
     * Both states start at 0, which is not 3, so neither offer reads as switched off until a value
     * is set.
     */
    private static int accelState;
    private static int cdkState;

    public static void init(@NonNull Context context) {
    }

    @Nullable
    public static MembershipOffer getMembershipOffer() {
        return membershipOffer;
    }

    @Nullable
    public static Drawable getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * @param periodIndex the purchase period (TradeResultDialog.toPeriodIndex)
     */
    @Nullable
    public static OfferDescription getOfferDescription(int periodIndex) {
        // For a period index with no entry, which is every index while the array is empty, this
        // returns null.
        return descriptions.get(periodIndex);
    }

    /** 3 = the accel offer is switched off. */
    public static int getAccelState() {
        return accelState;
    }

    /** 3 = the CD-key offer is switched off. */
    public static int getCdkState() {
        return cdkState;
    }

    /**
     * The two buttons of the pay-success page.
     */
    public static class MembershipOffer {
        /**
         * Either offer may be null independently of the other.
         */
        @Nullable
        private final OfferItem primaryOffer;
        @Nullable
        private final OfferItem secondaryOffer;

        public MembershipOffer(@Nullable OfferItem primaryOffer, @Nullable OfferItem secondaryOffer) {
            this.primaryOffer = primaryOffer;
            this.secondaryOffer = secondaryOffer;
        }

        @Nullable
        public OfferItem getPrimaryOffer() {
            return primaryOffer;
        }

        @Nullable
        public OfferItem getSecondaryOffer() {
            return secondaryOffer;
        }
    }

    /**
     * One button: its label in both languages, what it does (1 accelerate, 2 open link, 3 close)
     * and its link.
     */
    public static class OfferItem {
        private final String chineseName;
        private final String englishName;
        /**
         * Kept as the raw int; nothing here checks that it is 1, 2 or 3.
         */
        private final int upgradeType;
        private final String link;

        public OfferItem(String chineseName, String englishName, int upgradeType, String link) {
            this.chineseName = chineseName;
            this.englishName = englishName;
            this.upgradeType = upgradeType;
            this.link = link;
        }

        public String getChineseName() {
            return chineseName;
        }

        public String getEnglishName() {
            return englishName;
        }

        public int getUpgradeType() {
            return upgradeType;
        }

        public String getLink() {
            return link;
        }
    }

    /**
     * Text for one purchase period held in both languages; no choice between them is made here.
     */
    public static class OfferDescription {
        private final String chineseDescription;
        private final String englishDescription;

        public OfferDescription(String chineseDescription, String englishDescription) {
            this.chineseDescription = chineseDescription;
            this.englishDescription = englishDescription;
        }

        public String getChineseDescription() {
            return chineseDescription;
        }

        public String getEnglishDescription() {
            return englishDescription;
        }
    }
}
