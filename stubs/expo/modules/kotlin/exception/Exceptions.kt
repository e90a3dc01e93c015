// Stand-in for Expo's Exceptions: the ones that the modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
