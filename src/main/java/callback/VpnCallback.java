package callback;

/** What the presenter hands on: launching a service's app, and a service's country change. */
public interface VpnCallback {
    void launchApp(String packageName);

    void onError(int serviceId, String name, String country);
}
