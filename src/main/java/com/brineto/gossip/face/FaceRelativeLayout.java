/*
 * Wires a chat input bar once its children are inflated: it inflates the default layout only when
 * the text field is missing, then hooks up the face toggle and the face picker. Picking a face
 * inserts its token as an inline image at the cursor, while the entry with an empty token deletes
 * backwards. The toggle switches between the soft keyboard and the face panel and updates the
 * button icon to match. setHint and changeFaceBtnStatus use views found in onFinishInflate, so
 * they work only after it.
 */
package com.brineto.gossip.face;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brineto.gossip.R;

/**
 * Chat input bar (layout custom_facerelativelayout, unless the including layout already supplies
 * the views): face toggle btn_face, text field et_sendmessage, send button btn_send, and the face
 * panel ll_facechoose holding a FaceSelectLayout face_view. Picked faces are inserted at the cursor.
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {
    /**
     * Size in sp of the faces inserted while typing.
     */
    private static final int FACE_SIZE = 18;

    private EditText editText;
    private ImageView faceButton;
    private View facePanel;

    public FaceRelativeLayout(Context context) {
        super(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lets an including layout supply its own children; otherwise the default layout is
        // inflated into this view.
        if (findViewById(R.id.et_sendmessage) == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.custom_facerelativelayout, this);
        }
        editText = (EditText) findViewById(R.id.et_sendmessage);
        faceButton = (ImageView) findViewById(R.id.btn_face);
        facePanel = findViewById(R.id.ll_facechoose);
        faceButton.setOnClickListener(this);
        // Shows the face icon at start; the panel's visibility is left as the layout sets it.
        changeFaceBtnStatus(false);
        FaceSelectLayout faces = (FaceSelectLayout) findViewById(R.id.face_view);
        faces.show();
        faces.setOnFaceItemClickListener(new FaceSelectLayout.onFaceItemClickListener() {
            @Override
            public void onFaceItemClick(ChatEmoji emoji) {
                Editable text = editText.getText();
                // getSelectionStart is -1 when there is no selection, so 0 is used and the face
                // goes at the start.
                int selection = Math.max(0, editText.getSelectionStart());
                if (TextUtils.isEmpty(emoji.getCharacter())) {
                    // Delete key: removes a whole "[...]" token before the cursor, else one char.
                    if (selection > 0) {
                        int start = selection - 1;
                        // Example: text "hi[emoji_2]" with the cursor at 11: ']' is at 10 and the
                        // last '[' at 2, so the 9 characters from 2 to 11 are deleted.
                        if (text.charAt(start) == ']') {
                            // Searches back from the ']' itself; if no '[' comes before it, only
                            // the ']' is removed.
                            int open = text.toString().lastIndexOf('[', start);
                            if (open >= 0) {
                                start = open;
                            }
                        }
                        text.delete(start, selection);
                    }
                } else {
                    SpannableString face = FaceConversionUtil.getInstace().addFace(getContext(), emoji.getId(),
                            emoji.getCharacter(), FACE_SIZE);
                    // Inserted as a Spannable so the face image shows at once, while the token
                    // text underneath is what the field holds.
                    text.insert(selection, face);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Panel open: close it and bring back the keyboard on the text field. Panel closed: hide
        // the keyboard first, then show the panel.
        if (facePanel.getVisibility() == VISIBLE) {
            facePanel.setVisibility(GONE);
            changeFaceBtnStatus(false);
            editText.requestFocus();
            // Focus is requested first because showSoftInput acts on the focused view.
            imm.showSoftInput(editText, 0);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            facePanel.setVisibility(VISIBLE);
            changeFaceBtnStatus(true);
        }
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    /**
     * true while the face panel is open: the button then offers the keyboard; false shows the
     * face icon again.
     */
    public void changeFaceBtnStatus(boolean facePanelShown) {
        faceButton.setImageResource(facePanelShown ? android.R.drawable.ic_menu_edit : R.drawable.emoji_1);
    }
}
