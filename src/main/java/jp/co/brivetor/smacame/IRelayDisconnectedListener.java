/*
 * A one-method callback interface. Implementers supply disconnected(), which takes no arguments
 * and returns nothing.
 */
package jp.co.brivetor.smacame;

public interface IRelayDisconnectedListener {
    public abstract void disconnected();
}
