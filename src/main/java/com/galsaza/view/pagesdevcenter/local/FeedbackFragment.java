/*
 * Collects a subject, an optional email and a description, then uploads them with the app's log
 * directory as a feedback report and shows the returned confirmation ID. On view creation
 * deleteOldLogs wipes local firmware logs and requests fresh ones, setting logPending when that
 * request ends either way. Submit runs validateAndSubmit, then a confirm dialog, then
 * scheduleSend, which after 5 s calls uploadDebugContent; that waits up to 60 one-second polls for
 * logPending before uploadLogs sends the report. Upload callbacks post to resultHandler, which
 * hides the loading dialog, reports the outcome and resets the per-send state.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.k.f.dialog.MessageDialog;
import com.zentalia.statisticslibrary.utils.StatisticsLog;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.log.FeedbackSender;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.LogInfoStore;
import com.galsaza.action.log.LogUtils2;
import com.galsaza.action.log.io.FileUtils;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.action.log.firmware.DeviceInfoParam;
import com.galsaza.action.status.StatusInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DeviceDebugLogManager;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.zoundindustries.marshallvoice.R;

import config.ThemeColors;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送logs页
 */
public class FeedbackFragment extends Fragment {

    /**
     * The one dialog this page shows at a time; showAlert and showConfirmSend dismiss it before
     * creating a new one.
     */
    MessageDialog dialog;

    /**
     * When true, scheduleSend also asks DeviceDebugLogManager to run its task before the delayed
     * upload starts.
     */
    public static boolean debugServiceActive;
    /**
     * Counts one-second polls in uploadDebugContent and is compared with maxWaitSeconds to bound
     * the wait.
     */
    int elapsedSeconds = 0;
    private Resources resources;
    private View rootView;
    private ImageButton backButton;

    private EditText subjectInput = null;
    private EditText emailInput = null;

    private EditText descInput = null;
    private Button moreButton = null;
    private DeviceItem deviceItem = null;

    private boolean isSending = false;

    private boolean isBusy = false;

    /**
     * Set by either deleteOldLogs callback, so it means the firmware log request has finished,
     * successfully or not; uploadDebugContent waits on it.
     */
    private boolean logPending;
    private final int maxWaitSeconds = 60;
    private boolean ticketSent;
    private String ticketId;
    Timer timer;
    /**
     * Chooses how the page closes after a sent ticket: finish the activity when true, otherwise
     * pop the fragment back stack; it defaults to false.
     */
    private boolean finishOnSuccess;
    /**
     * Created with the fragment, so it is tied to the looper of the constructing thread; it
     * carries the 5 s delayed upload.
     */
    private Handler handler = new Handler();
    View line1View;
    View line2View;
    View line3View;
    TextView labelView;
    private View headerView;
    private List<StatusInfo> configItems;

    private TextView titleView = null;
    private boolean ticketOk = false;

    private PlaceholderCountDownTimer pendingCountdown;
    private final int timeoutMillis = 50000;

    public FeedbackFragment() {
        ticketSent = false;
        ticketId = "";
    }

    /**
     * Linear search returning the first configItems entry whose message equals sKey, or null when
     * the list is absent or nothing matches.
     */
    private StatusInfo findItemByKey(String sKey) {
        if (configItems == null) {
            return null;
        }

        StatusInfo resultItem = null;
        for (int i = 0; i < this.configItems.size(); i++) {
            if (this.configItems.get(i).getMessage().equals(sKey)) {
                resultItem = this.configItems.get((i));
                break;
            }
        }
        return resultItem;
    }

    /**
     * FeedbackSender callbacks post here so results are handled on this handler's thread. what is
     * -2 (save the form as pending and leave), -1 (failure toast) or 1 (success only when ticketId
     * is non-empty).
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (pendingCountdown != null) {
                pendingCountdown.cancel();
                pendingCountdown = null;
            }

            // Fragment already detached: there is no UI to update, but a successful send still
            // clears the stored pending log before the state is reset.
            if (getActivity() == null) {
                if (msg.what == 1 && !TextUtils.isEmpty(ticketId)) {
                    LogInfoStore.getInstance().clearPendingLog();
                }
                isBusy = false;
                ticketOk = false;
                ticketId = "";
                return;
            }

            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            switch (msg.what) {
                case -2:
                    // Stores the current form as a pending log so it can be sent later, then
                    // leaves the page.
                    LogInfoItem item=new LogInfoItem();
                    item.subject=subjectInput.getText().toString();
                    item.email=emailInput.getText().toString();
                    item.desc=descInput.getText().toString();
                    LogInfoStore.getInstance().savePendingLog(item);
                    if (finishOnSuccess) {
                        getActivity().finish();
                    } else {
                        FragmentHelper.popBackStack(getActivity());
                    }
                    break;
                case -1:
                    String failStr = StringDrawableResolver.resolveString("content_Fail");
                    Toast.makeText(getActivity(), failStr, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // A success callback with an empty message counts as failure, since there is
                    // no confirmation ID to show.
                    if (!TextUtils.isEmpty(ticketId)) {
                        ticketSent = true;
                        //之前提交的已被清空（已提交成功）
                        LogInfoStore.getInstance().clearPendingLog();
                        showTicketResult(ticketId);
                        subjectInput.setText("");
                        emailInput.setText("");
                        descInput.setText("");
                    } else {
                        String failStr2 = StringDrawableResolver.resolveString("content_Fail");
                        Toast.makeText(getActivity(), failStr2, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

            // Reset for every outcome so the next send starts with no ticket ID carried over.
            isBusy = false;
            ticketOk = false;
            ticketId = "";
        }
    };

    /**
     * Checks run in order and stop at the first problem: subject required, then description, then
     * email, which may be empty but otherwise must pass isValidEmail. Only when all pass is the
     * send confirmation shown.
     */
    private void validateAndSubmit() {

        String strSubject = subjectInput.getText().toString();
        String strDesc = descInput.getText().toString();
        String strEmail = emailInput.getText().toString();

        if (StringUtils.isEmpty(strSubject)) {
            String strTitle = StringDrawableResolver.resolveString("setting_Hint");
            String strMsg = StringDrawableResolver.resolveString("setting_Please_enter_the_subject_of_the_problem");
            String strOK = StringDrawableResolver.resolveString("setting_Confirm");
            showAlert(getActivity(), strTitle, strMsg, strOK);
        } else if (StringUtils.isEmpty(strDesc)) {
            ticketSent = false;
            String strTitle = StringDrawableResolver.resolveString("setting_Hint");
            String strMsg = StringDrawableResolver.resolveString("setting_Please_describe_the_problem_you_have_");
            String strOK = StringDrawableResolver.resolveString("setting_Confirm");
            showAlert(getActivity(), strTitle, strMsg, strOK);
        } else if (StringUtils.isEmpty(strEmail) || StringUtils.isValidEmail(strEmail)) {
            LogInfoItem item = new LogInfoItem();
            item.subject = strSubject;
            item.email = strEmail;
            item.desc = strDesc;
            String strTitle = StringDrawableResolver.resolveString("setting_Hint");
            String strMsg = StringDrawableResolver.resolveString("setting_Send_us_feedback");
            String strCancel = StringDrawableResolver.resolveString("setting_Cancel");
            String strOK = StringDrawableResolver.resolveString("setting_Confirm");
            showConfirmSend(item, getActivity(), strTitle, strMsg, strCancel, strOK);
        } else {
            String strTitle = StringDrawableResolver.resolveString("setting_Hint");
            String strMsg = StringDrawableResolver.resolveString("setting_Please_enter_a_valid_email_address_");
            String strOK = StringDrawableResolver.resolveString("setting_Confirm");
            showAlert(getActivity(), strTitle, strMsg, strOK);
        }

    }

    /**
     * fbContent is only logged here; the report itself is built later from the form fields by
     * uploadLogs.
     */
    private void uploadDebugContent(String fbContent) {

        DebugLog.logTagged("MARSHALL-UI", "FEEDBACK CONTENT: " + fbContent);

        deviceItem = WAApplication.instance.activeDevice;

        // No active device means no firmware logs to wait for, so the upload starts at once.
        if (deviceItem == null) {
            uploadLogs();
        } else {

            if (logPending) {
                uploadLogs();
                StatisticsLog.i("固件日志下载完成开始发送");
            } else {
                timer = new Timer();
                // Polls every second on the Timer thread: after 60 polls without logPending it
                // stops waiting and sends what exists, otherwise it sends as soon as logPending
                // turns true. Either path cancels the timer, so uploadLogs runs once per schedule.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (elapsedSeconds >= maxWaitSeconds) {
                            logPending = true;
                            StatisticsLog.i("固件日志下载超时，上传现有日志");
                            uploadLogs();
                            timer.cancel();
                        } else {
                            elapsedSeconds++;
                            if (logPending) {
                                uploadLogs();
                                StatisticsLog.i("固件日志下载完成开始发送");
                                timer.cancel();
                            }
                        }
                    }
                }, 0, 1000);
            }
        }
    }

    /**
     * Drops any earlier pending upload first, so repeated confirms within the 5 s window leave
     * only the latest one scheduled.
     */
    private void scheduleSend(LogInfoItem ticket) {

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        final String content = buildTicketJson(ticket);
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, StringDrawableResolver.resolveString("setting_Please_wait"));

        if (debugServiceActive) {
            DeviceDebugLogManager.getInstance();
            DeviceDebugLogManager.doTask();
        }

        // uploadDebugContent runs 5 s after confirmation, by which time the debug task and
        // firmware request may already have set logPending.
        int delay = 5000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadDebugContent(content);
            }
        }, delay);
    }

    /**
     * Replaces any dialog still showing with a single-button, non-cancellable one. Its button
     * closes the page only when ticketSent is true, so validation alerts leave the form open while
     * the post-send thank-you closes it.
     */
    private void showAlert(Context context, String title, String content, String button) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitleText(title);
        dialog.setMessageText(content);
        dialog.setConfirmText(button, ThemeColors.primaryColor);
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (ticketSent) {
                    if (finishOnSuccess) {
                        getActivity().finish();
                    } else {
                        FragmentHelper.popBackStack(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Two-button confirmation: cancel just closes it, while the option button closes it and passes
     * item to scheduleSend. Touching outside does not dismiss it.
     */
    private void showConfirmSend(final LogInfoItem item, Context context, String title, String message, String cancel, String ok) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitleText(title);
        dialog.setMessageText(message);
        dialog.setCancelTextAndColor(cancel, R.color.color_marshall_gold);
        dialog.setOptionTextAndColor(ok, R.color.color_marshall_gold);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setActionListener(new MessageDialog.ButtonActionListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onOption() {
                dialog.dismiss();
                scheduleSend(item);
            }
        });
    }

    private void showTicketResult(String ticket) {
        // A null ticket is shown as empty text. The resolved format string's %s receives the ID,
        // so ticket 12345 yields the thanks line, a newline, then the ID sentence ending in 12345.
        if (ticket == null)
            ticket = "";
        String bodyStr = StringDrawableResolver.resolveString("setting_Thanks_for_your_feedback_") +
                "\n" + String.format(StringDrawableResolver.resolveString("Your confirmation ID is %s"), ticket);
        String titleStr = StringDrawableResolver.resolveString("setting_Hint");
        String okStr = StringDrawableResolver.resolveString("setting_Done");
        showAlert(getActivity(), titleStr, bodyStr, okStr);
    }

    /**
     * The three inputs are coloured without null checks, so initViews must have found them before
     * this runs; the label and divider lines are optional.
     */
    private void applyColors() {

        if (labelView != null) {
            labelView.setTextColor(ThemeColors.primaryColor);
        }

        subjectInput.setTextColor(ThemeColors.textColor);
        emailInput.setTextColor(ThemeColors.textColor);
        descInput.setTextColor(ThemeColors.textColor);

        if (line1View != null) {
            line1View.setBackgroundColor(ThemeColors.primaryColor);
        }

        if (line2View != null) {
            line2View.setBackgroundColor(ThemeColors.primaryColor);
        }

        if (line3View != null) {
            line3View.setBackgroundColor(ThemeColors.primaryColor);
        }
    }

    private void applyTheme() {
        applyColors();
    }

    /**
     * Reads the form fields at send time, not the item passed through scheduleSend. Spaces are
     * stripped from the app name, so a two-word name becomes one word. On error the form is saved
     * as a pending log and -1 is posted; on success the server message becomes ticketId and 1 is
     * posted.
     */
    private void uploadLogs() {

        String appname = WAApplication.instance.getAppName().replaceAll(" ", "");

        LogInfoItem item = new LogInfoItem();
        item.feedback_type = "FeedbackDebug";
        item.appName = appname;
        item.subject = subjectInput.getText().toString();
        item.email = emailInput.getText().toString();
        item.desc = descInput.getText().toString();
        item.issueType = "custom_feedback";
        item.filePath = LogUtils2.logsDir;
        FeedbackSender.getInstance().sendFeedback(item, new FeedbackSender.uploadOperationCallback() {
            @Override
            public void onError(Exception e) {
                StatisticsLog.i("feedBack发送失败 e=" + e);
                LogInfoStore.getInstance().savePendingLog(item);
                resultHandler.sendEmptyMessage(-1);
                if (e != null) {
                    DebugLog.logTagged("FEEDBACK", "uploadLogs onFailure: " + e.getMessage());
                }
            }

            @Override
            public void onSuccess(HttpResult result) {
                ticketOk = true;
                ticketId = result.message;
                resultHandler.sendEmptyMessage(1);
                StatisticsLog.i("feedBack发送成功");
                DebugLog.logTagged("FEEDBACK", "uploadLogs onSuccess: " + result.message);
            }
        });
    }

    /**
     * Deletes the local firmware log directory, then asks FeedbackSender to download logs for the
     * devices LogUtils2 lists. Both callbacks set logPending, so a failed download does not hold
     * up the upload.
     */
    private void deleteOldLogs() {
        //删除固件本地 日志文件
        DebugLog.logTagged("FEEDBACK", "删除旧的固件日志 isDel=" + FileUtils.deleteFile(new File(LogUtils2.firmwareLogDir)));
        List<DeviceInfoParam> deviceInfoParamList = LogUtils2.getDeviceParams();
        FeedbackSender.getInstance().downloadFirmwareLogs(deviceInfoParamList, new FeedbackSender.uploadOperationCallback() {

            @Override
            public void onError(Exception error) {
                logPending = true;
            }

            @Override
            public void onSuccess(HttpResult result) {
                logPending = true;
            }
        });
    }

    /**
     * Builds the custom field array from platform, OS release, device firmware and app version
     * entries with fixed ids. The four puts into the list come after every object is built, so if
     * any step throws, for example with no active device, the catch returns the list empty.
     */
    private JSONArray buildCustomFields(String subject, String strDesc) {

        JSONArray list = new JSONArray();
        try {

            StatusInfo itemDesc = findItemByKey("Description");
            if (itemDesc != null) {
                JSONObject objDescKey = new JSONObject();
                objDescKey.put("id", itemDesc.getCode());
                objDescKey.put("value", strDesc);
            }

            StatusInfo itemSJ = findItemByKey("Subject");
            if (itemSJ != null) {
                JSONObject objDescKey = new JSONObject();
                objDescKey.put("id", itemSJ.getCode());
                objDescKey.put("value", subject);
            }

            JSONObject mapPlatform = new JSONObject();
            mapPlatform.put("id", "27316478");
            mapPlatform.put("value", "android");

            JSONObject mapDevice = new JSONObject();
            mapDevice.put("id", "29881348");
            mapDevice.put("value", Build.VERSION.RELEASE);

            JSONObject mapDeviceFor = new JSONObject();
            mapDeviceFor.put("id", "27320077");
            mapDeviceFor.put("value", WAApplication.instance.activeDevice.devStatus.firmware);

            JSONObject mapApp = new JSONObject();
            mapApp.put("id", "27320128");
            mapApp.put("value", WAApplication.instance.getAppVersionName());

            list.put(mapPlatform);
            list.put(mapDevice);
            list.put(mapDeviceFor);
            list.put(mapApp);

        } catch (Exception e) {

        }
        return list;
    }

    /**
     * Builds the json
     */
    private String buildTicketJson(LogInfoItem ticket) {
        // The result is a ticket object holding the subject and a comment object whose body is the
        // description; on a JSONException the trace is printed and whatever was added so far is
        // still returned.
        JSONObject res = new JSONObject();
        JSONObject mainBody = new JSONObject();

        try {
            JSONObject commentObj = new JSONObject();
            commentObj.put("body", ticket.desc);

            JSONObject requesterObj = new JSONObject();
            requesterObj.put("locale_id", 1);
            requesterObj.put("email", ticket.email);

            JSONArray customFields = buildCustomFields(ticket.subject, ticket.desc);

            mainBody.put("subject", ticket.subject);
            mainBody.put("comment", commentObj);

            res.put("ticket", mainBody);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res.toString();
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; when reused it is first detached from
        // its old parent, since a view can have only one parent and adding it again would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_send_debug_log, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Runs on every view creation, so each visit starts a fresh firmware log request that sets
        // logPending when done.
        deleteOldLogs();

        initViews();
        bindListeners();
        refreshTheme();

        return rootView;
    }

    public void refreshTheme() {
        applyTheme();
    }

    /**
     * Must run before bindListeners and refreshTheme, which use the views looked up here without
     * null checks.
     */
    public void initViews() {
        resources = WAApplication.instance.getResources();
        deviceItem = WAApplication.instance.activeDevice;

        //Header
        headerView = rootView.findViewById(R.id.vheader);
        titleView = rootView.findViewById(R.id.vtitle);
        backButton = rootView.findViewById(R.id.vback);

        line1View = rootView.findViewById(R.id.vline1);
        labelView = rootView.findViewById(R.id.tv_feedback_label);
        line2View = rootView.findViewById(R.id.vline2);
        line3View = rootView.findViewById(R.id.vline3);
        subjectInput = rootView.findViewById(R.id.et_subject);
        emailInput = rootView.findViewById(R.id.et_email);
        descInput = rootView.findViewById(R.id.et_desc);

        moreButton = rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        //Data
        labelView.setText(StringDrawableResolver.resolveString("setting_We_always_listen_to_you__our_users__nIf_you_have_any_feedback_to_help_us_improve_our_app__pl"));
        subjectInput.setHint(StringDrawableResolver.resolveString("setting_Subject"));
        emailInput.setHint(StringDrawableResolver.resolveString("setting_Your_email"));
        descInput.setHint(StringDrawableResolver.resolveString("setting_Please_describe_your_problem_here"));
        titleView.setText(StringDrawableResolver.resolveString("setting_Send_us_feedback").toUpperCase());
        String lang = Locale.getDefault().getLanguage();
        moreButton.setText(getString(R.string.marshall_adddevice_OK));
        moreButton.setBackground(null);
    }

    @Override
    public void onDestroy() {
        if (this.pendingCountdown != null) {
            this.pendingCountdown.cancel();
            this.pendingCountdown = null;
        }

        // Cancels the poll timer so it stops calling uploadLogs after the fragment is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing all callbacks also cancels a send still inside its 5 s delay, so leaving the
        // page in that window drops the upload.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity directly, with no enter animation and push_right_out
                // as the exit.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.push_right_out);
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });
    }

    /**
     * Both callbacks are empty and the duration is zero, so it has no timing effect; resultHandler
     * and onDestroy only cancel it.
     */
    class PlaceholderCountDownTimer extends CountDownTimer {

        protected PlaceholderCountDownTimer() {
            super(0L, 0L);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        }
    }
}
