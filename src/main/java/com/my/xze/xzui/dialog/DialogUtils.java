/*
 * Builds the app's standard system AlertDialogs: a two-button confirm dialog that forwards to a
 * ConfirmDialog listener, and a camera-or-album chooser. The chooser only starts the picker; the
 * picture comes back in the activity's result, tagged with one of the two request codes.
 */
package com.my.xze.xzui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;

public class DialogUtils {
    /**
     * The activity's result handler tells camera results from album results by these codes, so the
     * two values must stay distinct.
     */
    public static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_ALBUM = 102;

    public static void showConfirmDialog(Activity activity, String title, String message, String confirmText,
                                         String cancelText, ConfirmDialog.OnConfirmListener listener) {
        // Each button calls the listener only when it is tapped; a null listener throws at that
        // moment, not here.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(cancelText, (dialog, which) -> listener.onCancel())
                .show();
    }

    /**
     * 拍照 starts the camera, 相册 the album; the activity takes the picture in its result.
     */
    public static void showPictureDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "相册"}, (dialog, which) -> {
                    // which is the index of the tapped item, so 0 is 拍照 and any other index means
                    // 相册.
                    if (which == 0) {
                        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                    } else {
                        activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ALBUM);
                    }
                })
                .show();
    }
}
