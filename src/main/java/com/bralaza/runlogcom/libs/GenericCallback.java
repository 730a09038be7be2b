/*
 * Two-outcome callback that receives an untyped success or error payload.
 */
package com.bralaza.runlogcom.libs;

public interface GenericCallback {
    void onOk(final Object notification);
    void onError(final Object notification);
}
