/*
 * Asks the server for a newer app build and can show an update dialog that downloads, verifies and
 * installs the package. checkUpdate calls latestStatus for the newest version code and force flag.
 * Only when that code exceeds the installed one does it ask latest for the download details, so
 * onNewVersion gets data from two requests. A Pref timestamp limits non-forced checks to one per
 * calendar day. showNewVersion downloads with FinalHttp and opens the installer only when the
 * file's package name and signing certificates match the running app.
 */
package com.brineto.gossip.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineto.gossip.R;
import com.brineto.gossip.netapi.BaseApi;
import com.brineto.gossip.netapi.InfoApi;
import com.brineto.gossip.netapi.request.BaseBrinetoListener;
import com.brineto.gossip.netapi.request.BrinetoResponse;
import com.brineto.gossip.utils.DialogUtils;
import com.brineto.gossip.utils.LogCat;
import com.brineto.gossip.utils.Pref;
import com.brineto.gossip.utils.ResUtil;
import com.brineto.gossip.utils.SystemUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class UpdateHelper {
    /**
     * Pref key of the last check time in milliseconds; reads as 0 when never stored.
     */
    private static final String last_check_time = "last_check_time";

    /**
     * Filled from the latestStatus reply; isForce decides whether the update dialog can be
     * dismissed.
     */
    public static class VersionInfo {

        public int version_code;

        public boolean isForce;

    }

    /**
     * Filled from the latest reply; url is the download address and version_code is compared with
     * the installed one.
     */
    public static class Version {

        public String url;

        public String version;

        public String description;

        public int version_code;

    }

    /**
     * At most one callback per check; none when today's check is skipped or a request does not
     * succeed, since only success paths call onc.
     */
    public interface OnVersionChecked {

        public void onNewVersion(Version vs, boolean isForce);

        public void onNoNewVersion();

    }

    /**
     * A non-forced check, so it obeys the once-a-day limit.
     */
    public static void checkUpdate(OnVersionChecked onc) {
        checkUpdate(onc, false);
    }

    /**
     * Skips the check when the stored check time falls on today's date.
     */
    public static void checkUpdate(final OnVersionChecked onc, boolean forceCheck) {

        final InfoApi infoApi = new InfoApi();
        if (!forceCheck){
            long last = Pref.get().getLong(last_check_time,0);
            // Returns without calling onc.
            if (TimeHelper.isToday(last)){
                LogCat.L.e("Has checked today");
                return;
            }
        }

        BaseApi.Listener<BrinetoResponse> listener = new BaseBrinetoListener() {

            @Override
            public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {

                super.onRequestSucceed(request, data);

                final VersionInfo vi = GsonHelper.fromJson(data.data, VersionInfo.class);

                // An equal or lower code counts as up to date.
                if (vi.version_code > SystemUtil.getVersionCode()) {

                    // The time is recorded for an optional update. A forced one is checked again on
                    // the next call.
                    if (!vi.isForce) Pref.get().put(last_check_time,System.currentTimeMillis());

                    // A second request fetches url, description and version; vi stays in the
                    // closure so its isForce travels with them. Only success is overridden, so if
                    // this request fails onc is not called.
                    infoApi.latest( new BaseBrinetoListener() {

                        @Override
                        public void onRequestSucceed(Request<BrinetoResponse> request, BrinetoResponse data) {

                            super.onRequestSucceed(request, data);

                            Version vs = GsonHelper.fromJson(data.data, Version.class);

                            onc.onNewVersion(vs, vi.isForce);

                        }

                    });

                } else {

                    // Recording the time here pushes the next non-forced check to another calendar
                    // day.
                    Pref.get().put(last_check_time,System.currentTimeMillis());
                    onc.onNoNewVersion();

                }

            }

        };

        infoApi.latestStatus("android", listener);

    }

    public static void showNewVersion(final Context context, final Version vs, boolean isForce) {
        // Without a context nothing is shown.
        if (context == null) return;
        // A missing or not-newer version falls to the up-to-date confirmation.
        if (vs == null || vs.version_code <= SystemUtil.getVersionCode()) {

            showNoNewVersion(context, vs);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(vs.description);
            // A forced update cannot be dismissed with back, leaving only the two buttons.
            builder.setCancelable(!isForce);

            builder.setTitle(ResUtil.getString(R.string.find_new_version));

            builder.setPositiveButton(ResUtil.getString(R.string.update_now), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The package goes to temp.apk at the root of external storage, so when
                    // storage is not mounted a toast is shown instead of downloading.
                    String status = Environment.getExternalStorageState();
                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                        FinalHttp finalHttp = new FinalHttp();
                        final File file = new File(Environment.getExternalStorageDirectory(), "temp.apk");
                        final ProgressDialog pd = new ProgressDialog(context);
                        pd.setCancelable(false);
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pd.setMessage(ResUtil.getString(R.string.is_update));
                        pd.show();
                        finalHttp.download(vs.url, file.getAbsolutePath(), new AjaxCallBack<File>() {
                            @Override
                            public void onLoading(long count, long current) {
                                // Percent of bytes received: 500,000 of 2,000,000 gives 25.
                                int progress = (int) ((current * 100) / count); //转成int
                                pd.setProgress(progress);//设置进度
                                super.onLoading(count, current);
                            }

                            @Override
                            public void onSuccess(File t) {
                                // A missing file, or one that fails the signature check, is
                                // deleted and the progress dialog closed without starting the
                                // installer.
                                if (t == null || !isSignedLikeApp(context, t)) {
                                    if (t != null) {
                                        t.delete();
                                    }
                                    pd.dismiss();
                                    super.onSuccess(t);
                                    return;
                                }
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setDataAndType(Uri.fromFile(t),   "application/vnd.android.package-archive");
                                context.startActivity(intent); // 开启activity，其实是根据文件来判断打开什么应用的
                                pd.dismiss(); // 结束掉进度条对话框
                                super.onSuccess(t);
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                pd.dismiss();
                                super.onFailure(t, errorNo, strMsg);
                            }
                        });
                    } else {
                        Toast.makeText(context, ResUtil.getString(R.string.sdcard_error), Toast.LENGTH_SHORT).show();
                    }
                }

            });

            if (isForce) {
                builder.setNegativeButton(ResUtil.getString(R.string.leave), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Leaving a forced update ends the process instead of keeping the old
                        // build running.
                        System.exit(0);

                    }

                });
            } else {
                builder.setNegativeButton(ResUtil.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                });
            }

            builder.create().show();

        }
    }

    /**
     * Accepts the file only when it declares this app's package name and has at least one
     * signature. Its signature set must also equal the installed app's set. Using sets makes order
     * irrelevant and requires every certificate on each side. A failed lookup of the installed
     * package also returns false.
     */
    private static boolean isSignedLikeApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showNoNewVersion(Context context, Version vs) {
        // Shows the confirmation only when vs is missing or not newer; otherwise does nothing.
        if (vs == null || vs.version_code <= SystemUtil.getVersionCode()) {

            DialogUtils.ConfirmCallback callback = new DialogUtils.BaseConfirmCallback() {

                // Only the negative hint is overridden, with null; the rest of the behaviour comes
                // from BaseConfirmCallback.
                @Override
                public String getNegativeHint() {

                    return null;

                }

            };

            DialogUtils.showConfirm(context, ResUtil.getString(R.string.your_are_latest), null, callback);

        }

    }

}
