/*
 * Holds the chat module's shared string keys and its feature enum. Each CHAT_ACTION_* and
 * CHAT_JOIN_GROUP value spells its own constant name, while the CHAT_TYPE_* values are short
 * camel-case tags. Code that compares strings against these keys depends on the exact values, so
 * changing a value changes what matches it.
 */
package com.bravivio.base.easemob;

public class EConstant {

    /**
     * Type tags use lowercase camel-case values, unlike the action keys, so they can never collide
     * with any CHAT_ACTION_* string.
     */
    public static final String CHAT_TYPE_BANNER = "bannerChat";
    public static final String UPDATE_MARK_NAME = "UPDATE_MARK_NAME";
    public static final String CLEAR_MESSAGE = "CLEAR_MESSAGE";
    public static final String DELETE_CONTACT = "DELETE_CONTACT";

    /**
     * Every action key's value equals its own identifier, so a string built from the constant name
     * matches the key. Two constants must never share a value, or their actions could not be told
     * apart.
     */
    public static final String CHAT_ACTION_FORWARD_MONEY = "CHAT_ACTION_FORWARD_MONEY";
    public static final String CHAT_ACTION_FORWARD_MONEY_CONFIRM = "CHAT_ACTION_FORWARD_MONEY_CONFIRM";
    public static final String CHAT_ACTION_USER_CARD = "CHAT_ACTION_USER_CARD";
    public static final String CHAT_ACTION_RED = "CHAT_ACTION_RED";
    public static final String CHAT_ACTION_RED_TAKE = "CHAT_ACTION_RED_TAKE";
    public static final String CHAT_ACTION_CALL_VOICE = "CHAT_ACTION_CALL_VOICE";
    public static final String CHAT_ACTION_EDITING = "CHAT_ACTION_EDITING";
    public static final String CHAT_ACTION_ALERT = "CHAT_ACTION_ALERT";
    public static final String CHAT_ACTION_SET_INPUT = "CHAT_ACTION_SET_INPUT";
    public static final String CHAT_ACTION_SET_INPUT_OBJECT = "CHAT_ACTION_SET_INPUT_OBJECT";
    public static final String CHAT_ACTION_DELETE_CONTACT = "CHAT_ACTION_DELETE_CONTACT";
    public static final String CHAT_ACTION_ADD_CONTACT = "CHAT_ACTION_ADD_CONTACT";
    public static final String CHAT_ACTION_REFRESH_CONTACT = "CHAT_ACTION_REFRESH_CONTACT";
    public static final String CHAT_ACTION_DELETE_CHAT = "CHAT_ACTION_DELETE_CHAT";
    public static final String CHAT_ACTION_QUIT = "CHAT_ACTION_QUIT";
    public static final String CHAT_ACTION_NEW_JOIN_GROUP = "CHAT_ACTION_NEW_JOIN_GROUP";
    public static final String CHAT_ACTION_SERVER_ADMIN_MESSAGE = "CHAT_ACTION_SERVER_ADMIN_MESSAGE";
    public static final String CHAT_ACTION_READ_MSG = "CHAT_ACTION_READ_MSG";
    public static final String CHAT_ACTION_WEB_URL = "CHAT_ACTION_WEB_URL";

    /**
     * 聊天功能
     */
    public enum ChatFunctionEnum {
        全部功能,
        删除,
        转发,//转发消息
        撤回,
        投诉,
        设置备注名,
        设置备注名_自动加为好友,//设置备注名、若是不是好友，会自动添加好友
        消息免打扰,
        清空聊天记录,
        置顶聊天,
        群管理员,
        群禁言,
        收藏表情,
        我的群昵称,
        显示群成员昵称,
        提醒用户,//群中@其他用户
        发送图片,
        发送视频,
        发送位置,
        发送文件,
        发送语音,
        收藏,//收藏消息
        添加好友,
        群详情,//群信息，群成员
        群二维码,//群二维码信息
        用户详情,
        创建群,

        /**
         * Blank lines only group related entries; they have no effect on ordinals, which keep
         * counting straight through.
         */
        群聊同步删除,//群组消息同步删除
        单聊同步删除,//单人聊天消息同步删除
        分享给其他应用,//分享给其他应用、朋友圈、空间

        对方正在输入,
        同步删除与对方聊天,

        用户二维码,
        语音不限时长,
        好友字母索引,//好友首字母排序索引
        同步加好友,
        取消自动滚动到底部,

        聊天界面更多操作,
        收藏界面更多操作,
        群组加好友,
        群组踢好友,
        发红包,
        语音进度条,
        聊天转发消息提示,
        聊天背景,

        全体禁言,
        常用表情记录,
        群成员无上限,
        应用白名单,
        输入复制图片,
        会话列表消息方向提醒,
        发送名片,//发送好友、群名片
        转账,
        语音聊天_单人,
        视频聊天_单人,
        语音聊天_多人,
        视频聊天_多人,
        消息提醒控制,
        长按删除好友,
        检测聊天关系,
        管理员私聊,
        显示红包名称,
        检测红包状态,
        消息已读未读,
    }

    /**
     * Tip values follow the same lowercase camel-case style as CHAT_TYPE_BANNER.
     */
    public static final String CHAT_TYPE_TIP = "tipChat";
    public static final String CHAT_TYPE_TIP_MSG = "tipMsg";
    /**
     * 加入群
     */
    public static final String CHAT_JOIN_GROUP = "CHAT_JOIN_GROUP";

    /**
     * 语音聊天
     */
    public static final String CHAT_ACTION_CALL_CANCEL = "CHAT_ACTION_CALL_CANCEL";
    /**
     * These call keys share the CHAT_ACTION_CALL_ prefix with CHAT_ACTION_CALL_VOICE above, so a
     * prefix check catches all six call-related actions.
     */
    public static final String CHAT_ACTION_CALL_REJECT = "CHAT_ACTION_CALL_REJECT";
    public static final String CHAT_ACTION_CALL_END = "CHAT_ACTION_CALL_END";
    public static final String CHAT_ACTION_CALL_BACK = "CHAT_ACTION_CALL_BACK";
    public static final String CHAT_ACTION_CALL_BACK_GROUP = "CHAT_ACTION_CALL_BACK_GROUP";
}
