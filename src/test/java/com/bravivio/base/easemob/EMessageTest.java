/*
 * Sends text messages through EMessage.doSendMessage against a local BackendServer. The server
 * holds accounts u1 and u2, and EConfig is pointed at it in setUp. One test logs in as u1 and
 * sends to a target the backend has no account for, which must be neither sent nor reported. A
 * message to u2 from the same test must arrive and be readable after logging in as u2. The other
 * test expects a refused send and checks that the per-call EMCallBack and a callback registered
 * with EConfig both hear the same error code.
 */
package com.bravivio.base.easemob;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.stub.backend.BackendServer;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EMessageTest {

    private BackendServer server;

    /** Each result as "success" or "error:code" */
    private static class Results implements EMCallBack {
        /**
         * Tests wait on the size of this list, then read entry 0.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onError(int code, String error) {
            results.add("error:" + code);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
        // The backend's account store decides which targets are known; "ghost" is not among them.
        for (String code : new String[]{"u1", "u2"}) {
            JSONObject account = new JSONObject();
            account.put("userCode", code);
            account.put("userName", "用户" + code);
            server.getStore().accounts.put(code, account);
        }
        // Configures the chat layer with the application key, the running server's base URL and
        // the 全部功能 function set.
        EConfig.initConfig("APP_KEY", RuntimeEnvironment.getApplication(), server.getBaseUrl(), EConstant.ChatFunctionEnum.全部功能);
    }

    @After
    public void tearDown() {
        // A new server and store are created in each setUp, so each test starts from only the two
        // accounts.
        server.stop();
    }

    @Test
    public void sentOnlyToTargetsTheServerKnows() throws InterruptedException {
        EConfig.eUserLogin("u1", "pwd", null);
        Results ghost = new Results();
        // No account exists for this target, so its Results must stay empty: the send reports
        // neither success nor error.
        EMessage.doSendMessage(EMMessage.createTxtSendMessage("在吗", "ghost"), false, ghost);
        final Results known = new Results();
        EMessage.doSendMessage(EMMessage.createTxtSendMessage("你好", "u2"), false, known);
        waitFor(() -> known.results.size() == 1);
        // the lookup for "ghost" went out first; give its empty answer time to arrive
        final long until = System.currentTimeMillis() + 500;
        // A condition that checks only the clock makes waitFor act as a 500 ms pause.
        waitFor(() -> System.currentTimeMillis() > until);

        assertEquals("success", known.results.get(0));
        assertTrue(ghost.results.isEmpty());
        // No local conversation was created for the unknown target either.
        assertNull(EMClient.getInstance().chatManager().getConversation("ghost"));
        EConfig.eUserLogin("u2", "pwd", null);
        // The last of the loaded messages is taken as the newest, and it must be the text u1 sent.
        List<EMMessage> received = EMClient.getInstance().chatManager().getConversation("u1").loadMoreMsgFromDB("", 20);
        assertEquals("你好", ((EMTextMessageBody) received.get(received.size() - 1).getBody()).getMessage());
    }

    @Test
    public void failedSendReportsFailure() throws InterruptedException {
        // nobody is logged in, so the chat server refuses the message
        final List<String> heard = new ArrayList<>();
        // Registered globally through EConfig, apart from the per-call Results, so the check
        // covers both paths of a failure report.
        BravivioMessageCallBack registered = new BravivioMessageCallBack() {
            @Override
            public void onError(EMMessage emMessage, int code, String error) {
                heard.add("error:" + code);
            }
        };
        EConfig.addMessageCallBack(registered);
        try {
            final Results results = new Results();
            EMMessage message = EMMessage.createTxtSendMessage("你好", "u2");
            EMessage.doSendMessage(message, false, results);
            // Waits until both callbacks have each reported once.
            waitFor(() -> results.results.size() == 1 && heard.size() == 1);

            assertEquals("error:" + EMError.USER_NOT_LOGIN, results.results.get(0));
            assertEquals("error:" + EMError.USER_NOT_LOGIN, heard.get(0));
            // With a default of true, a missing "sending" attribute fails this assert, so the
            // failure must set the attribute to false.
            assertFalse(message.getBooleanAttribute("sending", true));
        } finally {
            // Removed in finally, so a failed assert does not leave this callback registered for
            // later tests.
            EConfig.removeMessageCallBack(registered);
        }
    }
}
