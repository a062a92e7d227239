/*
 * Shows and edits the account profile form. onActivityCreated binds the views and calls
 * loadProfile; ProfileResponseListener then stores the result in profile and calls bindProfile to
 * fill the form. The gender, birth-year and language dialog callbacks write back into profile,
 * birthYear and languagesJson. saveProfile reads those fields together with the name and about
 * text to post the update. A photo goes through capturePhoto or startFileChooser, then
 * onActivityResult, which shows a preview and, when a local file was resolved, calls uploadPhoto.
 * Each request sends the stored ID, PW and Auth preferences and disables applyButton while it
 * runs.
 */
package net.ib.autalk.ui.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.MultipartRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.ChannelListResponse;
import net.ib.autalk.model.MyProfile;
import net.ib.autalk.model.ThumbnailResponse;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.ui.widget.OnlyYearPicker;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.BitmapUtils;
import net.ib.autalk.utils.PrefUtils;

/**
 * onClick dispatches by view id to the save action and to the photo source, gender, birth-year and
 * language dialogs. Fields without private access are read and written by the helper callback
 * classes in this package.
 */
public class AccountSettingsFragment extends ProgressFragment implements View.OnClickListener {
    private static final String TAG = AccountSettingsFragment.class.getSimpleName();

    /**
     * Image chosen or captured in onActivityResult, which uploadPhoto sends. It is reset to null
     * whenever a step fails, so no upload starts.
     */
    private File photoFile;
    /**
     * Absolute path of the camera target file. createPhotoUri sets it before the camera launches,
     * and onActivityResult reads it back.
     */
    private String photoPath;

    /**
     * Year picked in the birth dialog. YearChangedListener updates it and BirthDialogCallback
     * copies it into profile.birth on confirm; it starts at 1990, the picker's initial year.
     */
    String birthYear = "1990";
    /**
     * JSON array of language codes sent as the Language parameter, such as ["en", "ko"]. Both
     * bindProfile and LanguageSelectCallback rebuild it.
     */
    String languagesJson;

    /**
     * Serves only as a busy indicator: pull-to-refresh is disabled in onActivityCreated, and
     * RefreshStarter turns the spinner on.
     */
    protected SwipeRefreshLayout refreshLayout;
    private ImageView photoView;
    EditText nameEdit;
    EditText aboutEdit;
    TextView genderText;
    private TextView birthText;
    TextView langText;
    EditText emailEdit;
    EditText phoneEdit;
    Button applyButton;
    private SwitchCompat hideSwitch;

    /**
     * Last successfully loaded profile, set by ProfileResponseListener. The gender and birth
     * dialogs edit it in place, and saveProfile reads gender and birth from it, so it must be
     * loaded before any of those run.
     */
    MyProfile profile;

    /**
     * Needs the views bound in onActivityCreated. hideRecommend and languages are read from the
     * profile field rather than from data, so callers set profile to the same object first, as
     * ProfileResponseListener does.
     */
    void bindProfile(MyProfile data) {
        final boolean isFbUser = PrefUtils.getInt(getAppContext(), "pref_is_fb_login") == 1;

        /* 프로필 사진 설정 */
        String imageUrl = data.photo;
        // Swaps a thumbnail suffix for the full image: "u_Q.jpg" becomes "u.jpg" and "u_T.png"
        // becomes "u.jpg"; other URLs pass through unchanged.
        if (imageUrl != null && imageUrl.endsWith("_Q.jpg")) {
            imageUrl = imageUrl.replace("_Q.jpg", ".jpg");
        } else if (imageUrl != null && imageUrl.endsWith("_T.png")) {
            imageUrl = imageUrl.replace("_T.png", ".jpg");
        }
        // The empty test is on the original data.photo. The placeholder image is shown while
        // loading, on error, and when there is no photo.
        if (!TextUtils.isEmpty(data.photo)) {
            VolleyManager.getImageLoader(getAppContext())
                    .get(
                            imageUrl,
                            ImageLoader.getImageListener(photoView, R.drawable.img_account_empty, R.drawable.img_account_empty));
        } else {
            photoView.setImageResource(R.drawable.img_account_empty);
        }

        // Accounts flagged by pref_is_fb_login get a Facebook icon at the end of the email field
        // and cannot edit name, gender or birth. The else branch turns editing back on because the
        // same views are reused on every bind.
        if (isFbUser) {
            emailEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_facebook, 0);

            nameEdit.setEnabled(false);
            genderText.setEnabled(false);
            nameEdit.setEnabled(false);
            birthText.setEnabled(false);

            genderText.setClickable(false);
            nameEdit.setClickable(false);
            birthText.setClickable(false);

        } else {
            genderText.setEnabled(true);
            nameEdit.setEnabled(true);
            birthText.setEnabled(true);

            genderText.setClickable(true);
            nameEdit.setClickable(true);
            birthText.setClickable(true);
        }

        nameEdit.setText(data.name);
        aboutEdit.setText(data.about);
        emailEdit.setText(data.email);
        phoneEdit.setText(data.phone);
        // A hideRecommend of "N" shows the switch checked.
        hideSwitch.setChecked("N".endsWith(profile.hideRecommend));

        // Only the codes "M" and "F" change the label; any other value leaves the text as it was.
        if (!TextUtils.isEmpty(data.gender)) {
            if (data.gender.equals("M")) {
                genderText.setText(R.string.man);
            } else if (data.gender.equals("F")) {
                genderText.setText(R.string.woman);
            }
        }

        if (!TextUtils.isEmpty(data.birth)) {
            birthText.setText(data.birth);
        }

        // Builds the display label and the JSON array in one pass, putting a comma before each
        // element after the first. For example, languages en and ko give languagesJson ["en",
        // "ko"] and a label of their names in the device's display language, such as "English,
        // Korean". An empty list gives "[]" and an empty label.
        boolean isFirst = true;
        String commaString = "";
        languagesJson = "[";
        for (String language : profile.languages) {
            Locale locale = new Locale(language);
            if (!isFirst) {
                commaString += ", ";
                languagesJson += ", ";
            }

            languagesJson += "\"" + language + "\"";
            commaString += locale.getDisplayLanguage();
            isFirst = false;
        }
        languagesJson += "]";

        langText.setText(commaString);
    }

    public static AccountSettingsFragment newInstance() {
        return new AccountSettingsFragment();
    }

    /**
     * Opens a system chooser for content. Request code 1 routes the result to the file-chooser
     * branch of onActivityResult.
     */
    final void startFileChooser() {
        Intent target = com.ipaulpro.afilechooser.utils.FileUtils.createGetContentIntent();
        Intent intent = Intent.createChooser(target, "Select a file");
        startActivityForResult(intent, 1);
    }

    /**
     * Launches the camera to write into the file from createPhotoUri, which also records
     * photoPath. Request code 2 selects the camera branch of onActivityResult.
     */
    final void capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                createPhotoUri());
        intent.putExtra(
                MediaStore.EXTRA_SCREEN_ORIENTATION,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startActivityForResult(intent, 2);
    }

    /**
     * Validates the form, then posts name, about, gender, birth, languages and the hide flag.
     * Gender and birth come from profile and languages from languagesJson, so the profile must
     * already be loaded.
     */
    public void saveProfile() {
        String nameStr = nameEdit.getText().toString();
        String aboutStr = aboutEdit.getText().toString();

        // Limits count bytes in the platform default encoding, not characters. "abc" is 3 bytes
        // and is rejected, while a two-character Korean name is 6 bytes in UTF-8 and is accepted.
        // Names over 255 bytes and about text over 255 bytes are rejected; an empty about is
        // allowed.
        if (TextUtils.isEmpty(nameStr)) {
            AppUtils.showToast(getAppContext(), R.string.wrong_name);

            return;
        } else if (!TextUtils.isEmpty(nameStr) && nameStr.getBytes().length < 4) {
            AppUtils.showToast(getAppContext(), R.string.error_min_name);

            return;
        } else if (!TextUtils.isEmpty(nameStr) && nameStr.getBytes().length > 255) {
            AppUtils.showToast(getAppContext(), R.string.error_max_name);

            return;
        } else if (!TextUtils.isEmpty(aboutStr) && aboutStr.getBytes().length > 255) {
            AppUtils.showToast(getAppContext(), R.string.error_create_desc);

            return;
        }

        // Disabled before sending so the button cannot post again while this request runs.
        applyButton.setEnabled(false);
        showProgress(getString(R.string.loading));

        String url = String.format("%s/setProfile.php", "https://app.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));

        final String sex = profile.gender;
        final String birth = profile.birth;
        final String languages = languagesJson;
        // Maps the switch back the other way: checked sends "N", unchecked sends "Y".
        final String hideRecommend = !hideSwitch.isChecked() ? "Y" : "N";

        params.put("Name", nameStr);
        params.put("About", aboutStr);
        params.put("Gender", sex);
        params.put("Birth", birth);
        params.put("Language", languages);
        params.put("HideRecommend", hideRecommend);

        // The save reply is parsed as ChannelListResponse and handled by
        // SaveProfileResponseListener and SaveProfileErrorListener, which both receive this
        // fragment.
        MultipartRequest<ChannelListResponse> request =
                new MultipartRequest<>(
                        Request.Method.POST, url,
                        ChannelListResponse.class, null,
                        new SaveProfileResponseListener(this), new SaveProfileErrorListener(this));
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    /**
     * Stops the spinner only if it is showing. The null check covers calls made before
     * onActivityCreated has bound refreshLayout.
     */
    protected void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Names the file "image" plus the current time in milliseconds with a .png extension, under
     * DCIM on external storage. new File only builds the path and creates nothing on disk. The
     * path is kept in photoPath for onActivityResult.
     */
    public Uri createPhotoUri() {
        File file = new File(
                Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
        Uri outputFileUri = Uri.fromFile(file);
        photoPath = file.getAbsolutePath();

        return outputFileUri;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * The reply goes to ProfileResponseListener and errors to ProfileErrorListener; both stop the
     * spinner and re-enable applyButton. U_ID is added only for a non-empty userId.
     * onActivityCreated passes null, so its request carries just the stored credentials.
     */
    public void loadProfile(String userId) {
        // Posted rather than called directly, so setRefreshing runs on the UI thread after the
        // layout's pending work.
        refreshLayout.post(new RefreshStarter(this));
        applyButton.setEnabled(false);

        String url = String.format("%s/getProfile.php", "https://app.example/API");
        Map<String, String> params = new HashMap<>();
        params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));

        if (!TextUtils.isEmpty(userId)) {
            params.put("U_ID", userId);
        }

        MultipartRequest<MyProfile> request =
                new MultipartRequest<>(
                        Request.Method.POST, url,
                        MyProfile.class, null,
                        new ProfileResponseListener(this), new ProfileErrorListener(this));
        request.setParams(params);
        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    /**
     * Requires photoFile, which onActivityResult sets; setParamsWithFile sends it along with the
     * credentials. The results go to the PhotoUpload listeners, which receive this fragment.
     */
    private void uploadPhoto() {
        showProgress(getString(R.string.loading));
        applyButton.setEnabled(false);

        String url = String.format("%s/setPhoto.php", "https://app.example/API");
        Map<String, String> params = new HashMap<String, String>();
        params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
        params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
        params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));

        Log.e(TAG, "requestEditPhoto = " + params.keySet());

        MultipartRequest<ThumbnailResponse> request = new MultipartRequest<>(
                Request.Method.POST, url, ThumbnailResponse.class, null, new PhotoUploadResponseListener(this), new PhotoUploadErrorListener(this));
        request.setParamsWithFile(params, photoFile);

        VolleyManager.addToRequestQueue(getAppContext(), request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");

        return inflater.inflate(R.layout.fragment_settings_account_layout, container, false);
    }

    /**
     * Views are looked up here rather than in onCreateView, so bindProfile, saveProfile and
     * loadProfile all depend on this having run. It ends by starting the first profile load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.e(TAG, "onActivityCreated");

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Turns off pull-to-refresh; the layout is driven only from code.
        refreshLayout.setEnabled(false);

        photoView = (ImageView) getView().findViewById(R.id.photo_img);
        nameEdit = (EditText) getView().findViewById(R.id.name);
        aboutEdit = (EditText) getView().findViewById(R.id.about);
        genderText = (TextView) getView().findViewById(R.id.gender_text);
        birthText = (TextView) getView().findViewById(R.id.birth_text);
        langText = (TextView) getView().findViewById(R.id.lang_text);
        emailEdit = (EditText) getView().findViewById(R.id.email);
        phoneEdit = (EditText) getView().findViewById(R.id.phone);
        applyButton = (Button) getView().findViewById(R.id.apply_btn);
        hideSwitch = (SwitchCompat) getView().findViewById(R.id.switcher1);

        final TextView privacyPolicy = (TextView) getView().findViewById(R.id.privacy_policy);
        // Wraps the label in <u> and parses it with Html.fromHtml so it is drawn underlined.
        privacyPolicy.setText(Html.fromHtml(String.format(
                "<u>%s</u>", getString(R.string.privacy_policy))));

        loadProfile(null);
    }

    /**
     * Handles request code 2 (camera) and 1 (chooser); a result that is not RESULT_OK, or any
     * other code, is ignored. Each branch previews the image and uploads only if photoFile is
     * still set afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // 카메라
                try {
                    String path = getPhotoPath();
                    // Cleared first so a file from an earlier pick is not uploaded. If the path is
                    // null or not local, photoFile stays null and getAbsolutePath below throws.
                    // The catch then clears photoFile, and finally skips the upload.
                    photoFile = null;
                    if (path != null && com.ipaulpro.afilechooser.utils.FileUtils.isLocal(path)) {
                        photoFile = new File(path);
                    }

                    Log.e(TAG, "REQUEST_CAPTURE_IMAGE = " + photoFile.getAbsolutePath());
                    bitmap = BitmapUtils.loadRotatedBitmap(getAppContext(),
                            photoFile.getAbsolutePath(), false);

                    // The decoded bitmap is shown in photo_img at once as a preview, before any
                    // upload starts.
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    ((ImageView) getView().findViewById(R.id.photo_img)).setImageDrawable(bd);
                } catch (Exception e) {
                    e.printStackTrace();
                    photoFile = null;
                } finally {
                    // Because the catch clears photoFile, the upload runs only when every step of
                    // the try completed.
                    if (photoFile != null) {
                        uploadPhoto();
                    }
                }
            } else if (requestCode == 1) {
                // 파일 선택
                try {
                    // The chooser's content Uri is resolved to a filesystem path. The same
                    // null-and-local rules as the camera branch decide whether photoFile is set.
                    Uri uri = data.getData();
                    String path = com.ipaulpro.afilechooser.utils.FileUtils.getPath(getAppContext(), uri);
                    photoFile = null;
                    if (path != null && com.ipaulpro.afilechooser.utils.FileUtils.isLocal(path)) {
                        photoFile = new File(path);
                    }

                    Log.e(TAG, "REQUEST_CHOOSER = " + photoFile.getAbsolutePath());
                    bitmap = BitmapUtils.decodeScaled(getAppContext(), photoFile.getAbsolutePath(), false);

                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    ((ImageView) getView().findViewById(R.id.photo_img)).setImageDrawable(bd);
                } catch (Exception e) {
                    e.printStackTrace();
                    photoFile = null;
                } finally {
                    if (photoFile != null) {
                        uploadPhoto();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.apply_btn:
                saveProfile();
                break;
            case R.id.photo_picker:
                // Single-choice list with index 1 preselected. PhotoSourceCallback maps 0 to the
                // camera and 1 to the file chooser.
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.channel_image)
                        .items(R.array.img_picker)
                        .itemsCallbackSingleChoice(1, new PhotoSourceCallback(this))
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .show();
                break;
            case R.id.gender:
                // Preselects the current gender with the same index mapping that
                // GenderSelectCallback applies: 0 for M, 1 for F. A value of -1 leaves nothing
                // selected.
                int selectedIndex = -1;
                if ("F".equals(profile.gender)) {
                    selectedIndex = 1;
                } else if ("M".equals(profile.gender)) {
                    selectedIndex = 0;
                }

                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.gender)
                        .items(R.array.gender)
                        .itemsCallbackSingleChoice(selectedIndex, new GenderSelectCallback(this))
                        .positiveText(R.string.choose)
                        .show();
                break;
            case R.id.birth:
                final View customView =
                        LayoutInflater.from(getAppContext()).inflate(R.layout.only_year_picker, null);

                final OnlyYearPicker picker =
                        (OnlyYearPicker) customView.findViewById(R.id.datepicker);
                // Starts at year 1990, month 0, day 1. YearChangedListener stores each change in
                // birthYear, and BirthDialogCallback applies it on the positive button; without a
                // change, birthYear keeps whatever value it already holds.
                picker.init(1990, 0, 1, new YearChangedListener(this));

                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.birth)
                        .customView(customView, true)
                        .callback(new BirthDialogCallback(this))
                        .positiveText(R.string.choose)
                        .build()
                        .show();

                break;
            case R.id.lang:
                // Builds a display name for every code in R.array.locales and collects the indices
                // already in profile.languages. For example, codes en, ko, ja with profile
                // languages [ko] give selectedArray [1].
                final String[] languageCodes = getResources().getStringArray(R.array.locales);
                final String[] items = new String[languageCodes.length];
                final ArrayList<Integer> selectedItems = new ArrayList<Integer>();

                for (int i = 0; i < languageCodes.length; i++) {
                    Locale locale = new Locale(languageCodes[i]);
                    String language = locale.getDisplayLanguage();
                    items[i] = language;

                    if (profile.languages.size() > 0) {
                        for (String languageCode : profile.languages) {
                            if (languageCode.equals(languageCodes[i])) {
                                selectedItems.add(new Integer(i));
                                break;
                            }
                        }
                    }
                }

                Integer[] selectedArray = new Integer[selectedItems.size()];
                selectedArray = selectedItems.toArray(selectedArray);

                // The clicked view is passed along so LanguageSelectCallback can reopen this
                // dialog via performClick when the number of picks is invalid.
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                        .title(R.string.choice_language)
                        .items(items)
                                .itemsCallbackMultiChoice(selectedArray, new LanguageSelectCallback(this, v, languageCodes))
                        .positiveText(R.string.choose)
                        .show();

                break;
            default:
                break;
        }
    }
}
