// Stand-in for the Gensee SDK (not served by any registry): no job here uses chat resources, so it loads nothing.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
