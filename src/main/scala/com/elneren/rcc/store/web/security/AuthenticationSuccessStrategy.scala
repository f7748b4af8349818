/*
 * After a successful login, reconciles the store session's cart with the cart stored for the
 * logged-in visitor, then lets the parent handler redirect. If the visitor has no stored cart, the
 * session's cart is given to the visitor and saved. Otherwise the session is pointed at the
 * visitor's cart, and a store session is created if there is none.
 */
package com.elneren.rcc.store.web.security

import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler
import com.elneren.util.Logger
import com.elneren.rcc.store.web.Session
import org.springframework.beans.factory.annotation.Autowired
import com.pj.model._
import org.springframework.security.core.Authentication
import com.elneren.bean.Account
import javax.servlet.http.{HttpServletResponse, HttpServletRequest}
import com.elneren.rcc.store.web.util.Utils

/**
 * This class provides mechanism to sync storeSession with a cart
 * once the login is successfully done.
 *
 */
class AuthenticationSuccessStrategy extends SavedRequestAwareAuthenticationSuccessHandler with Logger {
  @Autowired private var cartQuery:CartQuery = _
  @Autowired private var cartUpdate:CartUpdate = _

  override def onAuthenticationSuccess(request:HttpServletRequest, response:HttpServletResponse, auth:Authentication) {
    val storeSession = Utils.optionalSession(request) match {
      case Some(s) => s
      case None => null
    }
    val account = auth.getPrincipal.asInstanceOf[Account]
    val vCart = cartQuery.findCartByVisitor(account.visitor.getId)
    // With no visitor cart and no session cart (no session, or cartId 0 or less), nothing changes.
    if(vCart==null) {
      if(storeSession !=null && storeSession.cartId > 0) {
        val cart = cartQuery.findCartById(storeSession.cartId)
        cart.visitor = account.visitor
        cartUpdate.updateCart(cart)
      }
    } else {
      // The visitor already has a cart; the session is pointed at it
      if(storeSession ==null) Utils.setSession(request, new Session(Utils.defaultStore(request), vCart.id))
      else storeSession.cartId = vCart.id
    }
    // Runs last because the parent handler sends the redirect to the saved request or the default
    // target.
    super.onAuthenticationSuccess(request, response, auth)
  }
}
