/*
 * Runs OKHttpUtils against a local BackendServer stub and checks what reaches the server and the
 * callbacks. setUp starts the server with an echo route that answers with the parameters it got.
 * Each test adds its own routes, posts requests and uses waitFor to run the main looper until its
 * callbacks have fired. The tests cover parameters and headers, envelopes turning into typed
 * entities, cached answers arriving before network ones, and a file going up, being pinged and
 * coming back down. tearDown clears the static listener and final parameter.
 */
package com.bravivio.android.base;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.entity.MultiData;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.Envelope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bravivio.android.base.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OKHttpUtilsTest {

    /**
     * A fresh server is started for every test, so routes registered in one test do not carry into
     * the next.
     */
    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        server = new BackendServer().start();
        // answers the parameters it got
        server.register("test/echo", request -> {
            JSONObject data = new JSONObject();
            data.putAll(request.params());
            // Sending the parameters back as data lets a test assert exactly what the server
            // received.
            return Envelope.ok(data);
        });
    }

    @After
    public void tearDown() {
        OKHttpUtils.setOnRequestListener(null);
        OKHttpUtils.removeFinalParams("model");
        server.stop();
    }

    /** Each answer as "cache:value" or "net:value". */
    private static class Recorder extends SimpleHttpCallBack<Integer> {
        /**
         * isCacheData is read from the base class at each call, so every recorded prefix tells
         * whether that particular answer came from the cache.
         */
        final List<String> answers = new ArrayList<>();

        @Override
        public void onCallBackEntity(boolean success, String message, Integer entity) {
            super.onCallBackEntity(success, message, entity);
            answers.add((isCacheData ? "cache:" : "net:") + entity);
        }
    }

    /**
     * A public bean with accessors, used both as a posted object whose fields become parameters
     * and as the type built from an answer's data.
     */
    public static class Job {
        private String jobTitle;
        private int jobCount;

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public int getJobCount() {
            return jobCount;
        }

        public void setJobCount(int jobCount) {
            this.jobCount = jobCount;
        }
    }

    @Test
    public void sendsParamsFinalParamsAndListenerHeader() throws Exception {
        // Final parameters are added to every request; both echoes below must carry model=android.
        OKHttpUtils.addFinalParams("model", "android");
        final AtomicInteger listened = new AtomicInteger();
        // The listener runs once per request and may add headers; the final count of 2 shows it
        // ran for both posts.
        OKHttpUtils.setOnRequestListener(builder -> {
            listened.incrementAndGet();
            builder.header("token", "T-1");
        });
        final List<Map<String, Object>> answers = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        params.put("userPhone", "13800000000");
        params.put("key", "店员");
        // A null value is expected to be dropped from the request rather than sent.
        params.put("skipped", null);
        OKHttpUtils.getInstance().post(server.getBaseUrl() + "test/echo", params, new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, Map<String, Object> entity) {
                answers.add(entity);
            }
        });
        // an entity is sent as its fields
        Job job = new Job();
        job.setJobTitle("司机");
        job.setJobCount(2);
        OKHttpUtils.getInstance().post(server.getBaseUrl() + "test/echo", job, new SimpleHttpCallBack<Map<String, Object>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, Map<String, Object> entity) {
                answers.add(entity);
            }
        });
        // The two posts run at once and may answer in either order, so the results are told apart
        // by their keys below.
        waitFor(() -> answers.size() == 2);

        Map<String, Object> first = answers.get(0).containsKey("userPhone") ? answers.get(0) : answers.get(1);
        Map<String, Object> second = first == answers.get(0) ? answers.get(1) : answers.get(0);
        assertEquals("13800000000", first.get("userPhone"));
        assertEquals("店员", first.get("key"));
        assertFalse(first.containsKey("skipped"));
        assertEquals("android", first.get("model"));
        assertEquals("司机", second.get("jobTitle"));
        // The int field reaches the server as form text, so the echo gives back the string "2".
        assertEquals("2", second.get("jobCount"));
        assertEquals("android", second.get("model"));
        assertEquals(2, listened.get());
    }

    @Test
    public void envelopeReachesCallBacks() throws Exception {
        server.register("test/job", request -> {
            // Any jobId other than "1" gets a failed envelope carrying this message.
            if (!"1".equals(request.param("jobId"))) return Envelope.fail("职位不存在！");
            JSONObject job = new JSONObject();
            job.put("jobTitle", "厨师");
            job.put("jobCount", 3);
            // The extra top-level "other" field sits outside the envelope's data and is what a
            // MultiData callback reads as getOther.
            JSONObject answer = Envelope.ok("查询成功", job);
            answer.put("other", 7);
            return answer;
        });
        final List<Object[]> answers = new ArrayList<>();
        for (final String jobId : Arrays.asList("1", "2")) {
            Map<String, Object> params = new HashMap<>();
            params.put("jobId", jobId);
            OKHttpUtils.getInstance().post(server.getBaseUrl() + "test/job", params, new SimpleHttpCallBack<Job>() {
                @Override
                public void onCallBackEntity(boolean success, String message, Job entity) {
                    answers.add(new Object[]{jobId, success, message, entity});
                }
            });
        }
        final List<MultiData<Job, Integer>> multi = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        params.put("jobId", "1");
        // MultiData splits the answer: the envelope's data becomes the Job, and the extra "other"
        // field becomes the Integer 7.
        OKHttpUtils.getInstance().post(server.getBaseUrl() + "test/job", params, new SimpleHttpCallBack<MultiData<Job, Integer>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, MultiData<Job, Integer> entity) {
                multi.add(entity);
            }
        });
        // Answers for ids 1 and 2 can come in either order, so the loop checks each one by its id.
        waitFor(() -> answers.size() == 2 && multi.size() == 1);

        for (Object[] answer : answers) {
            if ("1".equals(answer[0])) {
                assertEquals(true, answer[1]);
                assertEquals("查询成功", answer[2]);
                assertEquals("厨师", ((Job) answer[3]).getJobTitle());
                assertEquals(3, ((Job) answer[3]).getJobCount());
            } else {
                assertEquals(false, answer[1]);
                assertEquals("职位不存在！", answer[2]);
                // A failed envelope gives success false, the server's message and no entity.
                assertNull(answer[3]);
            }
        }
        assertEquals("厨师", multi.get(0).getData().getJobTitle());
        assertEquals(Integer.valueOf(7), multi.get(0).getOther());
    }

    @Test
    public void cachedAnswerComesBeforeNetworkAnswer() throws Exception {
        final AtomicInteger count = new AtomicInteger();
        // The counter grows for each request that reaches the server, so each recorded number
        // shows which network call produced the answer.
        server.register("test/count", request -> Envelope.ok(count.incrementAndGet()));
        String url = server.getBaseUrl() + "test/count";
        Map<String, Object> params = new HashMap<>();
        params.put("page", 1);
        OKHttpUtils http = OKHttpUtils.getInstance(RuntimeEnvironment.getApplication());

        final Recorder first = new Recorder();
        // With both flags set and nothing stored yet, only the network answers: net:1.
        http.post(url, params, first, true, true);
        waitFor(() -> first.answers.size() == 1);
        assertEquals(Arrays.asList("net:1"), first.answers);

        final Recorder second = new Recorder();
        // The same URL and parameters now give the stored answer first (cache:1), then a fresh
        // network answer (net:2).
        http.post(url, params, second, true, true);
        waitFor(() -> second.answers.size() == 2);
        assertEquals(Arrays.asList("cache:1", "net:2"), second.answers);

        // without the cache only the network answers
        http.deleteCache(url);
        final Recorder third = new Recorder();
        // The server counter keeps climbing across calls, so this lone network answer is 3.
        http.post(url, params, third);
        waitFor(() -> third.answers.size() == 1);
        assertEquals(Arrays.asList("net:3"), third.answers);
    }

    @Test
    public void uploadIsServedBackAndDownloaded() throws Exception {
        File source = File.createTempFile("upload", ".txt");
        // Multi-byte UTF-8 text makes the final byte-for-byte comparison check that the content
        // passes through unchanged.
        byte[] bytes = "求职简历".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(bytes);
        }
        final List<JSONObject> answers = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        // A File value makes this an upload; the stub's upload answer carries the stored file's
        // url in its data.
        params.put("file", source);
        OKHttpUtils.getInstance().post(server.getBaseUrl() + "upload", params, new SimpleHttpCallBack<JSONObject>() {
            @Override
            public void onCallBackEntity(boolean success, String message, JSONObject entity) {
                answers.add(entity);
            }
        });
        waitFor(() -> answers.size() == 1);
        String url = answers.get(0).getString("url");
        // ping is expected to be true for the served file and false for a path the server does not
        // have.
        assertTrue(OKHttpUtils.getInstance().ping(url));
        assertFalse(OKHttpUtils.getInstance().ping(server.getBaseUrl() + "files/999/none.txt"));

        final File target = new File(source.getParentFile(), "down-" + source.getName());
        final CountDownLatch done = new CountDownLatch(1);
        OKHttpUtils.getInstance().downFile(RuntimeEnvironment.getApplication(), url, target.getPath(), new OKHttpUtils.HttpDownFileCallBack() {
            @Override
            public boolean onDownLoad(long total, long current, String path) {
                // The latch opens only on the progress call where current equals total; if that
                // never happens, the 10 s await fails the test.
                if (total == current) done.countDown();
                return true;
            }

            @Override
            public void onDownFail(String message) {
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // The temp files live in the shared temp folder, so both are removed.
        source.delete();
        target.delete();
    }
}
