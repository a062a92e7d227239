/*
 * Lets the user create a new channel or edit an existing one from a dialog with a name, a
 * description, a type switch and an optional photo. Passing non-null arguments to newInstance puts
 * it in edit mode, and onActivityCreated then fills in the fields and shows the current thumbnail.
 * The photo button offers camera capture or a file chooser. onActivityResult turns either result
 * into imageFile, which createChannel or editChannel attaches to a multipart POST along with the
 * checked text fields and the stored credentials. On success the dialog posts a channel-update
 * event, notifies its callbacks and dismisses itself.
 */
package net.ib.autalk.ui.channel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.MultipartRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.BaseResponse;
import net.ib.autalk.model.ChannelIdResponse;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.fragment.DialogProgressFragment;
import net.ib.autalk.log.Logger;
import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.BitmapUtils;
import net.ib.autalk.utils.PrefUtils;

public class ChannelEditDialog extends DialogProgressFragment implements View.OnClickListener {
    private static final String TAG = ChannelEditDialog.class.getSimpleName();

    /**
     * Set only in edit mode, from the "extra_sip_id" argument, and sent as CH_ID by editChannel.
     */
    private String channelId;
    /**
     * True exactly when the dialog was given arguments; onClick uses it to decide whether the
     * confirm button edits or creates.
     */
    private boolean isEditMode = false;

    private SwitchCompat typeSwitch;
    private EditText nameEdit, descriptionEdit;

    /**
     * Absolute path of the file the camera was told to write. createImageUri records it before the
     * capture starts so it can be read back when the result arrives.
     */
    private String imagePath;
    /**
     * The image to upload. It stays null until a capture or pick succeeds, and is set back to null
     * when handling a result throws.
     */
    private File imageFile;

    /**
     * Arguments are set only when non-null, so newInstance(null) gives a dialog in create mode.
     */
    public static ChannelEditDialog newInstance(Bundle args) {
        ChannelEditDialog editDialog = new ChannelEditDialog();
        if (args != null) {
            editDialog.setArguments(args);
        }
        return editDialog;
    }

    private void createChannel() {
        final String desc = descriptionEdit.getText().toString();
        final String name = nameEdit.getText().toString();

        // The minimum counts UTF-16 characters, so "ab" is rejected while "abc" passes.
        if (TextUtils.isEmpty(name) || name.length() < 3) {
            AppUtils.showToast(getAppContext(), R.string.error_create_subject);
            return;
        }

        // The maximum counts bytes in the platform default charset (UTF-8 on Android), not
        // characters: a 40-character name made of 3-byte characters is 120 bytes and is rejected.
        if (!TextUtils.isEmpty(name) && name.getBytes().length > 100) {
            AppUtils.showToast(getAppContext(), R.string.error_max_channel_name);
            return;
        }

        // An empty description is allowed; a non-empty one may take at most 255 bytes, counted the
        // same way as the name.
        if (!TextUtils.isEmpty(desc) && desc.getBytes().length > 255) {
            AppUtils.showToast(getAppContext(), R.string.error_create_desc);
            return;
        }

        // Shown only after validation passes, so a rejected form never leaves a progress indicator
        // up; each response branch below dismisses it again.
        showProgress(getString(R.string.loading));

        // The switch state is sent as one of two single-letter codes. editChannel uses the same
        // mapping, so both requests agree.
        final String type = typeSwitch.isChecked() ? "T" : "P";
        String url = String.format("%s/chCreate.php", "https://chat.example/API");
        // Credentials are read from stored preferences on every call rather than kept in fields of
        // this dialog.
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
        params.put("Subject", name);
        params.put("Description", desc);
        params.put("Type", type);
        params.put("Description", desc);
        MultipartRequest request = new MultipartRequest(
                Request.Method.POST,
                url, ChannelIdResponse.class, null,
                new Response.Listener<ChannelIdResponse>() {
                    @Override
                    public void onResponse(ChannelIdResponse response) {
                        if (response.isSuccess()) {
                            Logger.debug("getChannel success [", new Gson().toJson(response).toString(), "]");
                            AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_CHANNEL_UPDATE), true);
                            // The new channel's id from the response is handed to the callbacks
                            // with the invite-friends event, and then the dialog closes.
                            getCallbacks().onFragmentEvent(Event.show_invite_friends, response.getChannelId());
                            dismissAllowingStateLoss();
                        } else {
                            response.logRegisterFailure();
                            // A server-side failure keeps the dialog open with its input so the
                            // user can correct it and retry.
                            AppUtils.showToast(getAppContext(), response.getErrorMessage());
                        }

                        // Runs for both success and failure responses so the progress indicator
                        // never stays up.
                        dismissProgress();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logException(error);
                        AppUtils.showExceptionToast(getAppContext(), error);

                        dismissProgress();
                    }
                });
        // imageFile holds whatever the last successful capture or pick produced, or null when none
        // was made.
        request.setParamsWithFile(params, imageFile);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    /**
     * Applies the same validation as createChannel, then posts the edited fields with the channel
     * id. The current thumbnail is not sent again; only a newly chosen imageFile is attached.
     */
    private void editChannel() {
        String name = nameEdit.getText().toString();
        String desc = descriptionEdit.getText().toString();

        if (TextUtils.isEmpty(name) || name.length() < 3) {
            AppUtils.showToast(getAppContext(), R.string.error_create_subject);
            return;
        }

        if (!TextUtils.isEmpty(name) && name.getBytes().length > 100) {
            AppUtils.showToast(getAppContext(), R.string.error_max_channel_name);
            return;
        }

        if (!TextUtils.isEmpty(desc) && desc.getBytes().length > 255) {
            AppUtils.showToast(getAppContext(), R.string.error_create_desc);
            return;
        }

        showProgress(getString(R.string.loading));

        final String type = typeSwitch.isChecked() ? "T" : "P";
        String url = String.format("%s/chEdit.php", "https://chat.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getPref(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getPref(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getPref(getAppContext(), "pref_auth_key"));
        // channelId comes from the arguments in onActivityCreated; this method is reached only in
        // edit mode, which requires those arguments.
        params.put("CH_ID", channelId);
        params.put("Subject", name);
        params.put("Description", desc);
        params.put("Type", type);
        // credentials are kept out of the log
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("PW");
        loggedParams.remove("Auth");
        Logger.error(TAG, "requestEditChannel = " + loggedParams);

        MultipartRequest request = new MultipartRequest(
                Request.Method.POST,
                url, BaseResponse.class, null,
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            Logger.debug("requestEditChannel success [", new Gson().toJson(response).toString(), "]");
                            AppUtils.postEvent(new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_CHANNEL_UPDATE), true);
                            // Unlike creation, no id is passed back, since the channel already
                            // exists.
                            getCallbacks().onFragmentEvent(Event.update_channel_info, null);
                            dismissAllowingStateLoss();
                        } else {
                            response.logRegisterFailure();
                            AppUtils.showToast(getAppContext(), response.getErrorMessage());
                        }

                        dismissProgress();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logException(error);
                        AppUtils.showExceptionToast(getAppContext(), error);

                        dismissProgress();
                    }
                });
        request.setParamsWithFile(params, imageFile);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    /**
     * createImageUri must run before the camera starts, because the camera writes to that file and
     * the result handler finds it only through imagePath. Request code 2 is matched in
     * onActivityResult.
     */
    final void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());

        startActivityForResult(intent, 2);
    }

    /**
     * Request code 1 is matched in onActivityResult, where the returned content URI is resolved to
     * a file path.
     */
    final void pickImage() {
        Intent target = FileUtils.createGetContentIntent();
        Intent chooser = Intent.createChooser(target, "Select a file");

        startActivityForResult(chooser, 1);
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Besides building the URI, this sets imagePath as a side effect. The millisecond timestamp in
     * the name gives each capture a new file in the external DCIM folder.
     */
    public Uri createImageUri() {
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
        Uri imageUri = Uri.fromFile(file);
        imagePath = file.getAbsolutePath();
        return imageUri;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        descriptionEdit = (EditText) getView().findViewById(R.id.et_description);
        nameEdit = (EditText) getView().findViewById(R.id.et_name);
        typeSwitch = (SwitchCompat) getView().findViewById(R.id.switcher);
        // Arguments are present only in edit mode; the title, the confirm button text and the
        // fields switch to the existing channel's values.
        if (args != null) {
            isEditMode = true;
            ((TextView) getView().findViewById(R.id.title_layout)).setText(R.string.edit_channel_title);
            ((Button) getView().findViewById(R.id.dialog_btn2)).setText(R.string.edit);
            channelId = args.getString("extra_sip_id");
            String name = args.getString("extra_title");
            String url = args.getString("extra_thumb_url");
            String desc = args.getString("extra_info_desc");
            boolean type = args.getBoolean("extra_info_type");
            typeSwitch.setChecked(type);
            nameEdit.setText(name);
            descriptionEdit.setText(desc);
            final ImageView setImg = (ImageView) getView().findViewById(R.id.photo_img);
            if (!TextUtils.isEmpty(url)) {
                // Volley's ImageLoader may call onResponse once at once with no bitmap yet and
                // again when the image has loaded, so the drawable can be replaced more than once.
                // Load errors are ignored and leave the image view as it was.
                VolleyManager.getImageLoader(getAppContext()).get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        BitmapDrawable bd = new BitmapDrawable(getResources(), response.getBitmap());
                        setImg.setImageDrawable(bd);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            } else {
                // Without a thumbnail URL a default background is shown instead.
                setImg.setBackgroundResource(R.drawable.img_single);
            }

        }

        // Listeners are attached in both modes; onClick tells the buttons apart by view id.
        getView().findViewById(R.id.bt_photo).setOnClickListener(this);
        getView().findViewById(R.id.dialog_btn1).setOnClickListener(this);
        getView().findViewById(R.id.dialog_btn2).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so a previously chosen imageFile is kept.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                try {
                    String path = getImagePath();
                    // The camera returns no path of its own, so the path saved by createImageUri
                    // is used. imageFile is replaced only when that path is local.
                    if (path != null && FileUtils.isLocal(path)) {
                        imageFile = new File(path);
                    }
                    Logger.error(TAG, "REQUEST_CAPTURE_IMAGE = " + imageFile.getAbsolutePath());

                    Bitmap bitmap = BitmapUtils.loadRotatedBitmap(getAppContext(), imageFile.getAbsolutePath(), true);
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    final ImageView setImg = (ImageView) getView().findViewById(R.id.photo_img);
                    setImg.setImageDrawable(bd);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading or showing the image clears imageFile, so an image
                    // the preview could not show is not attached to the next request.
                    imageFile = null;
                }
            } else if (requestCode == 1) {
                try {
                    Uri originalUri = data.getData();
                    // FileUtils resolves the chooser's content URI to a filesystem path; a null or
                    // non-local path leaves imageFile unchanged.
                    String path = FileUtils.getPath(getAppContext(), originalUri);

                    if (path != null && FileUtils.isLocal(path)) {
                        imageFile = new File(path);
                    }

                    Logger.error(TAG, "REQUEST_CHOOSER = " + imageFile.getAbsolutePath());
                    Bitmap bitmap = BitmapUtils.decodeScaled(getAppContext(), imageFile.getAbsolutePath(), true);
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    final ImageView setImg = (ImageView) getView().findViewById(R.id.photo_img);
                    setImg.setImageDrawable(bd);
                } catch (Exception e) {
                    e.printStackTrace();
                    imageFile = null;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn1:
                dismissAllowingStateLoss();
                break;
            case R.id.dialog_btn2:
                // The same button either saves edits or creates a channel, depending on whether
                // arguments were supplied.
                if (isEditMode) {
                    editChannel();
                } else {
                    createChannel();
                }
                break;
            case R.id.bt_photo:
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.photo)
                        .items(R.array.img_picker)
                        .itemsCallbackSingleChoice(1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                switch (which) {
                                    case 0:
                                        takePhoto();
                                        break;
                                    case 1:
                                        pickImage();
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        })
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout here; views are looked up in onActivityCreated, once getView()
        // returns this layout.
        return inflater.inflate(R.layout.fragment_channel_create_layout, container, false);
    }
}
