/*
 * Renders file messages as a row with the file name, a size or download-status line and a type
 * icon. Tapping the row opens the local file if it exists, or else starts a download. downFile and
 * onChatRender share per-message state through ARecord, keyed by message id. The "downing" flag
 * marks a running download and "download" holds the last stored percent, which onChatRender shows
 * while the file is missing. When a download finishes, the message's local URL is saved, and the
 * main thread opens the file and refreshes the adapter.
 */
package com.bravivio.base.easemob.render;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;

import java.io.File;

/**
 * 文件消息渲染
 */

public class BravivioFileMessageRender extends BravivioBaseMessageRender {

    /**
     * Bound to the main looper, so UI work started from the download callback (opening the file
     * and refreshing the adapter) runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int getChatLayout(String msgTypeKey, EMMessage emMessage) {
        return R.layout.android_base_easemob_message_file;
    }



    @Override
    public boolean onChatShow(String msgTypeKey, EMMessage emMessage) {
        // Picks this render by SDK message type FILE alone; msgTypeKey is ignored.
        return emMessage.getType() == EMMessage.Type.FILE;
    }


    /**
     * Downloads the message's remote file to external storage at most once at a time per message
     * id. The "downing" flag is set before the request and cleared on completion or failure, so
     * the next tap can retry.
     */
    private void downFile(BravivioViewHolder holder, EMMessage emsg) {
        if (ARecord.get(emsg.getMsgId()).getBoolean("downing", false)) {
            //正在下载
            return;
        }
        final EMFileMessageBody fileMessageBody = (EMFileMessageBody) emsg.getBody();
        // The stored name is the MD5 of the file name plus its extension, so messages with the
        // same file name share one path under /Bravivio/Files/.
        final String targetPath = Environment.getExternalStorageDirectory().getPath() + "/Bravivio/Files/" + MD5Encrypt.MD5(fileMessageBody.getFileName()) + "." + FileUtils.getFileExtName(fileMessageBody.getFileName());
        // Set before the request starts, so a second tap while it runs returns at the check above
        // instead of starting a parallel download.
        ARecord.get(emsg.getMsgId()).setAttr("downing", true);
        OKHttpUtils.getInstance().downFile(holder.context, fileMessageBody.getRemoteUrl(), targetPath, new OKHttpUtils.HttpDownFileCallBack() {

            // Time of the last progress refresh; starting at 0 makes the first progress callback
            // always store and refresh.
            long lastNotify = 0;

            @Override
            public boolean onDownLoad(final long countLen, final long downLen, final String localPath) {
                // Completion is taken as downLen reaching countLen. The local URL is then pointed
                // at targetPath and saved with updateMessage, so later renders find the file on
                // disk.
                if (countLen == downLen) {
                    //更新
                    fileMessageBody.setLocalUrl(targetPath);
                    EMClient.getInstance().chatManager().updateMessage(emsg);
                    ARecord.get(emsg.getMsgId()).setAttr("downing", false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (holder != null && holder.getAdapter() != null) {
                                FileUtils.openFile(holder.context, new File(localPath));
                                holder.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // Computed in double before truncating, so partial progress is not floored to
                    // 0 by integer division. For example, 512 of 2048 bytes gives 25. Only values
                    // that fall after a 3-second gap are stored; the rest are dropped.
                    int progress = (int) ((double) downLen / countLen * 100);
                    //更新进度
                    if (System.currentTimeMillis() - lastNotify > 3000) {
                        //3S才更新
                        ARecord.get(emsg.getMsgId()).setAttr("download", progress);
                        // Reset after storing, so the next stored percent and adapter refresh come
                        // at least 3000 ms later.
                        lastNotify = System.currentTimeMillis();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (holder != null && holder.getAdapter() != null) {
                                    holder.getAdapter().notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
                return true;
            }

            @Override
            public void onDownFail(final String message) {
                // Clearing the flag lets a later tap start the download again; the failure text
                // from the callback is shown in an alert.
                ARecord.get(emsg.getMsgId()).setAttr("downing", false);
                AIntent.doAlert("文件下载失败：" + message);
            }
        });
    }

    @Override
    public void onChatRender(String msgTypeKey, final EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        final EMFileMessageBody fileMessageBody = (EMFileMessageBody) message.getBody();
        holder.setTextView(R.id.tvContent, fileMessageBody.getFileName());
        //需要处理背景颜色
        LinearLayout llFileContainer = holder.getView(R.id.android_base_llFileContainer);
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            llFileContainer.setBackgroundColor(EConfig.getLeftChatBackgroundColor());
        } else {
            llFileContainer.setBackgroundColor(EConfig.getRightChatBackgroundColor());
        }
        // The size line has three states: the real size when the local file exists, the stored
        // percent while "downing" is set, and otherwise a not-downloaded label.
        final File file = new File(fileMessageBody.getLocalUrl());
        if (file.exists()) {
            holder.setTextView(R.id.tvFileSize, FileUtils.formatSize(file.length()));
        } else {
            if (ARecord.get(message.getMsgId()).getBoolean("downing", false)) {
                holder.setTextView(R.id.tvFileSize, "文件下载：" + ARecord.get(message.getMsgId()).getInt("download", 0) + "%");
            } else {
                holder.setTextView(R.id.tvFileSize, "文件未下载");
            }
        }
        /**
         * 动态处理内边距
         */
        LinearLayout llTop = holder.getView(R.id.llTop);
        if (message.direct() == EMMessage.Direct.SEND) {
            // Padding mirrors by direction: sent rows get 20dp on the right, received rows get
            // 20dp on the left, and the other sides get 10dp.
            llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
        } else {
            llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        }
        holder.onClick(R.id.llTop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Existence is checked again at tap time, so a file that appeared after binding is
                // opened instead of downloaded again.
                if (file.exists()) {
                    //文件已经存在
                    FileUtils.openFile(holder.context, file);
                } else {
                    //文件未存在
                    downFile(holder, message);
                }
            }
        });
        ImageView imgFile = holder.getView(R.id.android_base_imgFile);
        imgFile.setImageResource(BaseAppUtils.getFileIconResource(holder.context, fileMessageBody.getFileName()));

        //绑定相关事件
        if (chatAction != null) {
            // The long-press menu is bound only when a chat action is supplied; otherwise the row
            // has no long-press handling.
            BravivioPopupMenu popupMenu = chatAction.getLongClickMenu(message.getMsgId());
            popupMenu.bindLongClick(llTop);
        }

    }


}
