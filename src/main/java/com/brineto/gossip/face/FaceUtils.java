/*
 * Reads a text asset line by line as UTF-8 and returns its non-blank lines, keeping each line's
 * original spacing.
 */
package com.brineto.gossip.face;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.L;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FaceUtils {

	public static List<String> getAssetFile(Context context, String fileName) {
		List<String> lines = null;
		try {
			lines = new ArrayList<String>();
			InputStream in = context.getResources().getAssets().open(fileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				// Whitespace-only lines are skipped, but kept lines are not trimmed, so "  x "
				// comes back as-is.
				if (!TextUtils.isEmpty(line.trim()))
					lines.add(line);
			}
			br.close();
		} catch (Exception e) {
			L.e(e);
			// On any failure the partial list is dropped, so null means an error while an empty
			// list means only blank lines.
			lines = null;
		}
		return lines;
	}

}
