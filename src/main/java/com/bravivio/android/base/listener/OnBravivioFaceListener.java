package com.bravivio.android.base.listener;

/**
 * Callbacks of the emoji (face) panel.
 */
public interface OnBravivioFaceListener {

    /**
     * @param face        the chosen face
     * @param isSmallFace true for a small face inserted into the text, false for a big one sent
     *                    on its own
     */
    void onFaceClick(String face, boolean isSmallFace);

    /**
     * The delete key was pressed.
     */
    void onFaceDelete();

    /**
     * More faces were asked for.
     */
    void onMoreFace();
}
