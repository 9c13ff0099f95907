/*
 * Builds and sizes a themed dialog with an optional title, icon, message, custom content view and
 * up to three buttons. Builder only records settings; create() inflates the common layout, fills
 * in or hides each section, and makes every button dismiss the dialog before calling its listener.
 * The window width is set to 65% of the screen's smaller side. The CustomDialog setters look views
 * up by id in the dialog's content, so they take effect only after create() has set that content.
 */
package com.branoro.cloud.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.core.R;

public class CustomDialog extends Dialog {
    /**
     * Button ids accepted by setButtonState: 1 is the positive button, 2 the negative and 3 the
     * neutral.
     */
    public static final int POSITIVE_BUTTON = 1;
    public static final int NEGATIVE_BUTTON = 2;
    public static final int NEUTRAL_BUTTON = 3;
    /**
     * Share of the smaller screen side used as the window width in create().
     */
    public static final float DIALOG_WIDTH_PERCENT = 0.65f;

    public CustomDialog(Context context, int theme) {
        super(context,theme);
    }

    public CustomDialog(Context context) {
        super(context);
    }


    /**
     * Set dialog title
     *
     * @param title dialog title
     */
    public void setTitle(String title) {
        // findViewById returns null if the dialog has no view with this id, so the title is then
        // silently ignored.
        TextView tv = (TextView) findViewById(R.id.title);
        if (tv != null)
            tv.setText(title);
    }

    public void setButtonState(int buttonID, boolean state) {
        Button button = null;
        // Any buttonID other than 1, 2 or 3 leaves button null, and the call does nothing.
        switch (buttonID) {
            case 1:
                button = (Button) findViewById(com.branoro.connect.R.id.button1);
                break;
            case 2:
                button = (Button) findViewById(com.branoro.connect.R.id.button2);
                break;
            case 3:
                button = (Button) findViewById(com.branoro.connect.R.id.button3);
                break;
        }

        if (button != null) {
            button.setEnabled(state);
            // Enabled buttons get black text and disabled ones the button_disabled color, so the
            // text color changes along with the enabled state.
            if (state)
                button.setTextColor(getContext().getResources().getColor(R.color.black));
            else
                button.setTextColor(getContext().getResources().getColor(com.branoro.connect.R.color.button_disabled));
        }
    }

    public void setMessage(int strID) {
        setMessage(getContext().getString(strID));
    }

    public void setMessage(String message) {
        // A null message hides the message view instead of showing empty text. This throws if the
        // dialog has no message view, which is the case before create() has set its content.
        if (message != null) {
            findViewById(com.branoro.connect.R.id.message).setVisibility(View.VISIBLE);
            ((TextView) findViewById(com.branoro.connect.R.id.message)).setText(message);
        } else {
            findViewById(com.branoro.connect.R.id.message).setVisibility(View.GONE);
        }
    }


    public void setView(View view) {
        // A null view is ignored. Otherwise any views already in the custom frame are removed
        // first, so the new view replaces them.
        if (view != null) {
            FrameLayout custom = (FrameLayout) findViewById(R.id.custom);
            if (custom != null) {
                custom.removeAllViews();
                custom.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Collects the dialog settings. Unset fields stay null, and create() hides the matching
     * section.
     */
    public static class Builder {
        private Context mContext;

        private String mTitle;
        private String mMessage;
        private Drawable mIcon;

        private View mContentView;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private String mNeutralButtonText;

        private OnClickListener mPositiveButtonClickListener;
        private OnClickListener mNegativeButtonClickListener;
        private OnClickListener mNeutralButtonClickListener;

        /**
         * Defaults to true. create() applies it to both back-key cancelling and cancelling on a
         * touch outside.
         */
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained.
         */
        public void setCancelable(boolean cancelable) {
            mCancelable = cancelable;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int message) {
            mMessage = (String) mContext.getText(message);
            return this;
        }

        public Builder setIcon(Drawable d) {
            mIcon = d;
            return this;
        }

        /**
         * Each call builds and shows a new dialog.
         */
        public void show(){
            create().show();
        }

        public Builder setIcon(int iconID) {
            mIcon = mContext.getResources().getDrawable(iconID);
            return this;
        }

        public Builder setTitle(int title) {
            mTitle = (String) mContext.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Both setContentView and setView write mContentView, so the later call wins.
         */
        public Builder setContentView(View v) {
            mContentView = v;
            return this;
        }

        public Builder setView(View v) {
            mContentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
            mPositiveButtonText = (String) mContext.getText(positiveButtonText);
            mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            mPositiveButtonText = positiveButtonText;
            mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setneutralButton(String neutralButtonText, OnClickListener listener) {
            mNeutralButtonText = neutralButtonText;
            mNeutralButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
            mNegativeButtonText = (String) mContext.getText(negativeButtonText);
            mNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            mNegativeButtonText = negativeButtonText;
            mNegativeButtonClickListener = listener;
            return this;
        }

        /**
         * Builds the dialog and sizes its window. Touching outside the dialog cancels it only when
         * mCancelable is true.
         */
        public CustomDialog create() {
            // mContext must be an Activity, because the window size is read from it further down,
            // and the cast fails otherwise.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(mContext, com.branoro.connect.R.style.Dialog);

            View layout = inflater.inflate(com.branoro.connect.R.layout.cloud_dialog_common, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.title)).setText(mTitle);

            // The positive button's layout container is shown or hidden with it. Without a
            // listener the button shows but has no click handler, so it does not dismiss the
            // dialog.
            if (mPositiveButtonText != null) {
                ((Button) layout.findViewById(com.branoro.connect.R.id.button1)).setText(mPositiveButtonText);
                layout.findViewById(com.branoro.connect.R.id.button1_visiable).setVisibility(View.VISIBLE);
                if (mPositiveButtonClickListener != null) {
                    ((Button) layout.findViewById(com.branoro.connect.R.id.button1)).setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            // The dialog is dismissed before the listener runs, so the listener
                            // sees a dialog that is no longer showing.
                            dialog.dismiss();
                            mPositiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                layout.findViewById(com.branoro.connect.R.id.button1_visiable).setVisibility(View.GONE);
                layout.findViewById(com.branoro.connect.R.id.button1).setVisibility(View.GONE);
            }

            // The negative button (button2) is paired with the button3_visiable container. Its
            // click always dismisses the dialog, even without a listener.
            if (mNegativeButtonText != null) {
                ((Button) layout.findViewById(com.branoro.connect.R.id.button2)).setText(mNegativeButtonText);
                layout.findViewById(com.branoro.connect.R.id.button3_visiable).setVisibility(View.VISIBLE);
                ((Button) layout.findViewById(com.branoro.connect.R.id.button2)).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (mNegativeButtonClickListener != null) {
                            mNegativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            } else {
                layout.findViewById(com.branoro.connect.R.id.button3_visiable).setVisibility(View.GONE);
                layout.findViewById(com.branoro.connect.R.id.button2).setVisibility(View.GONE);
            }

            // Only the neutral button's own view is hidden when it is unused. It has no container
            // toggle.
            if (mNeutralButtonText != null) {
                ((Button) layout.findViewById(com.branoro.connect.R.id.button3)).setText(mNeutralButtonText);
                ((Button) layout.findViewById(com.branoro.connect.R.id.button3)).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (mNeutralButtonClickListener != null) {
                            mNeutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                    }
                });
            } else {
                layout.findViewById(com.branoro.connect.R.id.button3).setVisibility(View.GONE);
            }

            // The whole button panel is hidden only when none of the three button labels was set.
            if (mPositiveButtonText == null && mNeutralButtonText == null && mNegativeButtonText == null)  {
                layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
            }else{
                layout.findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
            }

            if (mIcon != null) {
                ImageView iconImageView = (ImageView) layout.findViewById(R.id.icon);
                iconImageView.setImageDrawable(mIcon);
            } else {
                ((ImageView) layout.findViewById(R.id.icon)).setVisibility(View.GONE);
            }

            // Without a message the whole contentPanel is hidden, not just the text view.
            if (mMessage != null) {
                ((TextView) layout.findViewById(com.branoro.connect.R.id.message)).setText(mMessage);
            } else {
                layout.findViewById(R.id.contentPanel).setVisibility(View.GONE);
            }

            // Without a custom view the customPanel frame is hidden.
            if (mContentView != null) {
                ((FrameLayout) layout.findViewById(R.id.custom)).addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                ((FrameLayout) layout.findViewById(R.id.customPanel)).setVisibility(View.GONE);
            }

            dialog.setContentView(layout);

            Activity activity = (Activity) mContext;
            Display diaplay = activity.getWindowManager().getDefaultDisplay();
            // The smaller side is used, so the width is the same in portrait and landscape. For
            // example, 1080x1920 gives minSize 1080, and lp.width = (int)(1080 * 0.65) = 702
            // pixels.
            int minSize = Math.min(diaplay.getWidth(), diaplay.getHeight());
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) (minSize * DIALOG_WIDTH_PERCENT);
            dialog.getWindow().setAttributes(lp);

            // The same flag controls the back key and touches outside the dialog.
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelable);
            return dialog;
        }
    }
}
