/*
 * Receives face panel events: delete, opening more faces, and a tap on a named face.
 */
package com.bravivio.base.easemob.listener;

public interface OnBravivioFaceListener {

    /**
     * 删除
     */
    void onFaceDelete();

    /**
     * 更多图片表情
     */
    void onMoreFace();

    /**
     * 点击表情
     */
    void onFaceClick(String name, boolean isMoreFace);

}
