/*
 * Finds the logged-in account in the current Spring Security authentication; no authentication, or
 * a principal that is not an Account, gives None.
 */
package com.elneren.rcc.store.util

import com.elneren.bean.Account
import com.elneren.security.{Utils => SecurityUtils}

object Utils {
  def optionalAccount(): Option[Account] = SecurityUtils.currentAuthentication.map(_.getPrincipal).collect { case a: Account => a }
  def requiredAccount: Account = optionalAccount().getOrElse(throw new IllegalStateException("No account is logged in"))
}
