/*
 * Lets pages in this WebView pick local files through a system picker and returns the chosen Uris
 * to the page. On Lollipop and later, onShowFileChooser stores the page's array callback and may
 * show a consent dialog, whose agreement is saved in SdkPreference. It then builds an
 * open-document intent from the page's accept types and starts it from htmlFragment. Older
 * WebViews enter through the openFileChooser overloads with a single-Uri callback. Both paths end
 * in onActivityResult, which answers and clears the pending callback for the matching request
 * code.
 */
package cn.m4399.operate.support.component.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Pickers are started through htmlFragment, so their results arrive at that fragment; the page
 * gets an answer only when the fragment passes them on to onActivityResult here.
 */
public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {

    /**
     * Preference key that stays false until the user taps agree in the consent dialog; while it is
     * false, every onShowFileChooser call shows the dialog first.
     */
    public static final String KEY_FILE_CHOOSER_SHOW_GRANT = "KEY_FILE_CHOOSER_SHOW_GRANT";
    // >= 5.0
    private final static int REQUEST_SELECT_FILE = 100;
    // < 5.0
    private final static int FILE_CHOOSER_RESULT_CODE = 2;

    private final HtmlFragment htmlFragment;
    /**
     * Pending single-Uri callback of the pre-Lollipop path, answered once and then nulled in
     * onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback of the Lollipop path. At most one is held, because onShowFileChooser
     * answers any earlier one with null before storing the new one.
     */
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView webView) {
        super(webView);
        this.htmlFragment = htmlFragment;
    }

    private Intent createAcceptTypeIntent(FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        Intent intent = fileChooserParams.createIntent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Set<String> fileTypesSet = new HashSet<>();
        // An empty accept list takes the else branch and opens an image-only picker.
        if (acceptTypes.length > 0) {
            for (String acceptType : acceptTypes) {
                switch (acceptType) {
                    case "image/*":
                        intent.setType("image/*");
                        break;
                    case "video/*":
                        intent.setType("video/*");
                        break;
                    case "*/*":
                        intent.setType("*/*");
                        return intent;
                    // video
                    case ".rm":
                    case ".rmvb":
                        fileTypesSet.add("application/vnd.rn-realmedia");
                        intent.setType("video/*");
                        break;
                    case ".avi":
                        fileTypesSet.add("video/x-msvideo");
                        break;
                    case ".mp4":
                        fileTypesSet.add("video/mp4");
                        break;
                    case ".3gp":
                        fileTypesSet.add("video/3gpp");
                        break;
                    case ".wmv":
                        fileTypesSet.add("video/x-ms-wmv");
                        break;
                    case ".flv":
                        fileTypesSet.add("video/x-flv");
                        break;
                    case ".mkv":
                        fileTypesSet.add("video/x-matroska");
                        break;
                    case ".asf":
                        fileTypesSet.add("video/x-ms-asf");
                        break;
                    case ".m4v":
                        fileTypesSet.add("video/x-m4v");
                        break;
                    case ".mpeg":
                    case ".mpg":
                        fileTypesSet.add("video/mpeg");
                        break;
                    case ".mov":
                        fileTypesSet.add("video/quicktime");
                        break;
                    case ".wav":
                        fileTypesSet.add("audio/x-wav");
                        intent.setType("video/*");
                        break;
                    // image
                    case ".jpeg":
                    case ".jpg":
                        fileTypesSet.add("image/jpeg");
                        break;
                    case ".png":
                        fileTypesSet.add("image/png");
                        break;
                    default:
                        // Unrecognised extensions and full MIME types such as application/pdf pass
                        // through unchanged.
                        fileTypesSet.add(acceptType);
                        break;
                }
            }
            String[] extraMimeTypes = fileTypesSet.toArray(new String[0]);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes.length > 0 ? extraMimeTypes : acceptTypes);
            if (extraMimeTypes.length > 0) {
                if (extraMimeTypes[0].contains("image")) {
                    intent.setType("image/*");
                } else if (extraMimeTypes[0].contains("video")) {
                    intent.setType("video/*");
                }
            }

        } else {
            intent.setType("image/*");
        }
        return intent;
    }

    /**
     * Colours the whole text and scales it against a base of 12, so 12f gives factor 1.0 and 10f
     * gives about 0.83. Color.parseColor throws IllegalArgumentException for a string it cannot
     * parse.
     */
    private SpannableStringBuilder createSpannable(String text, String color, float size) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ForegroundColorSpan textColor = new ForegroundColorSpan(Color.parseColor(color));
        ssb.setSpan(textColor, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan textSize = new RelativeSizeSpan(size / 12);
        ssb.setSpan(textSize, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Expects uploadMessageArray to already hold the page's callback. If no activity can handle
     * the intent, the callback is answered with null at once so the page is not left waiting, and
     * a toast reports the failure.
     */
    private void openFileChooser(FileChooserParams fileChooserParams) {

        try {
            htmlFragment.startActivityForResult(
                    createAcceptTypeIntent(fileChooserParams),
                    REQUEST_SELECT_FILE);

        } catch (ActivityNotFoundException e) {

            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;

            ActivityExt.toast(Res.string("m4399_webview_show_file_chooser_failed"));
        }
    }

    /**
     * Support starting Miui's File Manager directly.
     */
    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            // setPackage restricts the intent to that single package; if that package is absent
            // the start throws, and the caller gets false instead of a crash.
            intent.setPackage("com.android.fileexplorer");

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lollipop and later answer the array callback, older versions the single-Uri one. A single
     * result whose Uri has no resolvable MIME type is reported as null instead of being passed on;
     * a multiple selection is passed on as its Uris.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (requestCode == REQUEST_SELECT_FILE && null != uploadMessageArray) {
                if (resultCode == Activity.RESULT_OK) {
                    // The RESULT_OK branch assumes data is present; a multiple selection carries
                    // its Uris as clip data, with no single Uri.
                    Uri uri = data.getData();
                    ClipData clip = data.getClipData();
                    // The clip-data array is built only when there is no single Uri; two selected
                    // items, for example, give a length-2 array filled in clip order.
                    Uri[] uris = uri == null && clip != null ? new Uri[clip.getItemCount()] : null;
                    for (int i = 0; uris != null && i < uris.length; i++) {
                        uris[i] = clip.getItemAt(i).getUri();
                    }
                    // The MIME lookup concerns only the single-Uri case; if the resolver returns
                    // null for it, the page receives null below.
                    String type = uri == null ? null : AlContext.appContext().getContentResolver().getType(uri);
                    if (uris != null) {
                        uploadMessageArray.onReceiveValue(uris);
                    } else if (type != null) {
                        uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    } else {
                        uploadMessageArray.onReceiveValue(null);
                    }
                } else {
                    uploadMessageArray.onReceiveValue(null);
                }
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (null != uploadMessage) {
                    // A cancelled or empty result becomes null, so the single-Uri callback is
                    // still answered.
                    Uri result = data == null || resultCode != Activity.RESULT_OK ? null
                            : data.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }
        }
        // Clears the pending callback after a result for its own request code only.
        if (requestCode == REQUEST_SELECT_FILE) {
            uploadMessageArray = null;
        }
    }

    /**
     * Returning true tells WebView that filePathCallback will be answered later: from the negative
     * button, a failed start or onActivityResult.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Make sure there is no existing message
        if (uploadMessageArray != null) {
            // An earlier callback still pending is answered with null, so that request ends before
            // the new one is stored.
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = filePathCallback;

        // The consent text joins two spans: a dark line at factor 1.0 and a grey note at about
        // 0.83.
        if (!SdkPreference.get(KEY_FILE_CHOOSER_SHOW_GRANT, false)) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(createSpannable(
                    Res.getString(Res.string("m4399_webview_file_choose_need_permission")),
                    "#DE000000",
                    12f));
            ssb.append(createSpannable(
                    Res.getString(Res.string("m4399_webview_file_choose_only_photo")),
                    "#999999",
                    10f));
            new ConfirmDialog(htmlFragment.getActivity(),
                    new AbsDialog.Builder()
                            .title(Res.string("m4399_webview_file_choose_permission_apply"))
                            .positiveButton(Res.string("m4399_webview_file_choose_agree"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The grant is saved before the picker opens, so later
                                            // requests skip the dialog even if this start fails.
                                            SdkPreference.set(KEY_FILE_CHOOSER_SHOW_GRANT, true);
                                            openFileChooser(fileChooserParams);
                                            dialog.dismiss();
                                        }
                                    })
                            .negativeButton(Res.string("m4399_webview_file_choose_no_agree"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining answers the page with null right away; the
                                            // preference stays false, so the dialog appears again
                                            // next time.
                                            uploadMessageArray.onReceiveValue(null);
                                            uploadMessageArray = null;
                                            dialog.dismiss();
                                        }
                                    }),
                    ssb).show();
        } else {
            openFileChooser(fileChooserParams);
        }
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Callback-only variant; each call replaces uploadMessage, so only the latest request receives
     * the result.
     */
    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
        uploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                FILE_CHOOSER_RESULT_CODE);
    }
}
