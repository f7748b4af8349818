/*
 * Fills in the model of each rendered page after its controller runs. Null results and redirects
 * are left alone. Other views receive store settings, the current store, lookup services, the
 * session with its cart, root browse categories and the current authentication. Request parameters
 * and the AJAX header can switch the view name, and expired cart items are deleted and reported
 * through the session flash. init reads appCtx, so setApplicationContext has to run before it.
 */
package com.elneren.rcc.store.web

import scala.collection.JavaConversions._
import java.util.HashMap
import org.springframework.beans.factory.annotation.Autowired
import javax.servlet.http.{HttpServletResponse, HttpServletRequest}
import com.elneren.util.Logger
import org.springframework.context.{ApplicationContext, ApplicationContextAware}
import org.springframework.web.servlet.view.RedirectView
import org.springframework.web.servlet.{ModelAndView}
import org.springframework.web.servlet.handler.{HandlerInterceptorAdapter}
import com.elneren.model.{AppVariableQuery, ExpiredCartItemUpdate}
import com.elneren.rcc.store.Config
import com.pj.model._
import com.pj.plugin.{ResourceStore, PluginUtils}
import org.springframework.security.authentication.AuthenticationTrustResolver
import util.Utils

class HandlerInterceptor extends HandlerInterceptorAdapter with ApplicationContextAware with Logger {
  @Autowired private var appVariableQuery: AppVariableQuery = _
  @Autowired private var cartQuery: CartQuery = _
  @Autowired private var couponModel: CouponModel = _
  @Autowired private var expiredCartItemUpdate: ExpiredCartItemUpdate = _
  @Autowired private var productQuery: ProductQuery = _
  @Autowired private var webModelQuery: WebModelQuery = _
  @Autowired private var authTrustResolver: AuthenticationTrustResolver = _

  private var resourceStore: ResourceStore = _
  private var appCtx: ApplicationContext = _

  def init() {
    resourceStore = PluginUtils.getPlugin(classOf[ResourceStore], appCtx)
  }

  def setApplicationContext(appCtx: ApplicationContext) {
    this.appCtx = appCtx
  }

  override def preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Object): Boolean = {
    if (log.isDebugEnabled) {
      log.debug("REQUEST URL: " + request.getRequestURL)
    }
    true
  }

  override def postHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Object, mav: ModelAndView) {
    if (mav == null) return
    // Since && binds tighter than ||, this returns for either a redirect: view name or a
    // RedirectView object, so redirected requests get no model additions.
    if (mav.getViewName != null && mav.getViewName.startsWith("redirect:") || mav.getView != null && mav.getView.isInstanceOf[RedirectView]) return

    val config = new HashMap[String, Any]
    config.put("frontPage", appVariableQuery.findOptionByName(Config.frontPageName))
    config.put("logoImagePath", appVariableQuery.findOptionByName(Config.logoPathName))
    config.put("name", appVariableQuery.findOptionByName(Config.nameName))
    // With a default store id option of "3", store 3 is used and config's defaultStore is Some of
    // it. Without the option, the first store from findAllStores is used and defaultStore is None.
    val store = appVariableQuery.findOptionByName(Config.defaultStoreIdName) match {
      case Some(v) =>
        val s = webModelQuery.findStoreById(v.value.toInt)
        config.put("defaultStore", Some(s))
        s
      case None =>
        val stores = webModelQuery.findAllStores
        if (stores.isEmpty) throw new RuntimeException("No stores are defined")

        config.put("defaultStore", None)
        stores(0)
    }

    // Any value of the c parameter, even an empty one, asks the page to open the cart in a top
    // dialog.
    if (request.getParameter("c") != null) {
      mav.addObject("showTopDialog", true.asInstanceOf[java.lang.Boolean])
      mav.addObject("dialogPath", "/cart")
    }

    if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
      // For AJAX requests the view name becomes the model's content entry, so only the inner
      // content view is rendered, without its title.
      mav.setViewName(mav.getModel.get("content").asInstanceOf[String])
      mav.addObject("hideTitle", true.asInstanceOf[java.lang.Boolean])
    }
    // Checked after the AJAX case, so a popup-window parameter overrides the view name chosen
    // there.
    if (request.getParameter("popup-window") != null) {
      mav.setViewName("PopupWindowLayout")
    }
    mav.addObject("config", config)
    mav.addObject("rstore", resourceStore)
    mav.addObject("store", store)
    mav.addObject("MAxConfig", classOf[com.elneren.Config])
    mav.addObject("format", classOf[Format])
    mav.addObject("productQuery", productQuery)
    mav.addObject("couponModel", couponModel)

    val session = Utils.requiredSession(request)
    mav.addObject("session", session)
    val cartId: Int = session.cartId
    // A cart id of 0 means no cart, which is the value a Session built without a cart id gets.
    val cart = if (cartId == 0) None else Some(cartQuery.findCartById(cartId))
    if (cart.isDefined) {
      // Each expired item is deleted through expiredCartItemUpdate and reported by a flash warning
      // that names its product's display name for that unit.
      for (i <- cart.get.expiredItems) {
        expiredCartItemUpdate.delete(i.id)
        val p = productQuery.findProductByUnit(i.unitId)
        session.flash addWarning("cart.item.expired", Array[AnyRef](p.displayName(i.unitId)))
      }
    }
    mav.addObject("cartOpt", cart)
    mav.addObject("cats", webModelQuery.findRootBrowseCategoriesByStore(store.getId))

    mav.addObject("auth", com.elneren.security.Utils.currentAuthentication.get)
    mav.addObject("authTrustResolver", authTrustResolver)
  }
}
