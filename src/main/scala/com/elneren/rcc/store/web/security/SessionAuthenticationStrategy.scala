/*
 * Reconciles the store session's cart with the logged-in visitor's cart when session fixation
 * protection provides a new HTTP session. The store session is read from the new session under
 * Config.sessionName. Unlike AuthenticationSuccessStrategy, nothing happens when it is absent or
 * its cartId is 0 or less, and no store session is created.
 */
package com.elneren.rcc.store.web.security

import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy
import com.elneren.util.Logger
import org.springframework.beans.factory.annotation.Autowired
import com.pj.model._
import javax.servlet.http.HttpSession
import org.springframework.security.core.Authentication
import com.elneren.bean.Account
import com.elneren.rcc.store.Config
import com.elneren.rcc.store.web.Session

/**
 *
 * This is being called after authentication is completed.
 *
 * It syncs the cart of the store session with the visitor's cart.
 *
 */
class SessionAuthenticationStrategy extends SessionFixationProtectionStrategy with Logger {
  @Autowired private var cartQuery:CartQuery = _
  @Autowired private var cartUpdate:CartUpdate = _

  override def onSessionChange(origSessionId:String, newSession:HttpSession, auth:Authentication) {
    val storeSession = newSession.getAttribute(Config.sessionName).asInstanceOf[Session]
    val account = auth.getPrincipal.asInstanceOf[Account]
    log.debug("account: " + account)
    log.debug("account.visitor: " + account.visitor)
    if(storeSession!=null && storeSession.cartId > 0) {
      val cart = cartQuery.findCartById(storeSession.cartId)
      val vCart = cartQuery.findCartByVisitor(account.visitor.getId)
      log.debug("vCart: " + vCart)
      // With no stored cart for the visitor, the session cart loaded above is given to the visitor
      // and saved. Otherwise the session switches to the visitor's cart and the session cart is
      // left as it is.
      if(vCart==null) {
        if(log.isDebugEnabled) log.debug("Setting cart visitor to " + account.visitor.getId)
        cart.visitor = account.visitor
        cartUpdate.updateCart(cart)
      } else {
        log.debug("Found DB Cart: " + vCart)
        storeSession.cartId = vCart.id
      }
    }
  }
}
