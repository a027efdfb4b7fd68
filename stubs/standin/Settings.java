package standin;

/**
 * Stand-in settings: the values that a device, the sign-in service and the servers that the
 * stand-ins replace would hold. Each is read from a Java system property, or else from the
 * environment variable of the same name in upper case with '.' as '_' (murlan.player -> MURLAN_PLAYER).
 */
public final class Settings {

    private Settings() {
    }

    public static String get(String name, String defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** The display name of this device's signed-in player. */
    public static String player() {
        return get("murlan.player", "Player");
    }

    /** This device's Google account; each device has its own. */
    public static String account() {
        return get("murlan.account", player().toLowerCase().replaceAll("[^a-z0-9]", "") + "@example.com");
    }
}
