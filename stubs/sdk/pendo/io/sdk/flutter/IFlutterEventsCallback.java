// Stand-in for the SDK's Flutter events callback (the SDK is not served here).
package sdk.pendo.io.sdk.flutter;

import java.util.Map;

public interface IFlutterEventsCallback {

    void newScreenIdentified(String screenId, Map<String, Object> screenProperties);
}
