/*
 * Renders every text-type message as a coloured bubble. The content is formatted through EConfig's
 * URL and content formatters, padding and colours are chosen by direction, a copy item is added to
 * the long-press menu, and the raw text is offered for sharing. Bodies that start with "#WEB" are
 * treated as HTML and reduced to their visible text before links are added.
 */
package com.bravivio.base.easemob.render;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareTextEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import es.dmoral.toasty.Toasty;

public class BravivioTextMessageRender extends BravivioBaseMessageRender {

    @Override
    public int getChatLayout(String action, EMMessage message) {
        return R.layout.android_base_easemob_message_text;
    }

    @Override
    public void onChatRender(String action, final EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction) {
        final EMTextMessageBody messageBody = (EMTextMessageBody) message.getBody();
        final FrameLayout flTextContainer = holder.getView(R.id.android_base_flTextContainer);
        final TextView textView = holder.getView(R.id.android_base_tvMessage);
        String messageContent = messageBody.getMessage();
        // This value is computed for every message but only shown when the body lacks the "#WEB"
        // prefix.
        CharSequence messageText = EConfig.formatTextContent(EConfig.formatUrlText(Color.BLUE, messageContent));
        // A "#WEB" text shows the text of its HTML; only the addresses shown in it are links.
        textView.setText(messageContent.startsWith("#WEB") ? EConfig.formatUrlText(Color.BLUE, Html.fromHtml(messageContent.replace("#WEB", "")).toString()) : messageText);
        // Received bubbles use the left-hand colours and put the wider padding on the left; sent
        // bubbles mirror this.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            textView.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10),
                    DensityUtils.dip2px(10), DensityUtils.dip2px(10));
            flTextContainer.setBackgroundColor(EConfig.getLeftChatBackgroundColor());
            textView.setTextColor(EConfig.getLeftChatTextColor());
        } else {
            textView.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10),
                    DensityUtils.dip2px(20), DensityUtils.dip2px(10));
            flTextContainer.setBackgroundColor(EConfig.getRightChatBackgroundColor());
            textView.setTextColor(EConfig.getRightChatTextColor());
        }
        // The movement method lets the link spans from formatUrlText respond to taps.
        textView.setMovementMethod(TouchableMovementMethod.getInstance());

        if(bravivioBaseChatAction != null) {
            // The copy item is inserted at index 0, so it is the first entry in the menu. It
            // copies the raw body, including any "#WEB" marker and HTML tags.
            bravivioBaseChatAction.getLongClickMenu(message.getMsgId()).addItem(0, "复制", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menuItem, View v) {
                    BaseAppUtils.copyText(v.getContext(), messageBody.getMessage());
                    Toasty.normal(v.getContext(), "复制成功！", Toast.LENGTH_LONG).show();
                }
            }).bindLongClick(textView);
        }
        // This is applied last, after the text and padding are set.
        EConfig.bindShowMaxText(textView);

    }

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        // Any TXT message is claimed, regardless of its action.
        return message.getType() == EMMessage.Type.TXT;
    }


    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        // Non-text messages fall back to the base class's share behaviour.
        if (message.getType() == EMMessage.Type.TXT) {
            EMTextMessageBody messageBody = (EMTextMessageBody) message.getBody();
            ShareTextEntity shareTextEntity = new ShareTextEntity();
            shareTextEntity.setText(messageBody.getMessage());
            return shareTextEntity;
        }
        return super.onShareToOther(action, message);
    }
}
