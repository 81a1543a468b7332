package app.settings;

/**
 * Debug switches. Every one is off: a build runs as it ships. debug fakes a TEST purchase
 * (BillingUtil), forceReward/forceRateApp/forceSetup force those screens, forceCheck forces the
 * signature check, enabled lets FirebaseEvents submit the SettingsJob, skipSignatureCheck makes
 * the signature check fail.
 */
public abstract class Flags {
    public static boolean debug = false;
    public static boolean enabled = false;
    public static boolean forceCheck = false;
    public static boolean forceRateApp = false;
    public static boolean forceReward = false;
    public static boolean forceSetup = false;
    public static boolean skipSignatureCheck = false;
}
