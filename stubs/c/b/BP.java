// Stand-in for the Bmob pay SDK (c.b.BP), a payment service that is not served here.
// It takes no payment: every payment fails and every order query answers "not paid".
// Only a test's own call to setPaid(true) makes it answer paid.
package c.b;

import java.util.UUID;

public class BP {

    /** The stand-in ships no pay plugin; this package name is its own and matches no app. */
    public static final String PLUGIN_PACKAGE = "c.b.plugin";

    public interface PayListener {
        void onOrderId(String orderId);

        void onSuccess();

        void onFailure(String reason);
    }

    public interface QueryListener {
        void onResult(boolean paid);
    }

    private static String appId;
    private static boolean paid;

    public static void init(String bmobAppId) {
        appId = bmobAppId;
    }

    public static void pay(String productName, String description, boolean alipay,
            PayListener listener) {
        if (!paid) {
            listener.onFailure("No payment service for app " + appId);
            return;
        }
        listener.onOrderId(UUID.randomUUID().toString());
        listener.onSuccess();
    }

    public static void query(String orderId, QueryListener listener) {
        // orderId is ignored, unlike the real SDK; every id answers alike.
        listener.onResult(paid);
    }

    /** For tests only: makes the stand-in answer paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
