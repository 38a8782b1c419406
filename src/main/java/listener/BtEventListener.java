package listener;

/**
 * Receives the Bluetooth layer's events; BTConnectionService.btListener holds the tracking
 * controller through this type.
 */
public interface BtEventListener {
}
