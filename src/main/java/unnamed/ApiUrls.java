/*
 * Holds the fixed addresses of the app's web pages and picks the papi base address from the
 * environment name that BaseSP stores.
 */
package unnamed;

/**
 * The web pages the app opens, and the papi base of the environment stored in the preferences.
 */
public final class ApiUrls {
    public static final String doctorUrl = "https://m.hospital.example/customer/doctor";
    public static final String privacyUrl = "https://m.hospital.example/app/privacy.html";
    public static final String protocolUrl = "https://m.hospital.example/app/protocol.html";
    public static final String aboutUrl = "https://m.hospital.example/app/about.html";
    public static final String loginUrl = "https://m.hospital.example/customer/login";
    public static final String resetPasswordUrl = "https://m.hospital.example/customer/setpassword";

    public static String getPapiBaseUrl() {
        // When BaseSP.instance is not set yet, or for any name other than develop, test or
        // sandbox, the production base is returned. Each base ends with a slash so relative paths
        // can follow it.
        String environment = BaseSP.instance == null ? null : BaseSP.instance.getEnvironment();
        if ("develop".equals(environment)) {
            return "https://dev.m.hospital.example/";
        } else if ("test".equals(environment)) {
            return "https://test.m.hospital.example/";
        } else if ("sandbox".equals(environment)) {
            return "https://sandbox.m.hospital.example/";
        }
        return "https://m.hospital.example/";
    }
}
