/*
 * Request helpers for shared web state and URL rewriting. They read the default store from the
 * AppConfig in the servlet context, and store or fetch the Session under Config.sessionName. They
 * also add or replace one query parameter in a URL string.
 */
package com.elneren.rcc.store.web.util

import javax.servlet.http.HttpServletRequest
import com.pj.bean.AppConfig
import com.elneren.rcc.store.Config
import com.pj.bean.Store
import com.elneren.rcc.store.web.Session
import java.net.URLDecoder
import java.net.URLEncoder

object Utils {
  
  def defaultStore(request: HttpServletRequest): Store = {
    request.getSession().getServletContext().getAttribute(Config.appConfigName).asInstanceOf[AppConfig].defaultStore
  }
  
  def setSession(request: HttpServletRequest, session: Session) {
    request.getSession().setAttribute(Config.sessionName, session)
  }
  
  /**
   * getSession() creates an HTTP session if none exists. A missing attribute gives None, and a
   * value of any other type fails with a MatchError.
   */
  def optionalSession(request: HttpServletRequest): Option[Session] = {
    request.getSession().getAttribute(Config.sessionName) match {
      case null => None
      case session: Session => Some(session)
    } 
  }
  
  def requiredSession(request: HttpServletRequest): Session = {
    request.getSession(true).getAttribute(Config.sessionName) match {
      case null => throw new RuntimeException("Session is not present")
      case session: Session => session
    }        
  }
  
  /**
   * Keys are compared after URL-decoding, and only matching pairs are rewritten, with encoded name
   * and value, while others are kept verbatim. For example, "/p?a=1&b=2" with b set to "x y"
   * becomes "/p?a=1&b=x+y". If the name is absent nothing is added, and a URL with no query gets
   * the pair appended unencoded.
   */
  def replaceParameter(url: String, name: String, value: String): String = {
    url.split("\\?") match {
      case Array(path) => path + "?" + name + "=" + value
      case Array(path, query) =>
        var ret = path + "?"
        for (nvp <- query.split("&")) {
          val p = nvp.split("=", -1)
          val k = decode(p(0))
          val v = if (p.length > 1) decode(p(1)) else ""
          if (k == name) ret = ret + encode(name) + "=" + encode(value) + "&"
          else ret = ret + nvp + "&"
        }
        // Drops the trailing "&" left by the loop.
        ret.substring(0, ret.length - 1)
      case _ => error("Unexpected URL: " + url)
    }
      
  }
  
  /**
   * Appends unencoded, without checking for an existing parameter of the same name, so repeated
   * calls produce duplicate keys. More than one "?" raises an error.
   */
  def addParameter(url: String, name: String, value: String): String = {
    url.split("\\?") match {
      case Array(path) => path + "?" + name + "=" + value
      case Array(path, query) => path + "?" + query + "&" + name + "=" + value
      case _ => error("Unexpected URL: " + url)
    }            
  }
  
  private def encode(s: String) = URLEncoder.encode(s, "UTF-8")
  private def decode(s: String) = URLDecoder.decode(s, "UTF-8")  
}
