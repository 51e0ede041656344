/*
 * Keeps one ChatEmoji per entry of FACES, named emoji_1 upward, both in a list in picker order and
 * in a map keyed by token. getExpressionString scans text for bracketed tokens, looks each up in
 * the map and covers the known ones with a FaceSpan; addFace does the same for a single token
 * being typed. Both go through setFaceSpan, which converts the size from sp to pixels and takes
 * its bitmap from a synchronized per-drawable cache that renders each drawable once.
 */
package com.brineto.gossip.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.TypedValue;

import com.brineto.gossip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between face tokens in text ("[emoji_N]", one per emoji_N drawable) and inline face
 * images. Bitmaps are built once per drawable and reused.
 */
public class FaceConversionUtil {
    /**
     * Picker order; index i maps to token "[emoji_(i+1)]", so reordering changes which image a
     * stored token shows.
     */
    private static final int[] FACES = {
            R.drawable.emoji_1, R.drawable.emoji_2, R.drawable.emoji_3, R.drawable.emoji_4,
            R.drawable.emoji_5, R.drawable.emoji_6, R.drawable.emoji_7, R.drawable.emoji_8,
            R.drawable.emoji_9, R.drawable.emoji_10, R.drawable.emoji_11, R.drawable.emoji_12,
            R.drawable.emoji_13, R.drawable.emoji_14, R.drawable.emoji_15, R.drawable.emoji_16,
            R.drawable.emoji_17, R.drawable.emoji_18, R.drawable.emoji_19, R.drawable.emoji_20,
            R.drawable.emoji_21, R.drawable.emoji_22, R.drawable.emoji_23, R.drawable.emoji_24,
            R.drawable.emoji_25, R.drawable.emoji_26, R.drawable.emoji_27, R.drawable.emoji_28,
            R.drawable.emoji_29, R.drawable.emoji_30, R.drawable.emoji_31, R.drawable.emoji_32,
            R.drawable.emoji_33, R.drawable.emoji_34, R.drawable.emoji_35, R.drawable.emoji_36,
            R.drawable.emoji_37, R.drawable.emoji_38, R.drawable.emoji_39, R.drawable.emoji_40,
            R.drawable.emoji_41, R.drawable.emoji_42, R.drawable.emoji_43, R.drawable.emoji_44,
            R.drawable.emoji_45, R.drawable.emoji_46, R.drawable.emoji_47, R.drawable.emoji_48,
            R.drawable.emoji_49, R.drawable.emoji_50, R.drawable.emoji_51, R.drawable.emoji_52,
            R.drawable.emoji_53, R.drawable.emoji_54, R.drawable.emoji_55, R.drawable.emoji_56,
            R.drawable.emoji_57, R.drawable.emoji_58, R.drawable.emoji_59, R.drawable.emoji_60,
            R.drawable.emoji_61, R.drawable.emoji_62, R.drawable.emoji_63, R.drawable.emoji_64,
            R.drawable.emoji_65, R.drawable.emoji_66, R.drawable.emoji_67, R.drawable.emoji_68,
            R.drawable.emoji_69, R.drawable.emoji_70, R.drawable.emoji_71, R.drawable.emoji_72,
            R.drawable.emoji_73, R.drawable.emoji_74, R.drawable.emoji_75, R.drawable.emoji_76,
            R.drawable.emoji_77, R.drawable.emoji_78, R.drawable.emoji_79, R.drawable.emoji_80,
            R.drawable.emoji_81, R.drawable.emoji_82, R.drawable.emoji_83, R.drawable.emoji_84,
            R.drawable.emoji_85
    };
    /**
     * Matches '[', one or more characters that are not brackets, then ']'; empty or nested
     * brackets never match. In "a[x][emoji_3]" it finds "[x]" and "[emoji_3]".
     */
    private static final Pattern TOKEN = Pattern.compile("\\[[^\\[\\]]+\\]");
    /**
     * Created lazily by getInstace; because that method is synchronized, only one instance is ever
     * built.
     */
    private static FaceConversionUtil instance;

    private final List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
    private final Map<String, ChatEmoji> byToken = new HashMap<String, ChatEmoji>();
    /**
     * Keyed by drawable id; entries are kept for the life of the instance.
     */
    private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    private FaceConversionUtil() {
        for (int i = 0; i < FACES.length; i++) {
            String name = "emoji_" + (i + 1);
            ChatEmoji emoji = new ChatEmoji(FACES[i], "[" + name + "]", name);
            emojis.add(emoji);
            // The token is the key getExpressionString looks faces up by.
            byToken.put(emoji.getCharacter(), emoji);
        }
    }

    public static synchronized FaceConversionUtil getInstace() {
        if (instance == null) {
            instance = new FaceConversionUtil();
        }
        return instance;
    }

    /** All faces in picker order. */
    public List<ChatEmoji> getEmojis() {
        // A read-only view, so callers cannot change the picker's order or contents.
        return Collections.unmodifiableList(emojis);
    }

    /**
     * Returns text with every known face token shown as its image, size in sp. Unknown tokens
     * stay as text; null gives an empty string.
     */
    public SpannableString getExpressionString(Context context, String text, int size) {
        // Null becomes an empty string, in which the matcher finds nothing.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Matcher matcher = TOKEN.matcher(spannable);
        while (matcher.find()) {
            // Tokens not in the map, such as "[x]", stay plain text.
            ChatEmoji emoji = byToken.get(matcher.group());
            if (emoji != null) {
                setFaceSpan(context, spannable, emoji.getId(), matcher.start(), matcher.end(), size);
            }
        }
        return spannable;
    }

    /** Returns the token shown as the face image imgId, ready to be added to an EditText. */
    public SpannableString addFace(Context context, int imgId, String token, int size) {
        SpannableString spannable = new SpannableString(token);
        setFaceSpan(context, spannable, imgId, 0, token.length(), size);
        return spannable;
    }

    private void setFaceSpan(Context context, SpannableString spannable, int imgId, int start, int end, int size) {
        Bitmap bitmap = getBitmap(context, imgId);
        // If the drawable could not be rendered, the token stays as text.
        if (bitmap != null) {
            // sp follows the font scale: 18 sp at density 2 and font scale 1 gives 36 px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                    context.getResources().getDisplayMetrics());
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the face span.
            spannable.setSpan(new FaceSpan(context, bitmap, px), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Synchronized on the instance so two callers never work on the cache at the same time.
     */
    private synchronized Bitmap getBitmap(Context context, int imgId) {
        Bitmap bitmap = bitmaps.get(imgId);
        if (bitmap == null) {
            try {
                Drawable d = context.getResources().getDrawable(imgId);
                // A drawable without an intrinsic size, such as a plain color, reports -1, so 64
                // px is used instead.
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 64;
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 64;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bitmap));
                bitmaps.put(imgId, bitmap);
            } catch (Exception e) {
                return null;
            }
        }
        return bitmap;
    }
}
