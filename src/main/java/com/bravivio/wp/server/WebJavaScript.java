/*
 * Answers requests from the hosting web page with the signed-in account's ids and codes, the
 * current city and the current location, and runs native actions such as WeChat binding, file
 * picking, city changes and opening chats. Most results go back through
 * WebResponse.callBack(success, data). uploadFile and shareMap hand the response to setWebResponse
 * without answering it, and a few methods never answer. Which account fields are reported depends
 * on WPApplication.getLoginType().
 */
package com.bravivio.wp.server;

import android.app.ProgressDialog;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.activity.BrowserActivity;
import com.bravivio.wp.activity.LoginActivity;
import com.bravivio.wp.entity.JobEntity;
import com.bravivio.wp.utils.AppUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class WebJavaScript extends BravivioBaseJavaScript {

    public void getUserId(WebResponse webResponse) {
        webResponse.callBack(true, ServerRequest.getUserId());
    }

    public void getRecruiterId(WebResponse webResponse) {
        webResponse.callBack(true, ServerRequest.getRecruiterId());
    }

    public void getRecruiterCode(WebResponse webResponse) {
        webResponse.callBack(true, ServerRequest.getRecruiterCode());
    }

    public void getUserCode(WebResponse webResponse) {
        webResponse.callBack(true, ServerRequest.getUserCode());
    }

    public void getMainUrl(WebResponse webResponse) {
        webResponse.callBack(true, ServerRequest.getMainUrl());
    }

    @Override
    public void getFinalParams(WebResponse webResponse) {
        // Builds the map sent to the page. It always has city, then the userId/userCode pair for
        // LoginType.求職端 or the recruiterId/recruiterCode pair for any other type, then the
        // coordinates.
        Map map = new HashMap<>();
        map.put("city", OKHttpUtils.getFinalParams("city"));
        if (WPApplication.getLoginType() == WPApplication.LoginType.求职端) {
            map.put("userId", ServerRequest.getUserId());
            map.put("userCode", ServerRequest.getUserCode());
        } else {
            map.put("recruiterId", ServerRequest.getRecruiterId());
            map.put("recruiterCode", ServerRequest.getRecruiterCode());
        }
        // With no location stored in AppUtils yet, both coordinates are sent as 0 rather than left
        // out, so the page always receives both keys.
        if (AppUtils.getMapLocation() != null) {
            map.put("longitude", AppUtils.getMapLocation().getLongitude());
            map.put("latitude", AppUtils.getMapLocation().getLatitude());
        } else {
            map.put("longitude", 0);
            map.put("latitude", 0);
        }
        webResponse.callBack(true, map);
    }

    public void wxBind(final WebResponse webResponse) {
        final ProgressDialog progressDialog = new ProgressDialog(webView.getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("发起微信授权中…");
        // The dialog can't be closed by touching outside it, and it stays up through both the
        // authorization and the bind request; each callback below dismisses it.
        progressDialog.show();
        BravivioLoginUtils.wxAuthor(new OnBravivioLoginListener<String>() {
            @Override
            public void onLoginSuccess(String data) {
                progressDialog.setMessage("授权成功，正在绑定中…");
                // The authorization result string is passed on to the server bind call. Only after
                // the server answers is the page given the outcome and the server's message shown.
                ServerRequest.wxBind(data, new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean success, String message, Object data) {
                        super.onCallBack(success, message, data);
                        webResponse.callBack(success, data);
                        progressDialog.dismiss();
                        AIntent.doAlert(message);
                    }
                });
            }

            @Override
            public void onLoginFail(String errMsg) {
                webResponse.callBack(false, errMsg);
                progressDialog.dismiss();
                AIntent.doAlert(errMsg);
            }
        });
    }

    public void login(WebResponse webResponse) {
        // Only opens the login screen; the page's response is never answered.
        Intent intent = new Intent(webView.getActivity(), LoginActivity.class);
        webView.getActivity().startActivity(intent);
    }

    public void uploadFile(WebResponse webResponse, String video) {
        // The response is kept instead of answered, since the chosen file comes back through the
        // activity result for BrowserActivity.SELECT_FILE.
        setWebResponse(webResponse);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The flag is a string: only "true", in any letter case, limits the picker to MP4 video;
        // any other value offers images, Word files and PDF.
        if (video.equalsIgnoreCase("true")) {
            intent.setType("video/mp4");
        } else {
            intent.setType("*/*");
            String[] mimetypes = {"image/*", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/pdf"}; //mime类型
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        webView.getActivity().startActivityForResult(intent, BrowserActivity.SELECT_FILE);
    }

    public void jumpUrl(WebResponse webResponse, String url) {
        // Opens the link with an empty title, and AppUtils.openUrl resolves relative links against
        // the HTML root. The page gets no answer.
        AppUtils.openUrl(webView.getActivity(), url, "");
    }

    public void getCity(WebResponse webResponse) {
        webResponse.callBack(true, OKHttpUtils.getFinalParams("city"));
    }

    public void switchRole(WebResponse webResponse) {
        EventBus.getDefault().post("SwitchRole");
    }

    public void shareMap(WebResponse webResponse) {
        // Posts the event first, then stores the response with setWebResponse without answering
        // it.
        EventBus.getDefault().post("ShareMap");
        setWebResponse(webResponse);
    }

    public void groupMap(WebResponse webResponse, String groupId, String action) {
        // Reads the saved list of map group ids, edits it, and writes it back under the same
        // record and key before notifying subscribers.
        List groups = ARecord.get("MapSet").getList("OnMapGroup", String.class);
        // An action of "0" removes groupId; any value that formatToInt does not turn into 0 adds
        // it.
        if (NumberUtils.formatToInt(action) == 0) {
            groups.remove(groupId);
        } else {
            groups.add(groupId);
        }
        ARecord.get("MapSet").setAttr("OnMapGroup", groups);
        EventBus.getDefault().post("RefreshGroupMapSet");
        webResponse.callBack(true, groupId);
    }

    public void changeCity(WebResponse webResponse, String city) {
        // Replacing the "city" final param changes what getCity and getFinalParams report from now
        // on. The event is posted afterwards, so listeners see the new value.
        OKHttpUtils.addFinalParams("city", city);
        EventBus.getDefault().post(AppUtils.EVENT_CHANGE_CITY);
        webResponse.callBack(true, city);
    }

    public void chatByJob(WebResponse webResponse, String code, String jobEntity) {
        // The job arrives as a JSON string. When it parses to null no job card is sent, but the
        // chat still opens and the page is still answered with code.
        JobEntity job = JSON.parseObject(jobEntity, JobEntity.class);
        if (job != null) {
            Map extra = new HashMap();
            extra.put("tipChat", true);
            EMessage.sendOtherMessage(EMMessage.ChatType.Chat, code, "chat_action_job_info", job, extra);
        }
        AIntent.startSingleChat(webView.getActivity(), code);
        webResponse.callBack(true, code);
    }

    public void chatByNeed(WebResponse webResponse, String code, String clientName) {
        // The short form sets the client type to "3", which picks the first greeting text in the
        // four-argument form.
        chatByNeed(webResponse, code, clientName, "3");
    }

    public void chatByNeed(final WebResponse webResponse, final String code, String clientName, final String clientType) {
        AIntent.startSingleChat(webView.getActivity(), code);
        // The client type is stored per chat partner under "ClientType" plus the code, so each new
        // consultation with that partner overwrites it.
        ARecord.get().setAttr("ClientType" + code, clientType);
        Map extra = new HashMap();
        extra.put("tipChat", true);
        extra.put("tipMsg", true);
        EMessage.sendTextMessage(EMMessage.ChatType.Chat, code, "咨询：" + clientName, extra, new EMCallBack() {
            @Override
            public void onSuccess() {
                Map params = new HashMap();

                // fromUser is the partner's code and toUser is the signed-in account's code,
                // chosen by login type, so the server greeting is recorded as coming from the
                // partner.
                params.put("fromUser", code);
                if (WPApplication.getLoginType() == WPApplication.LoginType.招聘端) {
                    params.put("toUser", ServerRequest.getRecruiterCode());
                } else {
                    params.put("toUser", ServerRequest.getUserCode());
                }
                if (NumberUtils.formatToInt(clientType) == 3) {
                    params.put("content", "您好，欢迎来到学历提升报考咨询中心，请问有什么可以帮您？");
                } else {
                    params.put("content", "您好，欢迎来到技能证书报考咨询中心，请问有什么可以帮您？");

                }
                ServerRequest.sendChat(params, new SimpleHttpCallBack<BaseEntity>() {
                    @Override
                    public void onCallBackEntity(boolean success, String errMsg, BaseEntity data) {
                        super.onCallBackEntity(success, errMsg, data);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {

            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
        // The page is answered right away with code, before the question or the greeting has been
        // sent.
        webResponse.callBack(true, code);
    }
}
