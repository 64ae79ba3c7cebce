/*
 * Maps MIME types to MTP object format codes in a static table that is filled once when the class
 * loads; callers look a code up by MIME type, and a type missing from the table gives null from
 * get.
 */
package mtp;

import java.util.HashMap;

/**
 * MTP object format codes by MIME type.
 */
public final class MtpFormat {
	/**
	 * Some MIME types share a code, such as the two bitmap types and the two MP4 types, so this
	 * map cannot be turned round into a lookup from code to type.
	 */
	public static final HashMap<String, Integer> MIME_TYPES = new HashMap<>();

	static {
		MIME_TYPES.put("text/plain", 0x3004);
		MIME_TYPES.put("text/html", 0x3005);
		MIME_TYPES.put("audio/x-wav", 0x3008);
		MIME_TYPES.put("audio/mpeg", 0x3009);
		MIME_TYPES.put("video/x-msvideo", 0x300A);
		MIME_TYPES.put("video/mpeg", 0x300B);
		MIME_TYPES.put("video/x-ms-asf", 0x300C);
		MIME_TYPES.put("image/jpeg", 0x3801);
		MIME_TYPES.put("image/x-ms-bmp", 0x3804);
		MIME_TYPES.put("image/bmp", 0x3804);
		MIME_TYPES.put("image/gif", 0x3807);
		MIME_TYPES.put("image/png", 0x380B);
		MIME_TYPES.put("image/tiff", 0x380D);
		MIME_TYPES.put("image/jp2", 0x380F);
		MIME_TYPES.put("audio/x-ms-wma", 0xB901);
		MIME_TYPES.put("audio/ogg", 0xB902);
		MIME_TYPES.put("audio/aac", 0xB903);
		MIME_TYPES.put("audio/flac", 0xB906);
		MIME_TYPES.put("video/x-ms-wmv", 0xB981);
		MIME_TYPES.put("video/mp4", 0xB982);
		MIME_TYPES.put("audio/mp4", 0xB982);
		MIME_TYPES.put("video/3gpp", 0xB984);
		MIME_TYPES.put("audio/x-mpegurl", 0xBA11);
		MIME_TYPES.put("application/xml", 0xBA82);
		MIME_TYPES.put("application/msword", 0xBA83);
		MIME_TYPES.put("application/vnd.ms-excel", 0xBA85);
		MIME_TYPES.put("application/vnd.ms-powerpoint", 0xBA86);
	}
}
