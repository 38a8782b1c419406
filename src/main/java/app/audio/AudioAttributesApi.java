/*
 * Empty interface extending t0.c_2, implemented by PlatformAudioAttributes.
 */
package app.audio;

public interface AudioAttributesApi extends t0.c_2 {
}
