package net.vallara.internal.service;

/**
 * Settings of the services the library talks to, read from system properties:
 * "vallara.service.env" ("test" selects the test environment) and the receipt servers' addresses
 * "vallara.receipt.server" and "vallara.receipt.test_server", which a run or test points at a
 * server on this machine (127.0.0.1:8090 when unset).
 */
public final class ServiceEnvironment {
    private static final ServiceEnvironment INSTANCE = new ServiceEnvironment();

    public static ServiceEnvironment getInstance() {
        return INSTANCE;
    }

    public boolean isTest() {
        // Read on every call, so a property set later takes effect. Any value other than "test"
        // means not test.
        return "test".equals(System.getProperty("vallara.service.env"));
    }

    public String getReceiptServer() {
        // Read on every call, with the default used whenever the property is unset.
        return System.getProperty("vallara.receipt.server", "http://127.0.0.1:8090");
    }

    public String getTestReceiptServer() {
        return System.getProperty("vallara.receipt.test_server", "http://127.0.0.1:8090");
    }
}
