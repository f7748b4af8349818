/*
 * Votes on requests whose config attributes include "admin" or "add-to-cart". Other attributes are
 * ignored, and with neither of these the vote is abstain. "admin" grants only an Account principal
 * whose email maps to an active user. "add-to-cart" grants unless one of the product's
 * restrictions needs a visitor while the caller is anonymous; in that case it adds a flash warning
 * and denies access.
 */
package com.elneren.rcc.store.web.security

import org.springframework.security.access.{ConfigAttribute, AccessDecisionVoter}
import org.springframework.security.authentication.AuthenticationTrustResolver
import org.springframework.beans.factory.annotation.Autowired
import com.elneren.bean.Account
import com.elneren.rcc.store.web.util.Utils
import com.pj.model.ProductQuery
import scala.collection.JavaConversions._
import org.springframework.security.web.FilterInvocation
import org.springframework.security.core.Authentication
import com.elneren.model.UserQuery
import com.pj.service.ScriptService

/**
 *
 * Uses the configuration attribute to check if we need to validate something specific to the store.
 *
 */

class StoreAccessDecisionVoter extends AccessDecisionVoter {
  @Autowired private var authTrustResolver: AuthenticationTrustResolver = _
  @Autowired private var productQuery: ProductQuery = _
  @Autowired private var scriptService: ScriptService = _
  @Autowired private var userQuery: UserQuery = _

  def supports(clazz: Class[_]) = true
  def supports(attr: ConfigAttribute) = true

  /**
   * This will make sure only ADMIN person is allowed to visit certain URL,
   * and checks the product restrictions when adding to the cart
   */
  def vote(auth:Authentication, obj:Object, attrs:java.util.Collection[ConfigAttribute]):Int = {
    var ret = AccessDecisionVoter.ACCESS_ABSTAIN

    // Each matching attribute overwrites ret, so the last one decides. For ["admin",
    // "add-to-cart"], a denial for an inactive admin is replaced by the add-to-cart result.
    attrs.foreach { a =>
      a.getAttribute match {
        case "admin" =>
          auth.getPrincipal match {
            case account:Account => {
              val user = userQuery.findUserByMail(account.visitor.getEmail)
              if(user==null) ret = AccessDecisionVoter.ACCESS_DENIED
              else if(user.isActive) ret = AccessDecisionVoter.ACCESS_GRANTED
              else ret = AccessDecisionVoter.ACCESS_DENIED
            }
            case _ => ret = AccessDecisionVoter.ACCESS_DENIED
          }

        case "add-to-cart" =>
          obj match {
            case fi:FilterInvocation =>
              ret = AccessDecisionVoter.ACCESS_GRANTED
              // The unit id comes from the request parameter and is mapped to its product, whose
              // restrictions are then checked.
              val uid = fi.getRequest.getParameter("unit.id").toInt
              val p = productQuery.findProductByUnit(uid)
              productQuery.findProductRestrictionsByProduct(p.getId).foreach { r =>
                // After the first denial, the remaining restrictions are skipped without loading
                // their scripts.
                if(ret == AccessDecisionVoter.ACCESS_GRANTED) {
                  val s = scriptService.getInterface(r.getScript.getId, null, classOf[com.pj.service.ProductRestriction])
                  if(s.isVisitorRequired && authTrustResolver.isAnonymous(auth)) {
                    val session = Utils.requiredSession(fi.getRequest)
                    session.flash.addWarning("restriction.must.login")
                    ret = AccessDecisionVoter.ACCESS_DENIED
                  }
                }
              }
            // Any object other than a FilterInvocation throws through Predef.error.
            case _ => error("Unexpected object type: " + obj)
          }
        case _ =>
      }
    }
    ret
  }
}
