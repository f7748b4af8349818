/*
 * Turns exceptions thrown by store controllers into redirects instead of error pages. Most cases
 * add a message code as a warning to the session's flash and send the browser back to the page it
 * came from, as chosen by refererTarget. A missing cart and a required login go to fixed pages
 * instead. Unsupported HTTP methods are logged as warnings, and anything else is logged as an
 * error.
 */
package com.elneren.rcc.store.web

import scala.collection.JavaConversions._
import java.net.{URI, URISyntaxException}
import com.elneren.util.Logger
import javax.servlet.http.{HttpServletResponse, HttpServletRequest}
import org.springframework.web.servlet.{ModelAndView, HandlerExceptionResolver}
import org.springframework.web.HttpRequestMethodNotSupportedException
import com.pj.bean.OutOfInventoryException
import util.Utils
import com.pj.service.{CartAlreadyHasSoldSeparateProductException, ProductMustBeSoldSeparateException, VisitorRequiredException, RestrictionException}
import com.pj.model.CartNotFoundException

class HandlerExceptionResolverImpl extends HandlerExceptionResolver with Logger {
  /**
   * Returns the Referer header only when it is an absolute http or https URL on the host this
   * request was addressed to, or a local path; any other value, including a missing or unparsable
   * header, yields the root path.
   */
  private def refererTarget(request: HttpServletRequest): String = {
    val referer = request.getHeader("Referer")
    if (referer == null) return "/"
    try {
      val uri = new URI(referer)
      val scheme = uri.getScheme
      val sameHost = scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) &&
        uri.getHost != null && uri.getHost.equalsIgnoreCase(request.getServerName)
      // A relative reference like /cart?x=1 counts as local, while one starting with two slashes
      // is refused because it names a host of its own.
      val local = scheme == null && uri.getRawAuthority == null && referer.startsWith("/") && !referer.startsWith("//")
      if (sameHost || local) referer else "/"
    } catch {
      case e: URISyntaxException => "/"
    }
  }
  /**
   * Cases are tried top to bottom, so the final Throwable case only receives exceptions that no
   * earlier case matched; every branch returns a redirect view.
   */
  def resolveException(request: HttpServletRequest, response: HttpServletResponse, handler: Object, ex: Exception): ModelAndView = {
    ex match {
      case e: CartNotFoundException =>
        new ModelAndView("redirect:/cart/expired")
      case e: VisitorRequiredException =>
        val session = Utils.requiredSession(request)
        session.flash addWarning("restriction.must.login")
        new ModelAndView("redirect:/login")
      case e: RestrictionException =>
        val session = Utils.requiredSession(request)
        for (d <- e.descriptions)
          // Adds one flash warning per description, using the description's code as the message
          // key and its parameter as the only message argument.
          session.flash.addWarning(d.code, Array[AnyRef](d.parameter))
        new ModelAndView("redirect:" + refererTarget(request))
      case e: ProductMustBeSoldSeparateException =>
        val session = Utils.requiredSession(request)
        session.flash addWarning("product.must.be.sold.separately")
        new ModelAndView("redirect:" + refererTarget(request))
      case e: CartAlreadyHasSoldSeparateProductException =>
        val session = Utils.requiredSession(request)
        session.flash addWarning("cart.already.has.sold.separately.product")
        new ModelAndView("redirect:" + refererTarget(request))
      case e: OutOfInventoryException =>
        val session = Utils.requiredSession(request)
        session.flash addWarning "out.of.inventory"
        new ModelAndView("redirect:" + refererTarget(request))
      case e: HttpRequestMethodNotSupportedException =>
        log.warn(e.getMessage, e)
        new ModelAndView("redirect:/")
      case e: Throwable =>
        log.error(e.getMessage, e)
        val session = Utils.requiredSession(request)
        session.flash addWarning "unexpected.error"
        new ModelAndView("redirect:" + refererTarget(request))
    }
  }
}
