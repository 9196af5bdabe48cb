/*
 * Edits or displays a block of text and returns the edited text. onCreate reads the hint, the edit
 * mode and the default value from the launching Intent. It fills both the EditText and the
 * read-only TextView with the formatted default, and then initView shows only one of them. In edit
 * mode the confirm button validates the input. The text is then delivered both as the activity
 * result and as an EventBus post.
 */
package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 文本编辑器
 */
public class BravivioTextEditorActivity extends BravivioBaseSlidingActivity {


    public static final String EXTRA_HINT = "EXTRA_HINT";
    public static final String EXTRA_EDIT = "EXTRA_EDIT";
    public static final String EXTRA_DEFAULT_VALUE = "EXTRA_DEFAULT_VALUE";
    private EditText etContent;
    private TextView tvContent;
    /**
     * Edit mode stays on unless the Intent carries EXTRA_EDIT set to false.
     */
    private boolean isEdit=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_texteditor);
        setTitle(getExtraTitle("文本编辑器"));
        etContent = getView(R.id.android_base_etContent);
        tvContent = getView(R.id.android_base_tvContent);
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_HINT))
                etContent.setHint(getIntent().getExtras().getString(EXTRA_HINT));
            if (getIntent().getExtras().containsKey(EXTRA_EDIT))
               isEdit= getIntent().getBooleanExtra(EXTRA_EDIT,true);
            if (getIntent().getExtras().containsKey(EXTRA_DEFAULT_VALUE))
            {
                String content=getIntent().getExtras().getString(EXTRA_DEFAULT_VALUE);
                // Both views get the same EConfig-formatted text, so either mode shows identical
                // content.
                etContent.setText(EConfig.formatTextContent(content));
                tvContent.setText(EConfig.formatTextContent(content));
            }
        }
        initView();
    }

    public static final String RESULT_CONTENT = "RESULT_CONTENT";

    public void initView() {
        findViewById(R.id.android_base_confirm).setOnClickListener(this);
        // Read-only mode hides the confirm container and the EditText; edit mode hides the
        // TextView.
        if (!isEdit) {
            findViewById(R.id.android_base_confirm_container).setVisibility(View.GONE);
            etContent.setVisibility(View.GONE);
        }else
        {
            tvContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for the keyboard on the EditText as soon as the window is attached, in either mode.
        ViewUtils.openKeyboard(etContent);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_confirm) {
            Object content = EditUtils.checkNull(etContent, "请输入内容！", context);
            // A null from checkNull means the input was rejected with the given message. The
            // screen stays open and nothing is returned.
            if (content == null)
                return;
            Intent intent = new Intent();
            intent.putExtra(RESULT_CONTENT, content.toString());
            intent.putExtra("EXTRA_DO_ACTION", BravivioTextEditorActivity.class.getSimpleName());
            // Caller extras are copied after RESULT_CONTENT and EXTRA_DO_ACTION, so a caller extra
            // with either name would replace them.
            intent.putExtras(getIntent());
            setResult(RESULT_OK, intent);
            EventBus.getDefault().post(intent);
            finish();

        }
    }

}
