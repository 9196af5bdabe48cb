// Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves; only the members the app calls.
package com.tencent.tauth;

/**
 * The answer of a QQ login, user-info request or share.
 */
public interface IUiListener {

    /**
     * @param response the answer, an org.json.JSONObject
     */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
