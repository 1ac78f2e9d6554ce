/*
 * Calls go through post: the body built by params is written as JSON to the server address plus
 * the path, and the answer's code and data envelope is decoded on one background thread. Because
 * that thread is single, requests run, and their callbacks arrive, in the order they were posted;
 * a slow request holds back the ones after it.
 */
package im.zego.gochat.protocol;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.zego.gochat.GochatApplication;
import im.zego.gochat.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts each request to the server off the main thread, one after another, and hands the answer's
 * code and data back on the main thread. -2 stands for a server that can't be reached or gives no
 * readable answer.
 */
public class APIBase {
    private static final int CODE_NETWORK_ERROR = -2;

    private static final Gson sGson = new Gson();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    interface IResult<T> {
        void onResult(int code, T data);
    }

    /**
     * The answer of every call: data is absent where a call has nothing to return.
     */
    private static class Envelope {
        Integer code;
        JsonElement data;
    }

    public static Gson getGson() {
        return sGson;
    }

    /**
     * A request body from name and value pairs.
     */
    static JsonObject params(Object... namesAndValues) {
        JsonObject body = new JsonObject();
        // Arguments must alternate name, value: an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String name throws ClassCastException. For example params("uid", 7, "subject",
        // "chat") gives {"uid":7,"subject":"chat"}.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.add((String) namesAndValues[i], sGson.toJsonTree(namesAndValues[i + 1]));
        }
        return body;
    }

    static <T> void post(String path, JsonObject body, Class<T> dataClass, IResult<T> result) {
        // The address is read on the caller's thread, from a string resource, before the work is
        // queued.
        String url = GochatApplication.getAppContext().getString(R.string.server_address) + "/" + path;
        sExecutor.execute(() -> {
            int code = CODE_NETWORK_ERROR;
            T data = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // An HTTP error status (400 and up) makes getInputStream throw IOException, so it
                // ends as code -2 rather than the server's code.
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    Envelope envelope = sGson.fromJson(reader, Envelope.class);
                    // An empty body, or one without a code, keeps -2; data is decoded only when it
                    // is present and not JSON null, otherwise the callback gets null.
                    if (envelope != null && envelope.code != null) {
                        code = envelope.code;
                        if (envelope.data != null && !envelope.data.isJsonNull()) {
                            data = sGson.fromJson(envelope.data, dataClass);
                        }
                    }
                }
            } catch (IOException | JsonParseException e) {
                code = CODE_NETWORK_ERROR;
                data = null;
            }
            final int finalCode = code;
            final T finalData = data;
            // The result is handed to the main looper, so callbacks may touch views.
            sMainHandler.post(() -> result.onResult(finalCode, finalData));
        });
    }
}
