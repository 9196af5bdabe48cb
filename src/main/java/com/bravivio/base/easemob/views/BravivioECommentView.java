/*
 * Provides a comment editor that reuses the chat input layout with the more, voice and menu
 * actions hidden. The base view inflates the layout returned by getItemViewLayout, and initData
 * then wires the chat layout back to this view as its listener. When the layout reports sent text,
 * onSendTextContent puts it in an Intent under RESULT_COMMENT_CONTENT, passes it to setResultData
 * and closes the view.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravivio.android.base.views.BravivioBaseCommentView;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.listener.OnBravivioChatEditListener;
import com.bravivio.base.easemob.views.layout.BravivioChatEditLayout;

/**
 * 留言板编辑框
 */
public class BravivioECommentView extends BravivioBaseCommentView implements OnBravivioChatEditListener {

    public BravivioECommentView(@NonNull Context context) {
        super(context);
    }

    public BravivioECommentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioECommentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private BravivioChatEditLayout chatEditLayout;

    @Override
    public EditText getEditView() {
        // chatEditLayout is assigned only in initData, so this returns the content field only
        // after initData has run.
        return chatEditLayout.getEtContent();
    }

    @Override
    public int getItemViewLayout() {
        return R.layout.android_base_easemob_view_comment;
    }

    @Override
    public void initData() {
        // The layout from getItemViewLayout must contain a BravivioChatEditLayout with id
        // bravivioChatEdit, or later calls fail.
        chatEditLayout = editView.findViewById(R.id.bravivioChatEdit);
        chatEditLayout.setHideMoreAction(true);
        chatEditLayout.setHideVoiceAction(true);
        chatEditLayout.setHideMenuAction(true);

        chatEditLayout.setOnBravivioChatEditListener(this);
    }

    @Override
    public void onLoadMoreFace() {

    }

    @Override
    public void onSendTextContent(CharSequence content) {
        Intent intent = new Intent();
        // The sent content is stored as a String under RESULT_COMMENT_CONTENT; content must be
        // non-null for toString to succeed.
        intent.putExtra(RESULT_COMMENT_CONTENT, content.toString());
        setResultData(intent);
        close();
    }
}
