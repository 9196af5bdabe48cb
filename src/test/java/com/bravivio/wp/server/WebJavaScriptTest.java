/*
 * setUp signs a job seeker in to the app and the IM client, then opens the browser on a job
 * details page. Every bridge call therefore runs with a known user code and a live page. The call
 * helper invokes a bridge method with the callback name cb, idles the main looper and returns the
 * last script evaluated in the WebView, in the form cb(success,value);. Tests read that string,
 * the next started intent, the backend store and tables, and the IM client's conversations. Two
 * helpers find the seeded recruiter's code and search a view tree for a web view's last loaded
 * URL.
 */
package com.bravivio.wp.server;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.wp.R;
import com.bravivio.wp.TestWPApplication;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.activity.BrowserActivity;
import com.bravivio.wp.activity.ChatActivity;
import com.bravivio.wp.activity.LoginActivity;
import com.bravivio.wp.entity.UserEntity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static com.bravivio.wp.AppTestSupport.RECRUITER_PHONE;
import static com.bravivio.wp.AppTestSupport.closeAll;
import static com.bravivio.wp.AppTestSupport.dialogWith;
import static com.bravivio.wp.AppTestSupport.launch;
import static com.bravivio.wp.AppTestSupport.nextStarted;
import static com.bravivio.wp.AppTestSupport.signInUser;
import static com.bravivio.wp.AppTestSupport.store;
import static com.bravivio.wp.AppTestSupport.tables;
import static com.bravivio.wp.AppTestSupport.texts;
import static com.bravivio.wp.AppTestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's bridge methods, called as a page calls them, on a page of the browser screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWPApplication.class)
public class WebJavaScriptTest {

    /**
     * Set again in setUp before each test; page is the inner WebView whose shadow records
     * evaluated scripts.
     */
    private UserEntity user;
    private BrowserActivity activity;
    private WebView page;

    @Before
    public void setUp() {
        user = signInUser("13755550000");
        // Sets the job seeker side to match the user signed in above.
        WPApplication.setLoginType(WPApplication.LoginType.求职端);
        EConfig.eUserLogin(user.getUserCode(), "YOUR_IM_PASSWORD", null);
        // The browser is started by its action name with only the URL extra, not through AIntent.
        Intent intent = new Intent("BravivioBrowserActivity").putExtra("EXTRA_URL", ServerRequest.jobDetailsUrl(1, 7));
        activity = launch(BrowserActivity.class, intent);
        page = (WebView) ((BravivioWebView) activity.findViewById(R.id.webView)).getView();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** What the page's callback got */
    private String call(String method, String params) {
        ((BravivioWebView) activity.findViewById(R.id.webView)).getBravivioBaseJavaScript().call(method, params, "cb");
        ShadowLooper.idleMainLooper();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    private String recruiterCode() {
        // Finds the seeded recruiter by phone; get() throws if the store has no such account.
        return store().accounts.values().stream().filter(a -> RECRUITER_PHONE.equals(a.getString("recruiterPhone")))
                .findFirst().get().getString("recruiterCode");
    }

    /** The page reads the request params and changes the city */
    @Test
    public void paramsAndCity() {
        // Strips the cb(true, prefix and the ); suffix so the rest parses as JSON. For example,
        // cb(true,{"userCode":"u1"}); leaves {"userCode":"u1"}.
        JSONObject params = JSONObject.parseObject(call("getFinalParams", "[]").replaceAll("^cb\\(true,(.*)\\);$", "$1"));
        assertEquals(user.getUserCode(), params.getString("userCode"));
        assertEquals(user.getUserId(), params.getIntValue("userId"));

        // changeCity echoes the new city back and puts it into OKHttpUtils' final params; getCity
        // then reads it back.
        assertEquals("cb(true,\"芜湖市\");", call("changeCity", "[\"芜湖市\"]"));
        assertEquals("芜湖市", OKHttpUtils.getFinalParams("city"));
        assertEquals("cb(true,\"芜湖市\");", call("getCity", "[]"));
    }

    /** Chat about a job sends the job card and opens the chat, which shows it */
    @Test
    public void chatAboutJobShowsJobCard() {
        String recruiter = recruiterCode();
        // The job JSON is built by the tables' own jobJson from the first seeded job.
        JSONObject job = tables().jobJson(store(), tables().jobs.get(0));
        // The job goes into the array as a string, so it is encoded twice. For example, {"a":1}
        // becomes the quoted, escaped string "{\"a\":1}".
        call("chatByJob", "[\"" + recruiter + "\"," + JSONObject.toJSONString(job.toJSONString()) + "]");

        Intent chat = nextStarted();
        assertEquals(recruiter, chat.getStringExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name()));
        // Launching the chat from the captured intent shows the sent job card, with the
        // recruiter's name and title and the job's tags.
        ChatActivity chatActivity = launch(ChatActivity.class, chat);
        viewWithText(chatActivity.getWindow().getDecorView(), "张经理 - 人事经理");
        assertTrue(texts(chatActivity.getWindow().getDecorView()).containsAll(Arrays.asList("餐厅服务员", "4-6K", "包吃", "包住")));
    }

    /** A consult chat greets the job seeker; its quick phrases page knows the client type */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void consultGreetsAndOffersPhrases() {
        // The test runs in native graphics mode, so text is measured and views get real sizes for
        // the width checks below.
        String consultant = recruiterCode();
        // chatByNeed takes the consultant's code and the topic.
        call("chatByNeed", "[\"" + consultant + "\",\"成人本科\"]");
        Intent chat = nextStarted();

        // The app's own message naming the topic comes first and the greeting second; the test
        // waits for both because the greeting comes later.
        waitFor(() -> messages(consultant).size() == 2);
        List<EMMessage> messages = messages(consultant);
        assertEquals("咨询：成人本科", ((EMTextMessageBody) messages.get(0).getBody()).getMessage());
        assertEquals("您好，欢迎来到学历提升报考咨询中心，请问有什么可以帮您？", ((EMTextMessageBody) messages.get(1).getBody()).getMessage());

        ChatActivity chatActivity = launch(ChatActivity.class, chat);
        chatActivity.findViewById(R.id.android_base_imgAdd).performClick();
        // The add button opens the extension menu, and the phrases action exists only once that
        // menu is built.
        waitFor(() -> chatActivity.findViewById(R.id.action_shake) != null);
        // the action shows whole, as the module's own do: its label not cut, its icon not squeezed
        ViewGroup phrases = chatActivity.findViewById(R.id.action_shake);
        // Child 0 is the icon and child 1 the label. The label's text must fit its width, and the
        // icon's width less its padding must fit within the action's width.
        TextView label = (TextView) phrases.getChildAt(1);
        View icon = phrases.getChildAt(0);
        assertTrue(label.getPaint().measureText("常用语") <= label.getWidth());
        assertTrue(icon.getWidth() - icon.getPaddingLeft() - icon.getPaddingRight() <= phrases.getWidth());
        chatActivity.findViewById(R.id.action_shake).performClick();
        // The phrases open in a dialog holding a web view, whose URL carries clientType=3 here.
        assertEquals(ServerRequest.chatTextUrl() + "?clientType=3", lastLoadedUrlOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    private static List<EMMessage> messages(String conversationId) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        // A conversation that does not exist yet gives an empty list, so waitFor can poll before
        // the first message arrives; otherwise up to 10 messages are loaded from the IM database.
        return conversation == null ? new ArrayList<EMMessage>() : conversation.loadMoreMsgFromDB(null, 10);
    }

    /** The URL loaded by the web view under the view */
    private static String lastLoadedUrlOf(View root) {
        // Searches depth-first: the first BravivioWebView found wins, and null means none under
        // this view.
        if (root instanceof BravivioWebView) return shadowOf((WebView) ((BravivioWebView) root).getView()).getLastLoadedUrl();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String url = lastLoadedUrlOf(((ViewGroup) root).getChildAt(i));
                if (url != null) return url;
            }
        }
        return null;
    }

    /** The chat partner's profile is the recruiter's page */
    @Test
    public void chatPartnerProfileIsPage() {
        AIntent.startChatContact(activity, "r9");
        // The profile page URL is built from the contact's code alone, so any code such as r9
        // works.
        assertEquals(ServerRequest.recruiterInfoUrl("r9"), nextStarted().getStringExtra("EXTRA_URL"));
        assertEquals("招聘人", AConfig.getWebTitle());
    }

    /** WeChat's answer to the authorisation binds the account and tells the page */
    @Test
    public void wxBind() {
        call("wxBind", "[]");
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 is the SDK's success code. Together with a code, it plays WeChat's answer to
        // the authorisation that wxBind started.
        resp.errCode = 0;
        resp.code = "AUTH-1";
        BravivioLoginUtils.onWxAuthorBack(resp);

        dialogWith("绑定成功！");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("cb(true,"));
        // The backend stores the bound account as the auth code prefixed with wx_.
        assertEquals("wx_AUTH-1", store().accounts.get(user.getUserCode()).getString("userWxAccount"));
    }

    /** Links and login from a page */
    @Test
    public void jumpUrlAndLogin() {
        call("jumpUrl", "[\"newsList.html\"]");
        assertEquals(ServerRequest.getHtmlRoot() + "newsList.html", nextStarted().getStringExtra("EXTRA_URL"));
        // A tel: link is handed to the system as ACTION_VIEW instead of opening in the browser
        // screen.
        call("jumpUrl", "[\"tel://10086\"]");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        call("login", "[]");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
