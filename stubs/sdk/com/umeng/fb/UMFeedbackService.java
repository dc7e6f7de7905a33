/*
 * Stand-in for the Umeng feedback SDK (not served by any registry). No feedback service exists
 * here: the feedback screen is a plain dialog, a text field and a send button; a sent message is
 * kept in MESSAGES, an empty one is refused. New-reply notifications do nothing.
 */
package com.umeng.fb;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMFeedbackService
{
    /** What the service received: the sent messages. */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public static void enableNewReplyNotification(Context context, NotificationType type)
    {
    }

    public static void openUmengFeedbackSDK(final Context context)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("用户反馈");
        final EditText text = new EditText(context);
        text.setHint("请输入您的意见或建议");
        text.setMinLines(4);
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String message = text.getText().toString().trim();
                if (message.isEmpty())
                {
                    Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                MESSAGES.add(message);
                Toast.makeText(context, "反馈已发送，谢谢！", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(send);
        dialog.setContentView(layout);
        dialog.show();
    }
}
