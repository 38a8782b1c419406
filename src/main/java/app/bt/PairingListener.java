package app.bt;

/**
 * The pairing screen that BTConnectionService.startScan reports found handhelds to.
 */
public interface PairingListener {
}
