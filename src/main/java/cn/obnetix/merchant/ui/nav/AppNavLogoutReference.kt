/*
 * Adapts SessionController.onLoggedOut into a no-argument callback for navigation code.
 */
package cn.obnetix.merchant.ui.nav

import cn.obnetix.merchant.data.SessionController

internal class AppNavLogoutReference(private val receiver: SessionController,) : () -> Unit {
  override fun invoke() {
    receiver.onLoggedOut()
  }
}
