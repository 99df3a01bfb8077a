/*
 * Shows a full-screen text editor and returns the typed text to its caller as an activity result.
 * The caller passes the initial text, hint, title and button label as intent extras. When a
 * comment user name is also passed, a reply layout shows that user's avatar, name and the comment
 * being answered. Submit returns the text with RESULT_OK. The back key, the toolbar up item and
 * the navigation icon all go through finishWhenConfirmed, which asks before discarding edits. The
 * finish override fades out every exit.
 */
package me.vellafen.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.vellafen.util.TypefaceUtil;

import timber.log.Timber;

public class TextEditActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private EditText mEditText;

    /**
     * Holds the initial text so finishWhenConfirmed can tell whether the user changed anything.
     */
    private String mInputText;
    private String mTitleText;
    /**
     * Assigned only for the reply layout, where ImageDownloadTask fills it once the avatar
     * arrives.
     */
    private ImageView mUserImage;

    /**
     * INPUT_TEXT names both the incoming initial text and the edited text in the result Intent.
     */
    public static final String INPUT_TEXT = "input_text";
    public static final String HINT_TEXT = "hint_text";
    public static final String TITLE_TEXT = "title_text";
    public static final String BUTTON_TEXT = "button_text";
    public static final String COMMENT_USER_URL = "comment_user_url";
    public static final String COMMENT_USER_TEXT = "comment_user_text";
    public static final String COMMENT_BODY_TEXT = "comment_body_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInputText = getIntent().getStringExtra(INPUT_TEXT);
        String hintText = getIntent().getStringExtra(HINT_TEXT);
        mTitleText = getIntent().getStringExtra(TITLE_TEXT);
        String buttonText = getIntent().getStringExtra(BUTTON_TEXT);

        String commentUserUrl = getIntent().getStringExtra(COMMENT_USER_URL);
        String commentUserText = getIntent().getStringExtra(COMMENT_USER_TEXT);
        String commentBodyText = getIntent().getStringExtra(COMMENT_BODY_TEXT);

        // 返信の場合は利用者情報とテキストを表示する
        if (TextUtils.isEmpty(commentUserText)) {
            setContentView(R.layout.activity_text_edit);
        } else {
            setContentView(R.layout.activity_text_edit_comment_reply);

            // アイコン
            Typeface iconFontTypeface = TypefaceUtil.getFromAsset(this, "flutter_assets/fonts/MaterialIcons-Regular.otf");
            if (iconFontTypeface != null) {
                TextView commentReplyIconView = findViewById(R.id.comment_reply_icon);
                commentReplyIconView.setTypeface(iconFontTypeface);
            }

            // ユーザ
            mUserImage = findViewById(R.id.comment_user_image);
            try {
                // The avatar downloads off the main thread; an empty URL or a failed download
                // gives a null bitmap, and the image view stays as inflated.
                new ImageDownloadTask().execute(commentUserUrl);
            } catch (Exception e) {
                Timber.w(e);
            }
            TextView commentUserTextView = findViewById(R.id.comment_user_text);
            commentUserTextView.setText(commentUserText);

            // 元のコメント内容
            TextView commentBodyTextView = findViewById(R.id.comment_body_text);
            commentBodyTextView.setText(commentBodyText);
            // Tapping the replied-to comment toggles it between 3 and 10 visible lines.
            commentBodyTextView.setOnClickListener(mCommentBodyTextClick);
        }

        // Toolbar
        mToolbar = findViewById(R.id.toolbar);
        initToolbar();

        // EditText
        mEditText = findViewById(R.id.edit_text);
        mEditText.setText(mInputText);
        mEditText.setHint(hintText);

        // Submit
        Button submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(mSubmitButtonClick);
        // Without a button label extra, the button keeps the label from the layout.
        if (!TextUtils.isEmpty(buttonText)) {
            submitButton.setText(buttonText);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish applies the fade to every exit path, including submit and the discard
        // dialog.
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_fade_out);
    }

    @Override
    public void onBackPressed() {
        finishWhenConfirmed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbarの戻るボタンが選択されたら終了
        if (item.getItemId() == android.R.id.home) {
            finishWhenConfirmed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void finishWhenConfirmed() {
        final String inputText = mEditText.getText().toString();
        // With initial text "hello", the text "hello!" opens the dialog, while "" or "hello"
        // finishes at once; with no initial text, any non-empty input opens the dialog.
        if (TextUtils.isEmpty(inputText) || inputText.equals(mInputText)) {
            finish();
            return;
        }

        // No dialog is shown on an activity that is already finishing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage("入力した内容を破棄して戻りますか？")
                    .setPositiveButton("破棄して戻る", (dialog, which) -> finish())
                    .setNegativeButton("キャンセル", null)
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }
    }

    /**
     * Toolbar navigation clicks share the same confirmation as the back key.
     */
    private View.OnClickListener mToolbarBackClick = (view) -> finishWhenConfirmed();

    private View.OnClickListener mSubmitButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            // The result carries the current text as is, even when it is empty or unchanged.
            data.putExtra(INPUT_TEXT, mEditText.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        }
    };

    private View.OnClickListener mCommentBodyTextClick = (view) -> {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            // A view at 3 lines or fewer expands to 10; any larger limit collapses back to 3.
            if (textView.getMaxLines() <= 3) {
                textView.setMaxLines(10);
            } else {
                textView.setMaxLines(3);
            }
        }
    };

    private void initToolbar() {
        mToolbar.setTitle(mTitleText);
        // Both this navigation listener and the home case in onOptionsItemSelected lead to
        // finishWhenConfirmed.
        mToolbar.setNavigationOnClickListener(mToolbarBackClick);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first argument is used, matching the single URL passed by onCreate.
            return ImageUtil.getBitmapfromUrl(strings[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread, so it may touch the view; a null bitmap
            // leaves the image as it was.
            if (bitmap != null) {
                mUserImage.setImageBitmap(bitmap);
            }
        }
    }
}
