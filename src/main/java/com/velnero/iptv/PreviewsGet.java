/*
 * Returns the preview text for an id and index from ValidateActivity.tv's cache, or else requests
 * it by date from the MGplayer.epg server and caches the reply; id must parse as an int.
 */
package com.velnero.iptv;

public class PreviewsGet {

	public String preview_get(String date, String id, int index) {

		String s = ValidateActivity.tv.getVideoIntroductions(
				Integer.parseInt(id), index);

		if (s == null) {

			String cmd = MGplayer.epg + "/admin/previews_get.php?urlid=" + id
					+ "&date=" + date;

			s = ValidateActivity.tv.sendServerCmd(cmd);

			ValidateActivity.tv.setVideoIntroductions(Integer.parseInt(id),
					index, s);

			return s;
		} else

			return s;

	}

	public void preview_set(String id, int index, String value) {

		ValidateActivity.tv.setVideoIntroductions(Integer.parseInt(id), index,
				value);

	}

}
