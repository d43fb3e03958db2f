package net.vallara.iap.status;

/**
 * Detail of a purchase as the receipt server described it, kept as JSON text.
 */
public final class PurchaseDetail {
    /**
     * Held as given and not parsed here.
     */
    private final String detail;

    public PurchaseDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
