package net.vallara.iap.status;

import net.vallara.error.AcbError;
import net.vallara.internal.service.iap.IapTask;

public final class PurchaseStatus extends IapTask {

    public interface PurchaseListener {
        /** The purchase ended; owned tells whether the item is now owned. */
        void onPurchaseDone(boolean owned);

        void onPurchaseFailed(AcbError error, boolean cancelled);
    }

    /** Kinds of item a purchase is for. */
    public static final class ItemKind {
        public static final int CONSUMABLE = 0;
        public static final int SUBSCRIPTION = 1;
    }

    /** 校验结果 */
    public static final class VerifyResult {
        /** 校验成功 */
        public static final int SUCCESS = 1;
        /** 校验失败 */
        public static final int FAILURE = 2;
        /** 校验等待 */
        public static final int PENDING = 3;

        /**
         * Lists every verify result so callers can check an int against the allowed codes.
         */
        private static final int VALUES[] = { SUCCESS, FAILURE, PENDING };

        /**
         * Protected so the class holds only constants and is not created directly; subclasses
         * still can.
         */
        protected VerifyResult() {
        }
    }

    /** 交易状态 */
    public static enum PurchaseState {
        /** 无交易 */
        NONE,
        /** 交易中 */
        PURCHASING,
        /** 校验中 */
        VERIFYING,
        /** 应向服务端发起校验 */
        SHOULD_VERIFY,
        /** 已验证成功 */
        VERIFIED
    }

}
