/*
 * Entry activity that picks which chat fragment fills the screen and handles the results of
 * picture picking. A camera thumbnail or a picked file is turned into bytes and posted to the
 * server's /ocr path. The recognised text is then saved in preferences under crop_txt, and a
 * refresh event tagged "refresh" is posted on the bus for listening screens. The network call runs
 * on OkHttp's thread, and the save and post are moved to the main thread.
 */
package com.my.xze.xzui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.hwangjr.rxbus.RxBus;
import com.my.assistant.ui.fragment.ChatFragment;
import com.my.assistant.ui.fragment.PrivateAssistantFragment;
import com.my.xze.R;
import com.my.xze.network.requests.bean.ToolsBean;
import com.my.xze.utils.SPUtils;
import com.my.xze.utils.rxbus.RefreshEvent;
import com.my.xze.xzui.dialog.DialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

/**
 * The start: the assistant screen, or a tool's chat when the intent carries "TITLE" and "TEXT".
 * It also takes the picture dialog's result and has the picture's text recognised.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the existing fragment, so one is added
        // only on first creation.
        if (savedInstanceState == null) {
            String title = getIntent().getStringExtra("TITLE");
            ToolsBean tools = getIntent().getParcelableExtra("TEXT");
            // Both extras are needed; if either is missing, the assistant screen is used instead.
            Fragment fragment = title != null && tools != null
                    ? ChatFragment.newInstance(title, tools) : PrivateAssistantFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data ends here, and nothing is sent.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            byte[] picture;
            // Any request code other than the camera one is treated as a picked content URI.
            if (requestCode == DialogUtils.REQUEST_CAMERA) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
                picture = out.toByteArray();
            } else {
                // The whole picked file is read into memory.
                picture = Okio.buffer(Okio.source(getContentResolver().openInputStream(data.getData()))).readByteArray();
            }
            recognise(picture);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the picture to the recognition endpoint, stores the text under "crop_txt" and tells
     * the screen on the main thread.
     */
    private void recognise(byte[] picture) {
        Request request = new Request.Builder()
                .url(getString(R.string.chat_server_url) + "/ocr")
                .post(RequestBody.create(picture, MediaType.get("application/octet-stream")))
                .build();
        // enqueue runs the call asynchronously, and a new client is created for each picture.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read on OkHttp's thread, before moving to the main thread.
                String text = response.body().string();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Saved before the event is posted, so a subscriber reading crop_txt through
                    // SPUtils.get finds the new text.
                    SPUtils.put("crop_txt", text);
                    RxBus.get().post("refresh", new RefreshEvent("camera_sysc"));
                });
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed call is only logged: no event is posted, so the screen is never told.
                e.printStackTrace();
            }
        });
    }
}
