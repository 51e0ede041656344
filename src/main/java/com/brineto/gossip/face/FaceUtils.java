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

	/**
	 * Returns the non-blank lines of an asset file read as UTF-8, in file order, or null if the
	 * file cannot be opened or read.
	 */
	public static List<String> getAssetFile(Context mContext, String fileName) {
		List<String> str = null;
		try {
			InputStream in = null;
			BufferedReader br = null;
			str = new ArrayList<String>();
			in = mContext.getResources().getAssets().open(fileName);
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			while (true) {
				String str_line = br.readLine();
				if (str_line == null) {
					break;
				}
				// Whitespace-only lines are skipped, but kept lines are stored untrimmed.
				if (!TextUtils.isEmpty(str_line.trim()) && str_line.length() > 0)
					str.add(str_line);
			}
			br.close();
		} catch (Exception e) {
			L.e(e);
			str = null;
		}
		return str;
	}

}
