/*
 * Shows a dialog that lists SDK integration issues. It takes its title, message and help URL from
 * the given InitIssueSetting, then adds one underlined, clickable line per CheckIssue. Tapping a
 * line opens that issue's help page through an ACTION_VIEW intent, and the confirm button only
 * closes the dialog.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.List;

class InitIssuesDialog extends ActionDialog {

    private final String message;
    private final String helpUrl;
    private final List<SdkChecker.CheckIssue> issues;

    public InitIssuesDialog(Activity activity, List<SdkChecker.CheckIssue> issues,
                            ProviderConfig.InitIssueSetting setting) {
        // The builder fixes the title, width, layout and a confirm button whose listener does
        // nothing but dismiss, so closing the dialog has no other effect.
        super(activity,
                new AbsDialog.Builder()
                        .title(setting.title)
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .layout(Res.layout("m4399_ope_init_issues_dialog"))
                        .positiveButton(Res.string("m4399_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));

        this.issues = issues;
        this.message = setting.message;
        this.helpUrl = setting.helpUrl;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(Res.id("m4399_ope_lint_issues_message"))).setText(message);

        LinearLayout box = findViewById(Res.id("m4399_ope_init_issues_container"));

        // Each issue inflates its own item view into the container. An empty list leaves the
        // container with only the message above it.
        for (final SdkChecker.CheckIssue issue : issues) {
            TextView line = (TextView) AlContext.inflate(Res.layout("m4399_ope_init_issue_item"));
            // The underline marks the line as a link, since it carries no other button styling.
            line.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            line.setText(issue.title);
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The loop variable is final, so each listener keeps its own issue. The shared
                    // helpUrl is combined with that issue through buildUrl to form the address
                    // that opens.
                    intent.setData(Uri.parse(issue.buildUrl(helpUrl)));
                    ActivityExt.start(intent);
                }
            });

            box.addView(line);
        }
    }
}
