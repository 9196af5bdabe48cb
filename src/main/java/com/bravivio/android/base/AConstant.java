/*
 * Holds no logic: the enums exist only for their names, so renaming a constant or an enum changes
 * the key or action that is sent, and every module that reads it must match the new name.
 */
package com.bravivio.android.base;

/**
 * Intent-extra and result keys shared by the modules, one enum per target screen.
 * A key's string is its constant's name (use {@code .name()}); the enum's simple name is the
 * screen's event tag.
 */
public class AConstant {

    public enum BravivioAlbumActivity {
        EXTRA_MAX_SELECT, EXTRA_VIDEO, RESULT_IMAGES_PATH, RESULT_SINGLE_IMAGES_PATH, RESULT_VIDEO_PATH
    }

    /**
     * AIntent fills EXTRA_CHAT_TYPE with 0 for a single chat and 1 for a group chat.
     */
    public enum BravivioChatActivity {
        EXTRA_CHAT_TYPE, EXTRA_CONVERSATION_ID
    }

    public enum BravivioChatContactActivity {
        EXTRA_USER_CODE
    }

    public enum BravivioChatGroupActivity {
        EXTRA_TAG
    }

    public enum BravivioChatGroupCreateActivity {
        EXTRA_TAG
    }

    public enum BravivioChatGroupInfoActivity {
        /**
         * AIntent also sends this key to the group-details screen.
         */
        EXTRA_GROUP_CODE
    }

    public enum BravivioChatGroupUsersActivity {
        EXTRA_CHECK, EXTRA_GROUP_CODE, RESULT_USER_CODE, RESULT_USER_NAME
    }

    public enum BravivioCollectionActivity {
        EXTRA_CONVERSATION_ID
    }

    public enum BravivioComplainChatActivity {
        EXTRA_CONVERSATION_ID
    }

    /** Only its simple name is used, as the crop screen's event tag. */
    public enum BravivioCropImageActivity {
    }

    public enum BravivioForwardActivity {
        EXTRA_MESSAGE, EXTRA_MULTI_MESSAGE
    }

    public enum BravivioForwardMoneyActivity {
        EXTRA_FORWARD_LISTENER, EXTRA_USER_CODE, RESULT_FORWARD
    }

    public enum BravivioForwardMoneyDetailsActivity {
        /**
         * AIntent uses EXTRA_FORWARD_LISTENER's name as an AObject key, not as an Intent extra.
         */
        EXTRA_FORWARD_ID, EXTRA_FORWARD_LISTENER
    }

    public enum BravivioPayInMoneyActivity {
        EXTRA_SELECT_INDEX
    }

    public enum BravivioRecordVideoActivity {
        EXTRA_RECORD_VIDEO_PATH, RESULT_VIDEO_DURATION, RESULT_VIDEO_PATH
    }

    public enum BravivioRedActivity {
        ACTION_SEND_RED, EXTRA_CONVERSATION_ID, EXTRA_TYPE, EXTRA_USER_COUNT, RESULT_DATA
    }

    public enum BravivioRedDetailsActivity {
        EXTRA_DATA
    }

    /**
     * The only enum without the Activity suffix: AIntent uses its simple name as both the Intent
     * action and the EXTRA_DO_ACTION tag of the red-packet event it posts on EventBus.
     */
    public enum BravivioRedTake {
        EXTRA_HIDE_HEAD, EXTRA_MULTI_RED, EXTRA_RED_ID, EXTRA_RED_TAKE_LISTENER
    }

    public enum BravivioSelectChatGroupActivity {
        RESULT_CHECKED_GROUP_CODE, RESULT_CHECKED_GROUP_HEAD, RESULT_CHECKED_GROUP_NAME
    }

    public enum BravivioSelectContactActivity {
        EXTRA_SINGLE_CHECK, RESULT_CHECKED_USER_CODE, RESULT_CHECKED_USER_HEAD, RESULT_CHECKED_USER_NAME
    }

    /**
     * AIntent opens the map picker with the action "BravivioMapSelAddressActivity", so this enum
     * supplies only the result keys.
     */
    public enum BravivioSelectLocationInMap {
        RESULT_ADDRESS, RESULT_LAT, RESULT_LNG, RESULT_POI_ENTITY
    }

    public enum BravivioShareActivity {
        EXTRA_SHARE_DATA
    }

    public enum BravivioShowQRCodeActivity {
        EXTRA_QR_LOGO, EXTRA_QR_SUBTITLE, EXTRA_QR_TITLE
    }

    public enum BravivioTakeMoneyActivity {
        EXTRA_SELECT_INDEX
    }

    public enum BravivioUserInfoActivity {
        /**
         * AIntent also sends this key to the contact-add screen.
         */
        EXTRA_USER_CODE
    }
}
