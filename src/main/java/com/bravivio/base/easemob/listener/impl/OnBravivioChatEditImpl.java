/*
 * Lets subclasses implement only onSendTextContent. Sending a recorded voice file with its
 * seconds, or an image file, are optional hooks whose defaults do nothing.
 */
package com.bravivio.base.easemob.listener.impl;

import com.bravivio.base.easemob.listener.OnBravivioChatEditListener;

import java.io.File;

public abstract class OnBravivioChatEditImpl implements OnBravivioChatEditListener {

    @Override
    public void onLoadMoreFace() {

    }



    public void onSendVoiceFile(File voiceFile, int recordSecond) {

    }


    public void onSendImageFile(File imageFile) {

    }
}
