// Stand-in for the Expo audio module's player: only its update interval, in milliseconds.
package expo.modules.audio

open class BaseAudioPlayer(var updateInterval: Double)
