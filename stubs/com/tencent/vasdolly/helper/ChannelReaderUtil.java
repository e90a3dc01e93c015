// Replacement for VasDolly's ChannelReaderUtil, which no registry here serves: reads the channel
// written into the installed APK as its ZIP comment.
package com.tencent.vasdolly.helper;

import android.content.Context;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class ChannelReaderUtil {
  private ChannelReaderUtil() {}

  /** The APK's channel, or null when it has none or cannot be read. */
  public static String getChannel(Context context) {
    try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
      String comment = apk.getComment();
      return comment == null || comment.isEmpty() ? null : comment;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
