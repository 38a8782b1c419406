/*
 * Callback contract with two methods, onConfirm and onDismiss, each taking no arguments and
 * returning nothing.
 */
package app.adapter;

public interface ItemActionCallback {

    void onConfirm();

    void onDismiss();

}
