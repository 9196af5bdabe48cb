/*
 * Wraps JPush alias and tag calls in a lazily created singleton and retries some failures. Each
 * request method pre-increments the static sequence, passes it to JPushInterface and records the
 * action name under that sequence in actionMap; getAllTags also stores its callback.
 * BaseJPushTagReceiver later hands each result to one of the three result methods. These look the
 * action up by the result's sequence, log success or failure, and call checkRedo to schedule a
 * delayed re-issue for listed error codes.
 */
package com.bravivio.base.push.receiver;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class JPushTagAliasUtils {


    /**
     * Shared request counter; because every request pre-increments it, the first request uses
     * sequence 2.
     */
    private static int sequence = 1;

    private static JPushTagAliasUtils pushTagAliasUtils;
    private static String code = "BravivioPushUtils";
    private Context context;

    /**
     * Created with the no-argument constructor, so retries run on the Looper of the thread that
     * first calls getInstance.
     */
    private Handler handler = new Handler();

    /**
     * getAllTags callbacks keyed by request sequence, read when that request succeeds or is
     * retried.
     */
    private Map<Integer, TagAlisCallBack> tagAlisCallBackMap = new HashMap<>();
    /**
     * Action name per request sequence; results whose sequence is missing here are ignored, and
     * the retry runnable uses it to choose which request to re-issue.
     */
    private Map<Integer, String> actionMap = new HashMap<>();
    /**
     * Error codes that make checkRedo schedule a retry; any other nonzero code is only logged.
     */
    private int[] redoError = new int[]{6000, 6002, 6014, 6021, 6022};
    //十秒后再执行
    private int redoDuration = 10 * 1000;
    /**
     * Pending retry per failed sequence, so a second failure report for the same sequence cancels
     * the earlier runnable before posting a new one.
     */
    private Map<Integer, Runnable> redoRunMap = new HashMap<>();


    private Set<String> asSet(String... values) {
        Set<String> set = new HashSet<>();
        Collections.addAll(set, values);
        return set;
    }

    /**
     * Returns true when the error code is in redoError and a retry was posted redoDuration (10000
     * ms) later; callers then skip their failure log.
     */
    private boolean checkRedo(final JPushMessage jPushMessage) {
        int errorCode = jPushMessage.getErrorCode();

        if (ArrayUtils.contains(redoError, errorCode)) {
            Log.d("STAG", "极光操作需要重试" + actionMap.get(jPushMessage.getSequence()) + "，将在" + (redoDuration / 1000) + "秒后重试，请稍后！" + jPushMessage.toString());
            if (redoRunMap.containsKey(jPushMessage.getSequence())) {
                handler.removeCallbacks(redoRunMap.get(jPushMessage.getSequence()));
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The retry calls the public method again, so it takes a fresh sequence; a
                    // failure of the retry is tracked under that new sequence.
                    int sequence = jPushMessage.getSequence();
                    String action = actionMap.get(sequence);

                    Log.d("STAG", "开始极光重试操作：" + action);
                    switch (action) {
                        case "setAlias":
                            setAlias(jPushMessage.getAlias());
                            break;
                        case "setTags":
                            setTags(jPushMessage.getTags());
                            break;
                        case "removeTags":
                            removeTags(jPushMessage.getTags());
                            break;
                        case "clearTags":
                            clearTags();
                            break;
                        case "getAllTags":
                            // Reuses the callback stored under the failed sequence, and getAllTags
                            // stores it again under the new one.
                            getAllTags(tagAlisCallBackMap.get(sequence));
                            break;
                        case "addTags":
                            addTags(jPushMessage.getTags());
                            break;
                        case "removeAlias":
                            removeAlias();
                        default:
                            break;
                    }
                }
            };

            handler.postDelayed(runnable, redoDuration);
            redoRunMap.put(jPushMessage.getSequence(), runnable);
            return true;
        }
        return false;
    }

    /**
     * The context from the first call serves every later request; contexts passed afterwards are
     * ignored.
     */
    public static JPushTagAliasUtils getInstance(Context context) {
        if (pushTagAliasUtils == null) {
            pushTagAliasUtils = new JPushTagAliasUtils();
            pushTagAliasUtils.context = context;
        }
        return pushTagAliasUtils;
    }


    /**
     * 设置Alias
     */
    public JPushTagAliasUtils setAlias(String alias) {

        // Pre-incrementing before recording keeps the JPush sequence and the actionMap key equal:
        // with sequence at 1, this sends 2 and stores actionMap[2] = "setAlias".
        JPushInterface.setAlias(context, ++sequence, alias);
        actionMap.put(sequence, "setAlias");

        return this;
    }

    /**
     * 删除Alias
     */
    public JPushTagAliasUtils removeAlias() {

        JPushInterface.deleteAlias(context, ++sequence);
        actionMap.put(sequence, "removeAlias");
        return this;
    }

    /**
     * 清除所有的Tag
     */
    public JPushTagAliasUtils clearTags() {
        JPushInterface.cleanTags(context, ++sequence);
        actionMap.put(sequence, "clearTags");
        return this;
    }

    /**
     * 添加Tag的方法
     */
    public void addTags(String... tags) {
        addTags(asSet(tags));
    }

    public void addTags(Set tagSet) {
        // The set sent is the one returned by JPushInterface.filterValidTags, not the caller's
        // set.
        Set<String> set = JPushInterface.filterValidTags(tagSet);
        JPushInterface.addTags(context, ++sequence, set);
        actionMap.put(sequence, "addTags");
    }

    /**
     * 删除Tag的方法
     */
    public void removeTags(String... tags) {
        removeTags(asSet(tags));
    }

    public JPushTagAliasUtils removeTags(Set tagSet) {
        Set<String> set = JPushInterface.filterValidTags(tagSet);
        JPushInterface.deleteTags(context, ++sequence, set);
        actionMap.put(sequence, "removeTags");
        return this;
    }


    public void setTags(List<String> tags) {
        // The list passes through an array into a HashSet, so duplicate tags collapse to one.
        setTags(asSet(tags.toArray(new String[0])));
    }

    public void setTags(String... tags) {
        setTags(asSet(tags));
    }

    public void setTags(Set<String> tagSet) {
        Set<String> set = JPushInterface.filterValidTags(tagSet);
        //调用JPush API设置Tag
        JPushInterface.setTags(context, ++sequence, set);
        actionMap.put(sequence, "setTags");
    }


    /**
     * The callback is stored under the new sequence so that onTagOperatorResult can call it when
     * the matching result arrives.
     */
    public void getAllTags(TagAlisCallBack callBack) {

        JPushInterface.getAllTags(context, ++sequence);
        actionMap.put(sequence, "getAllTags");
        tagAlisCallBackMap.put(sequence, callBack);
    }

    /**
     * 检测是否设置tag成功
     */
    void onTagOperatorResult(Context context, JPushMessage jPushMessage) {

        // Results whose sequence this instance never issued have no action and are dropped.
        String action = actionMap.get(jPushMessage.getSequence());
        if (StringUtils.isEmpty(action)) {
            return;
        }

        if (jPushMessage.getErrorCode() == 0) {

            // Only a successful getAllTags reaches the callback; other tag actions just log.
            if (action.equals("getAllTags")) {
                Set<String> tags = jPushMessage.getTags();
                tagAlisCallBackMap.get(jPushMessage.getSequence()).onReturnAllTags(tags);
            }
            Log.d("STAG", action + "操作成功！" + jPushMessage.toString());
        } else {
            // Failures are logged only when checkRedo did not schedule a retry.
            if (!checkRedo(jPushMessage)) {
                Log.d("STAG", action + "操作失败！" + jPushMessage.toString());
            }
        }
    }


    /**
     * 检测tag是否绑定
     */
    void onCheckTagOperatorResult(final Context context, final JPushMessage jPushMessage) {
        String action = actionMap.get(jPushMessage.getSequence());
        if (StringUtils.isEmpty(action)) {
            return;
        }
        if (jPushMessage.getErrorCode() == 0) {
            Log.d("STAG", action + "操作成功！" + jPushMessage.toString());
        } else {
            if (checkRedo(jPushMessage)) {
                return;
            }
            Log.d("STAG", action + "操作失败！" + jPushMessage.toString());
        }
    }

    //别名操作回调
    void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {

        String action = actionMap.get(jPushMessage.getSequence());

        if (StringUtils.isEmpty(action)) {
            return;
        }

        if (jPushMessage.getErrorCode() == 0) {
            Log.d("STAG", action + "操作成功！" + jPushMessage.toString());
        } else {
            if (checkRedo(jPushMessage)) {
                return;
            }
            Log.d("STAG", action + "操作失败！" + jPushMessage.toString());
        }
    }


    /**
     * Subclass and override onReturnAllTags to receive the tag set; the default does nothing.
     */
    public static abstract class TagAlisCallBack {
        public void onReturnAllTags(Set<String> tags) {

        }
    }


}
