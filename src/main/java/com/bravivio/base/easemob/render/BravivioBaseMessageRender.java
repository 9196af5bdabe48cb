/*
 * Picks a renderer for each IM message from the render classes listed by EConfig, and lets that
 * renderer build the chat view, the recycler view type, the list preview text or the share entity.
 * Each static entry point starts at the last registered class and steps toward index 0. At each
 * step it creates a new instance by reflection and asks onChatShow whether it claims the message's
 * "action" attribute; the first class that claims it does the work. Subclasses supply the layout,
 * the claim test and the view binding, and may override the tip and share hooks. A fallback tip
 * based on message type is used when no class supplies one. The static images list is shared by
 * all renderers; seeImage reads it to open the image viewer in send-time order.
 */
package com.bravivio.base.easemob.render;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.entity.message.EMImageEntity;
import com.bravivio.base.easemob.entity.message.EMVideoEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.listener.OnBravivioMessageLoadListener;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 功能：环信IM的消息渲染抽象类
 */
public abstract class BravivioBaseMessageRender {

    /**
     * Static, so every renderer instance shares it. seeImage sorts it in place and skips repeated
     * message ids. Here it is only emptied, by clearImageUrlCache.
     */
    protected static List<EMMessage> images = new ArrayList<>();//查看图片时传递List
    public int adapterPosition;//在Adapter中的下标（一般不用取因为该值是不停改变的）
    /**
     * Set by doRender on each fresh instance before onChatRender runs. It may be null, in which
     * case the load helpers below do nothing.
     */
    protected OnBravivioMessageLoadListener onBravivioChatLoadListener;//消息加载监听器
    /**
     * @param context
     * @param data
     * @return 创建消息UI（所有的渲染引擎中检测）
     */
    public static View doRender(Context context, final EMMessage data) {
        // Starting at the last index means classes registered later win over earlier ones. An
        // empty list gives -1, which the bounds check turns into an alert and null.
        return doRender(context, EConfig.getMessageRenders().size() - 1, data, null, null, null, null);
    }

    /**
     * @param context
     * @param data
     * @return 创建消息UI（所有的渲染引擎中检测）
     */
    public static View doRender(Context context, final EMMessage data, BravivioBaseChatAction chatAction) {
        return doRender(context, EConfig.getMessageRenders().size() - 1, data, null, null, null, chatAction);
    }

    /**
     * @param context
     * @param position
     * @param data
     * @return 创建消息UI（通过递归淘汰的方法逐条检测）
     */
    public static View doRender(Context context, int position, final EMMessage data, OnBravivioMessageLoadListener onBravivioChatLoadListener, RecyclerView.ViewHolder superHolder, RecyclerView.Adapter adapter, BravivioBaseChatAction chatAction) {
        // Each recursion level tests one class and moves down by one. For example, with classes
        // [A, B, C] the call starts at 2: if C declines and B claims the message, B's layout is
        // inflated and bound, and A is never asked. If every class declines, the index reaches -1,
        // the bounds check shows the alert and returns null.
        try {
            if (position >= EConfig.getMessageRenders().size() || position < 0) {
                AIntent.doAlert("未检测到消息类型："+data.getStringAttribute("action", "none")+"的渲染器！");
                return null;
            }
            // A new instance is made for each call, so the class needs a public no-argument
            // constructor. Because of this, no instance state carries over between messages.
            // Reflection failures are caught below.
            BravivioBaseMessageRender realMessageRender = EConfig.getMessageRenders().get(position).newInstance();
            realMessageRender.setOnBravivioChatLoadListener(onBravivioChatLoadListener);
            String action = data.getStringAttribute("action", "none");
            if (realMessageRender.onChatShow(action, data)) {
                int layoutId = realMessageRender.getChatLayout(action, data);
                // A class that claims the message but returns 0 or -1 stops the search here; lower
                // classes are not tried.
                if (layoutId == 0 || layoutId == -1) {
                    AIntent.doAlert("未检测到消息类型："+data.getStringAttribute("action", "none")+"的渲染器！");
                    return null;
                }
                // With a null parent, the root's layout params from the XML are not applied.
                View resultView = LayoutInflater.from(context).inflate(layoutId, null);
                realMessageRender.onChatRender(action, data, BravivioViewHolder.build(resultView).setSuperHolder(superHolder).setAdapter(adapter), chatAction);
                return resultView;
            } else {//如果能检查出类型则不再传递到下一级检查
                return doRender(context, position - 1, data, onBravivioChatLoadListener, superHolder, adapter, chatAction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs at every recursion level, including on return, so one lookup may request
            // several collections.
            System.gc();//主动释放内存空间
        }
        AIntent.doAlert("未检测到消息类型："+data.getStringAttribute("action", "none")+"的渲染器！");
        return null;
    }

    /**
     * @param data
     * @return 在已有的消息UI上渲染（所有的渲染引擎中检测）
     */
    public static View doRender(Context context, int position, final EMMessage data, OnBravivioMessageLoadListener onBravivioChatLoadListener, RecyclerView.ViewHolder superHolder, RecyclerView.Adapter adapter, BravivioBaseChatAction chatAction, View chatView) {
        // Same search as above, but it binds into the caller's existing chatView instead of
        // inflating a layout. getChatLayout is not consulted, so a 0 or -1 layout does not stop
        // the bind. The view must contain the ids that the claiming class's onChatRender looks up.
        try {
            if (position >= EConfig.getMessageRenders().size() || position < 0) {
                AIntent.doAlert("未检测到消息类型："+data.getStringAttribute("action", "none")+"的渲染器！");
                return null;
            }
            BravivioBaseMessageRender realMessageRender = EConfig.getMessageRenders().get(position).newInstance();
            realMessageRender.setOnBravivioChatLoadListener(onBravivioChatLoadListener);
            String action = data.getStringAttribute("action", "none");
            if (realMessageRender.onChatShow(action, data)) {
                realMessageRender.onChatRender(action, data, BravivioViewHolder.build(chatView).setSuperHolder(superHolder).setAdapter(adapter), chatAction);
                return chatView;
            } else {//如果能检查出类型则不再传递到下一级检查
                return doRender(context, position - 1, data, onBravivioChatLoadListener, superHolder, adapter, chatAction, chatView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.gc();//主动释放内存空间
        }
        AIntent.doAlert("未检测到消息类型："+data.getStringAttribute("action", "none")+"的渲染器！");
        return null;
    }

    /**
     * @param data
     * @return 获取消息的渲染类型
     */
    public static int checkRenderType(int position, final EMMessage data) {
        // Uses the same top-down search as doRender. It returns -1 both when no class claims the
        // message and when any step throws.
        try {
            if (position >= EConfig.getMessageRenders().size() || position < 0) {
                AIntent.doAlert("未检测到消息类型："+data.getStringAttribute("action", "none")+"的渲染器！");
                return -1;
            }
            BravivioBaseMessageRender realMessageRender = EConfig.getMessageRenders().get(position).newInstance();
            String action = data.getStringAttribute("action", "none");
            if (realMessageRender.onChatShow(action, data)) {
                // The view type depends only on render class name and direction. For example,
                // BravivioCallMessageRender with SEND hashes "BravivioCallMessageRenderSEND", so sent
                // call messages share one recycled layout and received ones share another. Both
                // use the same render, matching getChatLayout's left/right split.
                return (realMessageRender.getClass().getSimpleName()+data.direct().toString()).hashCode();
            } else {//如果能检查出类型则不再传递到下一级检查
                // A declined message moves to the next lower class. The search ends at the first
                // class that claims it or at -1.
                return checkRenderType(position - 1, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.gc();//主动释放内存空间
        }
        AIntent.doAlert("未检测到消息类型："+data.getStringAttribute("action", "none")+"的渲染器！");
        return -1;
    }

    /**
     * @return 获取消息在对话框里那个消息提示的内容显示
     */
    public static CharSequence doMessageTipRender(Context context, String action, EMMessage message, boolean isNotify) {
        // The tip chain does not call onChatShow. Every class is asked, from last to first, and
        // the first non-null tip wins.
        return doMessageTipRender(context, EConfig.getMessageRenders().size() - 1, action, message, isNotify);
    }

    /**
     * @return 获取消息所对应在 聊天列表最后一条消息足的展示图标或内容
     */
    private static CharSequence doMessageTipRender(Context context, int position, String action, EMMessage message, boolean isNotify) {
        try {
            // There is no bounds check here. An empty render list makes get(-1) throw, which is
            // caught and yields "[新的消息]".
            BravivioBaseMessageRender realMessageRender = EConfig.getMessageRenders().get(position).newInstance();
            CharSequence result = realMessageRender.onMessageTipRender(context, action, message);
            if (result == null) {
                // A null tip means the class does not handle the message, so the search continues
                // downward. At index 0, the type-based fallback on that instance is used. For
                // example, an IMAGE message that no class gives a tip for ends as "[图片]".
                if (position > 0) {//聊天列表提示信息不一定要每个Render都实现
                    return doMessageTipRender(context, position - 1, action, message, isNotify);
                } else {
                    return realMessageRender.onMessageTipRender(action, message, isNotify);
                }
            } else {
                return result;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "[新的消息]";
    }

    /**
     * @return 将消息转发到其他的地方的处理
     */
    public static ShareEntity doShareToOther(String action, EMMessage message) {
        return doShareToOther(EConfig.getMessageRenders().size() - 1, action, message);
    }

    /**
     * @return 将消息转发到其他的地方的处理（递归寻找能渲染该消息的Render）
     */
    private static ShareEntity doShareToOther(int position, String action, EMMessage message) {
        // Unlike doRender, reaching -1 returns null silently, with no alert.
        if (position < 0) {
            return null;
        } else {
            try {
                BravivioBaseMessageRender realMessageRender = EConfig.getMessageRenders().get(position).newInstance();
                if (realMessageRender.onChatShow(action, message)) {
                    // The claiming class's result is returned even when it is null; lower classes
                    // are not consulted.
                    return realMessageRender.onShareToOther(action, message);
                } else {//如果能渲染则不再传递到下一级检查
                    return doShareToOther(position - 1, action, message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 清除图片缓存
     */
    public static void clearImageUrlCache() {
        images.clear();
    }

    public OnBravivioMessageLoadListener getOnBravivioChatLoadListener() {
        return onBravivioChatLoadListener;
    }

    /**
     * @return 获取聊天对话框的布局id， 若返回0或-1则不添加
     */
    public abstract int getChatLayout(String action, EMMessage message);

    /**
     * @return 如果返回true则调用onChatRender方法去渲染，否则则往下依次检索渲染对象
     */
    public abstract boolean onChatShow(String action, EMMessage message);

    /**
     * @param action
     * @param message
     * @param holder
     * @param bravivioBaseChatAction
     */
    public abstract void onChatRender(String action, EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction bravivioBaseChatAction);

    public void setOnBravivioChatLoadListener(OnBravivioMessageLoadListener onBravivioChatLoadListener) {
        this.onBravivioChatLoadListener = onBravivioChatLoadListener;
    }

    /**
     * The load helpers let subclasses report progress for a given code. When no listener is set,
     * each one is a no-op.
     */
    protected void onLoadFail(String code) {
        if (onBravivioChatLoadListener != null){
            onBravivioChatLoadListener.onLoadFail(code);
        }
    }

    protected void onLoadDone(String code) {
        if (onBravivioChatLoadListener != null){
            onBravivioChatLoadListener.onLoadDone(code);
        }
    }

    protected void startLoad(String code) {
        if (onBravivioChatLoadListener != null){
            onBravivioChatLoadListener.onStartLoad(code);
        }
    }

    /**
     * @param action
     * @param message
     * @return 回调转发到其他的地方的模型（转发窗口）
     */
    public ShareEntity onShareToOther(String action, EMMessage message) {
        return null;
    }

    /**
     * @param action
     * @param message
     * @return 获取消息在对话框里那个消息提示
     */
    public CharSequence onMessageTipRender(Context context, String action, EMMessage message) {
        // The Context-aware hook delegates to the Context-free one, so a subclass can override
        // either. The default result of null tells doMessageTipRender to keep searching.
        return onMessageTipRender(action, message);
    }

    /**
     * @param action
     * @param message
     * @return 获取消息在对话框里那个消息提示
     */
    public CharSequence onMessageTipRender(String action, EMMessage message) {
        return null;
    }

    /**
     * @param action
     * @param message
     * @return 获取消息所对应在 聊天列表最后一条消息足的展示图标或内容
     */
    private final CharSequence onMessageTipRender(String action, EMMessage message, boolean isNotify) {
        // This is the final fallback when no class supplies a tip. A null message gives "[暂无消息]".
        if (message == null) {
            return "[暂无消息]";
        }
        if (message.getType() == EMMessage.Type.TXT) {
            EMTextMessageBody textMessageBody = (EMTextMessageBody) message.getBody();
            // A recall message shows the "tipContent" attribute when it was received. If that
            // attribute is missing it shows the default text, and a sent recall always shows the
            // fixed text.
            if(action.equals("callBack") || action.equals("CHAT_ACTION_CALL_BACK")) {
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    return "[" + message.getStringAttribute("tipContent", "对方撤回了一条消息") + "]";
                } else {
                    return "[你撤回了一条消息]";
                }
            }else if(action.equals("callBackAll") || action.equals("CHAT_ACTION_CALL_BACK_GROUP")){
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    return "[" + message.getStringAttribute("tipContent", "对方同步删除了一条消息") + "]";
                } else {
                    return "[你同步删除了一条消息]";
                }
            }else if (action.toLowerCase().equals("weburl") || action.equals("CHAT_ACTION_WEB_URL")) {
                return "[链接]";
            }else {
                // Strips "#WEB" markers and parses the rest as HTML. EConfig then formats the
                // result, using isNotify and a 20dp pixel size.
                String text = textMessageBody.getMessage().replace("#WEB", "");
                return EConfig.formatTextContent(Html.fromHtml(text), isNotify, DensityUtils.dip2px(20.0F));
            }
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            return "[图片]";
        } else if (message.getType() == EMMessage.Type.VOICE) {
            return "[语音]";
        } else if (message.getType() == EMMessage.Type.VIDEO) {
            return "[视频]";
        } else if (message.getType() == EMMessage.Type.LOCATION) {
            // A location preview appends the body's address after the label.
            return "[位置]" + ((EMLocationMessageBody) message.getBody()).getAddress();
        } else if (message.getType() == EMMessage.Type.FILE) {
            return "[文件]";
        }
        return "[新的消息]";
    }

    /**
     * Sorts the shared list by send time, then builds three index-aligned arrays of full URLs,
     * thumbnail URLs and file names, and opens the image viewer. firstUrl is the URL of the
     * message whose id matches msgId. It stays empty if no collected message matches.
     */
    protected void seeImage(Context context, String msgId) {
        sortMessage(images);

        Set<String> set = new HashSet<>();
        List<String> urls = new ArrayList<>();
        List<String> smallUrls = new ArrayList<>();
        List<String> names = new ArrayList<>();

        String firstUrl = "";

        // The first occurrence of each id in time order is kept. For example, [m1(t=5), m2(t=3),
        // m1(t=5)] sorts to m2, m1, m1 and yields two entries.
        for (EMMessage emMessage : images) {
            if (set.contains(emMessage.getMsgId())) {
                continue;
            }
            set.add(emMessage.getMsgId());
            String action = emMessage.getStringAttribute("action", "NONE");
            // Only the exact actions "image" and "video" are collected. Other messages are still
            // recorded as seen but add nothing. Each branch adds exactly one item to each list,
            // which keeps the three arrays aligned.
            if (action.equals("image")) {
                EMImageMessageBody messageBody;
                if (emMessage.getType() == EMMessage.Type.IMAGE) {
                    messageBody = (EMImageMessageBody) emMessage.getBody();
                } else {//是分享的消息
                    EMTextMessageBody textMessageBody = (EMTextMessageBody) emMessage.getBody();
                    EMessageEntity eMessageEntity = EMessageEntity.objectFromData(textMessageBody.getMessage());
                    messageBody = (EMImageMessageBody) eMessageEntity.checkEMMessageBody();
                }

                String url = EMImageEntity.checkImageUrl(messageBody);
                String urlSmall = EMImageEntity.checkImageThumbUrl(messageBody);

                urls.add(url);
                smallUrls.add(urlSmall);
                names.add(messageBody.getFileName());

                if (emMessage.getMsgId().equals(msgId)) {
                    firstUrl = url;
                }
            } else if (action.equals("video")) {
                EMVideoMessageBody messageBody;
                if (emMessage.getType() == EMMessage.Type.VIDEO) {
                    messageBody = (EMVideoMessageBody) emMessage.getBody();
                } else {//是分享的消息
                    EMTextMessageBody textMessageBody = (EMTextMessageBody) emMessage.getBody();
                    EMessageEntity eMessageEntity = EMessageEntity.objectFromData(textMessageBody.getMessage());
                    messageBody = (EMVideoMessageBody) eMessageEntity.checkEMMessageBody();
                }

                String url = EMVideoEntity.checkVideoUrl(messageBody);
                String urlSmall = EMVideoEntity.checkVideoThumbUrl(messageBody);

                urls.add(url);
                smallUrls.add(urlSmall);
                // Video entries get ".mp4" appended to the body's file name.
                names.add(messageBody.getFileName() + ".mp4");

                if (emMessage.getMsgId().equals(msgId)) {
                    firstUrl = url;
                }
            }
        }
        Intent intent = new Intent(context, BravivioShowImageActivity.class);
        intent.putExtra(BravivioShowImageActivity.EXTRA_THUMB_IMAGES_PATH, smallUrls.toArray(new String[0]));
        intent.putExtra(BravivioShowImageActivity.EXTRA_IMAGES_PATH, urls.toArray(new String[0]));
        intent.putExtra(BravivioShowImageActivity.EXTRA_FILE_NAME, names.toArray(new String[0]));
        intent.putExtra(BravivioShowImageActivity.EXTRA_FIRST_PATH, firstUrl);

        context.startActivity(intent);
    }

    /**
     * 将消息进行排序
     *
     * @param messages
     */
    public void sortMessage(List<EMMessage> messages) {
        // Sorts in place, oldest first. Long.compare avoids the overflow that subtracting the two
        // times could cause, and Collections.sort keeps messages with equal times in their
        // existing order.
        Collections.sort(messages, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage s1, EMMessage s2) {
                return Long.compare(s1.getMsgTime(), s2.getMsgTime());
            }
        });
    }

}
