/*
 * Handles JPush broadcasts. Every intent is first posted on the default EventBus as a
 * BravivioJPushEvent, and then an optional PHConfig listener may consume it. Otherwise the intent
 * action chooses the handling: registration and connection changes are logged, and custom messages
 * are stored in extras and parsed by checkExtras into further EventBus posts. Received
 * notifications raise the launcher badge, and opened notifications start the app's launch
 * activity.
 */
package com.bravivio.base.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.base.push.PHConfig;
import com.bravivio.base.push.event.BravivioJPushEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 自定义接收器
 */
public class BaseJPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * Custom message payloads keyed by message ID and shared by all receiver instances; a repeated
	 * ID overwrites the earlier payload.
	 */
	protected static Map<String, String> extras = new HashMap<>();

	@Override
	public void onReceive(Context context, Intent intent) {

		BravivioJPushEvent bravivioJPushEvent = new BravivioJPushEvent();
		bravivioJPushEvent.data=intent;
		EventBus.getDefault().post(bravivioJPushEvent);
		// A listener returning true stops the built-in handling below, but the EventBus post above
		// has already happened.
		if (PHConfig.getOnPushListener() != null && PHConfig.getOnPushListener().onPush(context,intent)) {
			return;
		}
		Bundle bundle = intent.getExtras();
		switch (intent.getAction()) {
			case "cn.jpush.android.intent.REGISTRATION":
				String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
				Log.d(TAG, "[JPushReceiver] 接收Registration Id : " + regId);
				break;
			case "cn.jpush.android.intent.MESSAGE_RECEIVED":
				Log.d(TAG, "[JPushReceiver] 接收到推送下来自定义的通知");
				// The EXTRA string defaults to empty when absent, and checkExtras skips an empty
				// body.
				extras.put(bundle.getString("cn.jpush.android.MSG_ID"), bundle.getString("cn.jpush.android.EXTRA", ""));
				checkExtras(bundle.getString("cn.jpush.android.EXTRA", ""));
				break;
			case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
				Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知");
				int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
				Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
				// Increments the application-wide count before applying it, so a count of 2
				// becomes a badge of 3.
				ShortcutBadger.applyCount(context, ++BaseApplication.notifyCount);
				break;
			case "cn.jpush.android.intent.NOTIFICATION_OPENED":
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// NEW_TASK is required to start an activity from a receiver's non-activity
				// context; RESET_TASK_IF_NEEDED brings an existing task to its launch state.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(launchIntent);
				break;
			case "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK":
				Log.d(TAG, "[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
				break;
			case "cn.jpush.android.intent.CONNECTION":
				boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
				Log.w(TAG, "[JPushReceiver]" + intent.getAction() + " connected state change to " + connected);
				break;
			default:
				Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
				break;
		}
	}


	private void checkExtras(String body) {
		Log.d(TAG, "[JPushReceiver] 自定义的消息：" + body);
		if (StringUtils.isNotEmpty(body)) {
			try {
				// Expects a JSON object with string fields action and data; any parse or lookup
				// exception is caught and logged below.
				Map<String,String> bodyObj = JSON.parseObject(body,Map.class);
				String action =bodyObj.get("action");
				String data=bodyObj.get("data");
				// A chat action is posted as an Intent carrying the action, the data and the whole
				// raw body; any other action is posted as its plain string.
				if(action.equals("ACTION_CHAT_MESSAGE")){
					Intent intent=new Intent();
					intent.putExtra("EXTRA_DO_ACTION",action);
					intent.putExtra("EXTRA_DATA",data);
					intent.putExtra("EXTRA_DO_MAP_DATA",body);
					EventBus.getDefault().post(intent);
				}else{
					EventBus.getDefault().post(action);
				}
			} catch (Exception e) {
				Log.e("STAG", "扩展消息转换失败：" + e.getLocalizedMessage());
			}
		}

	}
}
