package expo.modules.channel

import com.tencent.vasdolly.helper.ChannelReaderUtil

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Module 定义
 * 提供本地方法 getChannel 用于获取渠道号（CHANNEL）
 * CHANNEL 通过 Constants 暴露
 */
class ChannelModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ChannelModule")
    
    // 通过 Constants 暴露 CHANNEL 常量
    Constants {
      mapOf("CHANNEL" to getChannel())
    }
    
    AsyncFunction("getChannel") {
      getChannel()
    }
  }
  
  /**
   * Lookup order is the VasDolly APK channel, then BuildConfig.CHANNEL by reflection, then
   * "upgrade". A blank VasDolly value or any exception falls through to the next step.
   */
  private fun getChannel(): String {
    try {
      // 优先使用 VasDolly SDK 读取渠道号
      val context = appContext.reactContext?.applicationContext
      if (context != null) {
        val channel = ChannelReaderUtil.getChannel(context)
        if (channel != null && channel.isNotBlank()) {
          return channel
        }
      }
    } catch (e: Exception) {
      // VasDolly 读取失败，继续尝试其他方法
    }
    
    try {
      val context = appContext.reactContext?.applicationContext
      // With no React context there is no package name to look up, so the default is returned.
      val packageName = context?.packageName ?: appContext.reactContext?.packageName ?: return "upgrade"
      // 使用 Class.forName 和反射访问 BuildConfig 的 CHANNEL 字段
      val buildConfigClass = Class.forName("$packageName.BuildConfig")
      val channelField = buildConfigClass.getField("CHANNEL")
      // A missing or non-String field also ends at "upgrade".
      val channel = channelField.get(null) as? String
      return channel ?: "upgrade"
    } catch (e: Exception) {
      // 如果读取失败，返回默认值
      return "upgrade"
    }
  }
}
