// Stand-in for the Flutter engine's TextureRegistry (the engine is not served here).
package io.flutter.view;

/**
 * This is empty, unlike Flutter's, which declares texture methods.
 */
public interface TextureRegistry {
}
