// Stand-in for the SDK's Flutter bridge interface (the SDK is not served here).
package sdk.pendo.io.sdk.flutter;

public interface IFlutterBridge {

    String generateBitmap();

    void registerForEvents(IFlutterEventsCallback eventsCallback);
}
